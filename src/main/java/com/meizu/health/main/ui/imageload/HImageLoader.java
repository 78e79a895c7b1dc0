/*
 * Wraps the shared Universal Image Loader singleton so callers can either get a bitmap through a
 * callback or bind a URL straight to an ImageView. Both public methods first call init, which sets
 * up the singleton with the default configuration only if it is not set up yet, so callers need no
 * separate setup step.
 */
package com.meizu.health.main.ui.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class HImageLoader {
	
	/**
	 * This is the same instance any other code gets from ImageLoader.getInstance(), so the
	 * configuration applied here is shared with those callers.
	 */
	private static ImageLoader imgLoader = ImageLoader.getInstance();
	
	private static void init(Context mContext){
		if(!imgLoader.isInited()){
			imgLoader.init(ImageLoaderConfiguration.createDefault(mContext));
			
		}
	}
	
	
	/**
	 * The callback gets one call per load: onSuccess with the bitmap, onFailed with code -1 on
	 * failure, or onFailed with code -2 on cancellation. A null callback is allowed and makes
	 * every outcome silent.
	 */
	public static void loadImage(Context mContext,String imgurl,final LoadImageCallBack callback){
		init(mContext);
		imgLoader.loadImage(imgurl, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if(callback!=null){
					callback.onFailed(-1, imageUri);
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(callback!=null){
					callback.onSuccess(loadedImage);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if(callback!=null){
					callback.onFailed(-2, imageUri);
				}
			}
		});
	}
	
	public static void displayImage(Context mContext,String imgurl,ImageView imageView){
		init(mContext);
		imgLoader.displayImage(imgurl, imageView);
	}
	
	public interface LoadImageCallBack{
		
		public void onSuccess(Bitmap loadedImage);
		
		public void onFailed(int errcode,String imageurl);

	}
}
