/*
 * Manages the launch advert image and a process-wide flag that records whether the advert was
 * shown. updateAdsResource asks a server for the current image, compares its address with the last
 * one stored in HPerfSet, and on a change downloads it with Universal Image Loader and saves it to
 * disk. Saving records the file path, and the image address is stored only after the file exists.
 * getLauchAdsResource decodes that saved file; if the file is missing it first saves the bundled
 * asset image there.
 */
package com.meizu.health.launch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.meizu.health.application.HAppCtx;
import com.meizu.health.log.HLog;
import com.meizu.health.main.utils.HMediaUtils;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.utils.HPerfSet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.InputStream;

public class LaunchAdsMgr {

    /**
     * Preference keys: one holds the address of the last saved download, the other the path of the
     * saved image file.
     */
    private static final String KEY_CACHE_URL_ADS = "key_cache_url_ads";
    private static final String KEY_CACHE_PATH_ADS = "key_cache_path_ads";
    private static final String NAME_ADS = "img_ads_health";
    private static final String ASSETS_ADS_HEALTH = "ads/ads_health.png";
    /**
     * Static, so LaunchActivity's writes during this run are seen by its later calls to
     * getAdsLoad.
     */
    private static boolean isAdLoad = false;

    private static String url_link;

    public static boolean getAdsLoad() {
        return isAdLoad;
    }

    public static void setAdsLoad(boolean isAdLoad) {
        LaunchAdsMgr.isAdLoad = isAdLoad;
    }

    /**
     * Returns at once; NaviAdsCallBack handles the GET result asynchronously.
     */
    public static void updateAdsResource(Context context, AdsLoadListener listener) {

        HNetBuilder builder = new HNetBuilder();
        builder.setUrl("http://bbsapi.example/app/startpic")
                .setRequestType(HNetBuilder.GET)
                .execute(context, false, new NaviAdsCallBack(context));


    }

    private static class NaviAdsCallBack extends HNetManager.ResultCallback<AdsBean> {

        private Context mContext;

        public NaviAdsCallBack(Context context) {

            mContext = context;
        }

        @Override
        public void onError(int errcode, String message) {

            // Errors are only logged, so the previously saved image stays in use.
            HLog.d("img_uerrcoderl:" + errcode + ",message:" + message);
        }

        @Override
        public void onResponse(AdsBean response) {

            if (response != null) {

                String cacheUrl = HPerfSet.getString(KEY_CACHE_URL_ADS);
                String loadurl = response.getImg_url();
                boolean needUpdate = false;
                // A download is needed only when the server sends a non-empty address different
                // from the stored one. For example, stored "a" and received "a" gives needUpdate
                // false; received "b" starts a download.
                if (!TextUtils.isEmpty(loadurl) && !cacheUrl.equals(loadurl)) {

                    needUpdate = true;
                }
                HLog.d("," + "loadUrl:" + loadurl + ",img_link:" + response.getImg_link());
                HLog.d("cacheUrl:" + cacheUrl + ",needUpdate:" + needUpdate);

                if (needUpdate) {
                    // The stored address is not changed here. It is written in onLoadingComplete
                    // after the file is saved, so a failed download is attempted again on the next
                    // response.
                    downloadBitmap(mContext, loadurl);

                    url_link = response.getImg_link();
                }

            }
        }
    }

    private static void downloadBitmap(Context mContext, final String loadUrl) {
        HLog.d("downloadBitmap");

        ImageLoader imgLoader = ImageLoader.getInstance();

        // Sets up the shared loader with default settings only if nothing has initialised it yet.
        if (!imgLoader.isInited()) {
            imgLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        }
        imgLoader.loadImage(loadUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Saving also records the new file path; the address is stored only if that file
                // really exists.
                String savedPath = saveBitmap2SDCard(bitmap);
                if (!TextUtils.isEmpty(savedPath) && new File(savedPath).exists()) {
                    HPerfSet.putString(KEY_CACHE_URL_ADS, loadUrl);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Result is decoded from the saved path in both cases. When the file is missing, the asset
     * bitmap is used only to write the file and is then decoded again from disk.
     */
    public static Bitmap getLauchAdsResource(Context context) {
        HLog.d("getLauchAdsResource");
        Bitmap bmp = null;

        String adsPath = HPerfSet.getString(KEY_CACHE_PATH_ADS);
        File file_ads = new File(adsPath);
        if (!file_ads.exists()) {
            // fall back to the bundled image and cache it
            bmp = getBitmapFromAssets(context, ASSETS_ADS_HEALTH);
            adsPath = saveBitmap2SDCard(bmp);
        }
        bmp = getBitmapFromPath(context, adsPath);
        return bmp;
    }

    /**
     * Writes under the fixed name NAME_ADS in the ads directory and stores the returned path, even
     * if it is empty, under the path key.
     */
    private static String saveBitmap2SDCard(Bitmap bitmap) {
        String dirPath = HAppCtx.getAdsImgPath();
        String cache_path_ads = HMediaUtils.saveBitmap2SDcard(bitmap, dirPath, NAME_ADS);
        HPerfSet.putString(KEY_CACHE_PATH_ADS, cache_path_ads);
        HLog.d("downloadBitmap:cache_path_ads:" + cache_path_ads);
        return cache_path_ads;
    }


    /**
     * Returns null for a null context, an empty path, or a decode that throws.
     */
    public static Bitmap getBitmapFromPath(Context context, String path) {
        Bitmap bmp = null;
        if (context != null && !TextUtils.isEmpty(path)) {
            try {
                bmp = BitmapFactory.decodeFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * Reads a bundled asset; returns null for a null context, an empty name, or a failed open or
     * decode.
     */
    public static Bitmap getBitmapFromAssets(Context context, String fileName) {
        Bitmap bmp = null;
        if (context != null && !TextUtils.isEmpty(fileName)) {
            try {
                InputStream in = context.getAssets().open(fileName);
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * Server reply for the launch image: the image address that is compared and downloaded, and a
     * link.
     */
    public static class AdsBean {

        private String img_url;
        private String img_link;

        public String getImg_url() {
            return img_url;
        }

        public String getImg_link() {
            return img_link;
        }
    }

    public interface AdsLoadListener {

        public void onResult(final String url, final Bitmap bmp);
    }
}
