/*
 * Turns calls from a web page's script bridge into native actions: sharing, opening activities
 * with intent extras, posting events through the host activity, and asynchronous work (picking and
 * uploading a picture, choosing a city, fetching weather). Results of that asynchronous work go
 * back to the page through the WebMainEvent stored by setEvent, and each callback drops its result
 * while that event is null. Almost every method does nothing when mActivity is null. Several cast
 * mActivity to BaseActivity or AppCompatActivity, so the host activity must be of those types.
 */
package com.meizu.health.main.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.health.application.HAppCtx;
import com.meizu.health.jsbridge.WebUrlEvent;
import com.meizu.health.jsbridge.WebUrlHandler;
import com.meizu.health.log.HLog;
import com.meizu.health.main.sport.SportActivity;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.ui.blog.BlogMainActivity;
import com.meizu.health.main.ui.city.CityBean;
import com.meizu.health.main.ui.city.CitySettingActivity;
import com.meizu.health.main.ui.city.CityWeather;
import com.meizu.health.main.ui.imageload.HImageLoader;
import com.meizu.health.main.ui.imageload.HImageUpload;
import com.meizu.health.main.ui.imagescan.ImageGalleryActivity;
import com.meizu.health.main.ui.imagescan.ImageScanActivity;
import com.meizu.health.main.ui.more.MoreActivity;
import com.meizu.health.main.ui.web.WebActivity;
import com.meizu.health.main.utils.HFileUtil;
import com.meizu.health.main.utils.HMediaUtils;
import com.meizu.health.main.utils.ShareUtils;
import com.meizu.health.main.video.VideoHelperUtil;
import com.meizu.health.widget.alert.HToast;
import com.meizu.health.eventbus.HAbsEvent;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

import java.util.ArrayList;
import java.util.List;

public class WebMainHandler extends WebUrlHandler {

    private static final String TAG = WebMainHandler.class.getSimpleName();
    /**
     * Set only in setEvent and read inside the asynchronous callbacks, so it must be assigned
     * before a result arrives or that result is lost.
     */
    private WebMainEvent mEvent;

    public WebMainHandler(Activity activity, WebView webView, String baseUrl) {
        super(activity, webView, baseUrl);
    }

    /**
     * Fixed key "web", distinct from the "web_push" and "web_push_event" keys used by the
     * push-message classes.
     */
    @Override public String getHandlerKey() {
        return "web";
    }

    @Override public void setEvent(WebUrlEvent eventBase) {
        super.setEvent(eventBase);
        // The superclass keeps the event before this cast runs. Any WebUrlEvent that is not a
        // WebMainEvent then throws ClassCastException here.
        mEvent = (WebMainEvent) eventBase;
    }

    /**
     * Shares plain text when img is empty. Otherwise it loads the image asynchronously, saves it
     * to storage and shares it together with the text. If loading fails, it shares the same text
     * without the image.
     */
    @HandlerMethod public void shareMessage(
            @Parameter(value = "url") final String url, @Parameter(value = "title") final String title,
            @Parameter(value = "author") final String author, @Parameter(value = "img") final String img
    ) {
        HLog.d(TAG, "shareMessage:author:" + author + "title:" + title + "img" + img + "url:" + url);
        // The analytics event is sent before any share, whether or not the image later loads.
        if (mActivity != null) {
            ((BaseActivity) mActivity).sendEventMessage(HAbsEvent.EVENT_ANALYSIS_BLOG, null);
            // Example: author "A", title "T" and url "U" give "A\t\t\tT\nU". A null field appears
            // as the text "null" because of string concatenation.
            final String shareText = author + "\t\t\t" + title + "\n" + url;
            if (TextUtils.isEmpty(img)) {
                ShareUtils.shareTextMessage(mActivity, title, shareText);
            } else {
                HImageLoader.loadImage(mActivity.getBaseContext(), img, new HImageLoader.LoadImageCallBack() {
                    @Override public void onSuccess(final Bitmap bitmap) {
                        // The saved file takes its name from the last part of img's path, so two
                        // images with the same file name map to the same name.
                        final String name = HFileUtil.getFileNameFromPath(img);
                        final String path = HMediaUtils.saveBitmap2SDcard(bitmap, name);
                        ShareUtils.shareBitmapMessage(mActivity, path, title, shareText);
                    }

                    // Falls back to a text-only share so the page's share request still produces a
                    // share.
                    @Override public void onFailed(int code, String error) {
                        ShareUtils.shareTextMessage(mActivity, title, shareText);
                    }
                });
            }
        }
    }

