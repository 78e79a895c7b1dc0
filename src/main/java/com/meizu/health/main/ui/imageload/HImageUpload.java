/*
 * Uploads a set of local pictures, then posts one message that carries the uploaded image details
 * together with optional extra form fields. submit stores the context, target URL and listener in
 * fields and moves to a background thread. There it makes a shrunken temporary copy of each
 * existing source file and sends each copy as its own upload. A shared callback counts the
 * replies, and after the last one it deletes the copies and submitMsg posts the combined result.
 * With no usable pictures the message is posted directly, but only when extra fields were given.
 */
package com.meizu.health.main.ui.imageload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.meizu.health.log.HLog;
import com.meizu.health.main.utils.HMediaUtils;
import com.meizu.health.net.HBaseEntity;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HImageUpload extends HBaseEntity{
	private static final String TAG = HImageUpload.class.getSimpleName();

	private Context context;
	private Map<String,String> msg;
	private String url;
	private List<String> sourcePath;
	private List<String> picturePath;
	private PictureMsgListaner submitListaner;
	
	public HImageUpload(List<String> sourcePath,Map<String,String> msg) {
		this.sourcePath = sourcePath;
		this.msg = msg;
	}
	
	public HImageUpload(List<String> sourcePath) {
		this.sourcePath = sourcePath;
		this.msg = null;
	}
	
	/**
	 * Paths whose file does not exist are skipped, so the result can be shorter than the input,
	 * and null or empty input gives an empty list. Each kept file is decoded, passed through
	 * zoomBitmap with 150.0, and saved under the current time in milliseconds. The saved path is
	 * returned in its place.
	 */
	private List<String> getRealPathList(List<String> sources) {
		HLog.d("getRealPathList");
		List<String> realReuslt = new ArrayList<String>();
		if (sources != null && !sources.isEmpty()) {
			for (String path : sources) {
				File file = new File(path);
				if (file.exists()) {
					Bitmap tempBmp = HMediaUtils.getBitmapFromPath(context,
							path);
					tempBmp = HMediaUtils.zoomBitmap(tempBmp,
							150.0);
					String tempPath = HMediaUtils.saveBitmap2SDcard(tempBmp,
							"" + System.currentTimeMillis());
					realReuslt.add(tempPath);
				}
			}
		}
		return realReuslt;
	}

	/**
	 * Runs on its own thread and reads picturePath and context, which submit sets. For each
	 * temporary copy that still exists, it sends a media-scanner broadcast for the file and then
	 * deletes it.
	 */
	private void removeSubmitPicture() {
		HLog.d("removeSubmitPicture");
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String path : picturePath) {
					File file = new File(path);
					if (file.exists()) {
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri = Uri.fromFile(file);
						intent.setData(uri);
						context.sendBroadcast(intent);
						file.delete();
					}
				}
			}
		}).start();
	}

	public interface PictureMsgListaner{
		public void onUploadPicture(List<String> uploadPics);
		public void onSuccess();
		public void onError(String errorcode);
	}
	
	/**
	 * The fields are set before the thread starts because getRealPathList, the upload callbacks
	 * and submitMsg all read them later.
	 */
	public void submit(final Context context,final String url,final PictureMsgListaner submitListaner) {
		HLog.d("submit:"+url);
		this.submitListaner = submitListaner;
		this.context = context;
		this.url = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				picturePath = getRealPathList(sourcePath);
				int picLen = picturePath == null ? 0 : picturePath.size();
				if (picLen > 0) {
					submitPic();
				} else {
					if(msg != null){
						submitMsg(null);
					}
				}
			}
		}).start();
	}

	private void submitPic() {
		HLog.d("submitPic:");
		int picLen = picturePath == null ? 0 : picturePath.size();
		HLog.d(TAG, "uploadBlogPic:" + picLen);
		// One callback instance is shared by every upload so that its counter can tell when the
		// last of picLen requests has answered.
		SubmitPicCallBack picCallback = new SubmitPicCallBack(picLen);
		if (picLen > 0) {
			for (String path : picturePath) {
				HNetBuilder builder = new HNetBuilder()
						.setUrl("http://api.example/upload/uploads").setFile("file", path)
						.setRequestType(HNetBuilder.POST);
				builder.execute(context,true,picCallback);
			}
		}
	}

	/**
	 * The listener receives the URL list first, even when it is empty. The message itself is
	 * posted only when url is non-empty.
	 */
	private void submitMsg(List<PicResponse> picResponses){
		HLog.d("submitMsg:url:"+url);
		List<String> urls = new ArrayList<String>();
		if(picResponses!=null&&!picResponses.isEmpty()){
			for(PicResponse response :picResponses){
				urls.add(response.getUrl());
			}
		}
		if(submitListaner!=null){
			submitListaner.onUploadPicture(urls);
		}
		if (!TextUtils.isEmpty(url)) {
			int response_len = picResponses == null ? 0 : picResponses.size();
			// With no responses, images is sent as an empty string. Otherwise it holds a JSON
			// array with one image_url, width and height object per response.
			String images = "";
			if (response_len > 0) {
				JsonArray jsonArray = new JsonArray();
				for (PicResponse response : picResponses) {
					PicMessage picMessage = new PicMessage(response);
					jsonArray.add(picMessage.toJson());
				}
				images = jsonArray.toString();
			}
			HLog.d(TAG, "images:" + images+"url:"+url);
			Map<String, String> param = new HashMap<String, String>();
			param.put("images", images);
			
			// The msg entries are added after images, so a caller key named images replaces the
			// generated value.
			if(msg!=null){
				param.putAll(msg);
			}
			HNetBuilder builder = new HNetBuilder()
					.setUrl(url).setParam(param)
					.setRequestType(HNetBuilder.POST);
			builder.execute(context,true,new SubmitMsgCallBack());
		}
	}
	
	private class SubmitPicCallBack extends HNetManager.ResultCallback<PicResponse> {

		private List<PicResponse> picResponses;

		private int capacity;

		private int callbackCount;

		public SubmitPicCallBack(int capacity) {
			picResponses = new ArrayList<PicResponse>();
			this.capacity = capacity;
		}

		/**
		 * A failed upload still counts toward capacity, so the message goes out with whatever did
		 * arrive. For example, 3 uploads with one failure post 2 image entries.
		 */
		@Override
		public void onError(int errcode, String message) {
			callbackCount++;
			if (capacity == callbackCount) {
				removeSubmitPicture();
				submitMsg(picResponses);
			}
		}

		@Override
		public void onResponse(PicResponse response) {
			callbackCount++;
			if (response != null) {
				picResponses.add(response);
			}
			HLog.d(TAG, "capacity:" + capacity + "picResponses:"
					+ picResponses.size());
			if (capacity == callbackCount) {
				removeSubmitPicture();
				submitMsg(picResponses);
			}
		}
	}

	private static class PicMessage extends HBaseEntity {
		public PicMessage(PicResponse response) {
			this.image_url = response.url;
			this.width = response.width;
			this.height = response.height;
		}

		public String image_url;
		public int width;
		public int height;
	}

	public static class PicResponse extends HBaseEntity {
		public String url;
		public int height;
		public int width;

		public String getUrl() {
			return url;
		}
	}
	
	private class SubmitMsgCallBack extends HNetManager.ResultCallback<String> {
		@Override
		public void onError(int errcode, String message) {
			HLog.d("SubmitMsgCallBack:,errcode:"+errcode+",message:"+message);
			if(submitListaner!=null){
				submitListaner.onError(message);
			}
		}

		@Override
		public void onResponse(String response) {
			HLog.d("SubmitMsgCallBack:,onResponse");
			if(submitListaner!=null){
				submitListaner.onSuccess();
			}
		}
	}
}