    @HandlerMethod public void openEmojiKeyBoard(
            @Parameter(value = "action") final boolean action,
            @Parameter(value = "keyboard") final boolean keyboard,
            @Parameter(value = "author") final String author,
            @Parameter(value = "id") final Integer id) {
        HLog.d(TAG, "openEmojiKeyBoard:action:" + action + ",keyboard:" + keyboard + ",author:" + author + ",id:" + id);
        // Turns a null or empty author into "" so the activity never receives null. id is passed
        // on unchanged and may be null.
        String author_i = author;
        if (TextUtils.isEmpty(author_i)) {
            author_i = "";
        }
        // Unlike the other methods, this one checks the type first, so a host that is not a
        // BaseActivity is ignored instead of throwing.
        if (mActivity != null && mActivity instanceof BaseActivity) {
            final BaseActivity webActivity = (BaseActivity) mActivity;
            webActivity.onKeyboardOpened(action, keyboard, author_i, id);
        }
    }

    @HandlerMethod public void postBlog(@Parameter(value = "topicId") final int topicId, @Parameter(value = "title") final String title) {
        HLog.d(TAG, "postBlog:,topicId" + topicId + ",title:" + title);
        if (mActivity != null) {
            final Intent intent = new Intent();
            intent.setClass(mActivity.getBaseContext(), BlogMainActivity.class);
            // BlogMainActivity reads these extra keys. The action bar colour is sent as an empty
            // string and the topic id as an int.
            intent.putExtra("title_web", title);
            intent.putExtra("color_actionbar", "");
            intent.putExtra("id_topicid", topicId);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Opens the image gallery on the non-empty "url" strings of urlarray, kept in array order.
     */
    @HandlerMethod public void openGallery(
            @Parameter(value = "urlarray") JsonArray urlarray,
            @Parameter(value = "start") final String start) {
        // A null urlarray does nothing, not even the log line.
        if (urlarray != null) {
            HLog.d(TAG, "openGallery:" + urlarray.toString() + ",len:" + urlarray.size()
                    + ",start:" + start);
            final ArrayList<String> urls = new ArrayList<String>();
            for (JsonElement jsonElement : urlarray) {
                // Gson's getAsJsonObject throws for an element that is not an object, so every
                // entry must be an object. Entries without "url" are skipped, which can shift
                // gallery positions relative to the page's array.
                final JsonObject obj = jsonElement.getAsJsonObject();
                if (obj != null && obj.has("url")) {
                    final JsonElement element = obj.get("url");
                    final String url = element.getAsString();
                    if (!TextUtils.isEmpty(url)) {
                        urls.add(url);
                    }
                }
            }

            // -1 means no start position. For example, "3" gives index 3, while "", "-1" or "2a"
            // stay -1 because isDigitsOnly rejects a sign and letters.
            int startIndex = -1;
            if (!TextUtils.isEmpty(start) && TextUtils.isDigitsOnly(start)) {
                startIndex = Integer.parseInt(start);
            }
            if (mActivity != null) {
                final Intent intent = new Intent();
                intent.putStringArrayListExtra("url_gallery", urls);
                intent.putExtra("index_default", startIndex);
                intent.setClass(mActivity.getBaseContext(), ImageGalleryActivity.class);
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Opens WebActivity through BaseActivity's helper, which receives the prepared intent carrying
     * the title and URL.
     */
    @HandlerMethod public void createWeb(@Parameter(value = "title") final String title, @Parameter(value = "url") final String url) {
        HLog.d(TAG, "createWeb:" + url);
        if (mActivity != null) {
            final Intent intent = new Intent();
            intent.putExtra("title_web", title);
            intent.putExtra("url_web", url);
            ((BaseActivity) mActivity).startActivity(WebActivity.class, intent);
        }
    }

    @HandlerMethod public void dispatchMove(@Parameter(value = "active") final boolean active) {
        HLog.d(TAG, "dispatchMove:" + active);
        // The global dispatch status is stored even without an activity. The view pager then
        // learns of it through an event whose bundle carries "active".
        HAppCtx.setDispatchStatus(active);
        if (mActivity != null) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("active", active);
            ((BaseActivity) mActivity).sendEventMessage(HAbsEvent.EVENT_MAIN_VIEWPAGER, bundle);
        }
    }

    @HandlerMethod public void startAppMore() {
        HLog.d(TAG, "startAppMore:");
        if (mActivity != null) {
            ((BaseActivity) mActivity).startActivity(MoreActivity.class);
        }
    }

    @HandlerMethod public void requestMessageCount() {
        HLog.d(TAG, "requestMessageCount:");
    }

    /**
     * Chains three asynchronous steps: the user picks and crops an image, the first chosen path is
     * uploaded, and the first returned URL goes back to the page.
     */
    @HandlerMethod public void uploadUserPicture() {
        HLog.d(TAG, "uploadUserPicture:");
        if (mActivity != null) {
            ImageScanActivity.chooseCropFromDevice(mActivity, new ImageScanActivity.ChoosePicCallBack() {
                @Override public void onResult(List<String> filepaths) {
                    // A null result counts as zero paths, so an empty list is still submitted to
                    // HImageUpload.
                    int len = filepaths == null ? 0 : filepaths.size();
                    HLog.d("choosePictureFromDevice:" + len);
                    final ArrayList<String> photo = new ArrayList<String>();
                    if (len > 0) {
                        photo.add(filepaths.get(0));
                    }
                    final HImageUpload imageUpload = new HImageUpload(photo);
                    imageUpload.submit(mActivity, "", new HImageUpload.PictureMsgListaner() {
                        // Upload errors are shown to the user as a toast and are not reported to
                        // the page.
                        @Override public void onError(String error) {
                            HToast.show(mActivity, error);
                        }

                        @Override public void onSuccess() {

                        }

                        // Only the first response is used. The toast "提交成功" (submitted
                        // successfully) appears only when at least one response came back.
                        @Override public void onUploadPicture(List<String> responses) {
                            int count = responses == null ? 0 : responses.size();
                            if (count > 0) {
                                final String image_url = responses.get(0);
                                if (mEvent != null) {
                                    mEvent.onUploadUserPicture(image_url);
                                }
                                HToast.show(mActivity, "提交成功");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens city settings starting from the page's current city. The city the user picks is
     * reported back through mEvent.onChooseCity.
     */
    @HandlerMethod public void chooseCity(@Parameter(value = "code") final String code, @Parameter(value = "name") final String name) {
        HLog.d(TAG, "chooseCity:--code:" + code + "--name:" + name);
        if (mActivity != null) {
            final CityBean curcity = new CityBean(code, name);
            CitySettingActivity.createCityLocation(mActivity, curcity, new CitySettingActivity.CityLocationCallBack() {
                // These parameters shadow the outer code and name, so the page receives the newly
                // chosen city, not the one it sent.
                @Override public void onResult(String code, String name) {
                    if (mEvent != null) {
                        mEvent.onChooseCity(code, name);
                    }
                }
            });
        }

    }

    @HandlerMethod public void fetchPushMessage() {
        HLog.d(TAG, "fetchPushMessage:");

    }

    @HandlerMethod public void playVideo(@Parameter(value = "videourl") final String videourl) {
        HLog.d(TAG, "fetchPushMessage:");
        if (mActivity != null) {
            // Passes the base context and the URL unchanged, with no emptiness check.
            VideoHelperUtil.playMeizuVideo(mActivity.getBaseContext(), videourl);
        }
    }

    @HandlerMethod public void requestWeather() {
        HLog.d(TAG, "requestWeather:");

        if (mActivity != null) {
            // Weather arrives as a raw string and is forwarded untouched. On failure an empty
            // string is sent instead, so the page gets a reply either way.
            CityWeather.getCityWeather(mActivity, new CityWeather.CityWeatherListener() {
                @Override public void onComplete(String result) {
                    HLog.d("requestWeather:" + result);
                    if (mEvent != null) {
                        mEvent.onResponseWeather(result);
                    }
                }

                @Override public void onFailed(int errcode, String error) {
                    HLog.d("requestWeather:" + error);
                    if (mEvent != null) {
                        mEvent.onResponseWeather("");
                    }
                }
            });
        }
    }

    @HandlerMethod public void finishAdvert() {
        HLog.d(TAG, "finishAdvert:");
        // Sends no data. The receiver reacts only to the event type.
        if (mActivity != null) {
            ((BaseActivity) mActivity).sendEventMessage(HAbsEvent.EVENT_ADVART_FINISH, null);
        }
    }

    @HandlerMethod public void finishConfigUser() {
        HLog.d(TAG, "finishConfigUser:");
        if (mActivity != null) {
            ((BaseActivity) mActivity).sendEventMessage(HAbsEvent.EVENT_CONFIGUSER_FINISH, null);
        }
    }

    @HandlerMethod public void changeTitle(@Parameter(value = "title") String title) {
        HLog.d(TAG, "onChangeTitle");
        // An empty title keeps the current one. The cast assumes an AppCompatActivity host.
        if (mActivity != null && !TextUtils.isEmpty(title)) {
            ((AppCompatActivity) mActivity).getSupportActionBar().setTitle(title);
        }
    }

    @HandlerMethod public void startSport(@Parameter(value = "sporttype") int sporttype) {
        HLog.d(TAG, "startSport:" + sporttype);
        if (mActivity != null) {
            // sporttype is passed through unchecked. SportActivity decides what each value means.
            SportActivity.startSport(mActivity, sporttype);
        }
    }

}
