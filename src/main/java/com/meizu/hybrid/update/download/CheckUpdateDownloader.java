/*
 * Downloads one URL into a file and reports the result to a callback. execDownload runs three
 * steps in order: send the request, take the body stream, write the file. It then shuts down the
 * client's connection manager. Headers and form parameters must be added before execDownload; any
 * form parameter turns the request into a UTF-8 url-encoded POST, otherwise it is a GET. The
 * status code lives in a field shared by the steps, and only a 200 response writes the target
 * file; any other outcome reaches the callback with a null file. All per-download state is kept in
 * fields, so one instance handles one download at a time.
 */
package com.meizu.hybrid.update.download;

import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckUpdateDownloader {
	public static final String UTF_8_CODE = "UTF-8";

	public interface DownLoaderResponseWatcher {
		void onFileDownloaded(File downloadFile, int responseCode);
	}

	public static final int RESPONSE_CODE_OK = 200;

	public static final int RESPONSE_CODE_NOT_MODIFY = 304;

	/**
	 * Status reported when the host name cannot be resolved, which happens when there is no
	 * network.
	 */
	private static int NOT_NETWORK_ERROR_CODE = 0;

	private DownLoaderResponseWatcher mDownLoaderResponseWatcher;

	private List<NameValuePair> mPostParams;

	private List<Pair<String, String>> mRequestHeaders;

	/**
	 * Set by execRequest on an unknown host and by getInputStream from the status line, then
	 * passed to the callback by writeFile.
	 */
	private int mResponseCode;

	private String mTargetPath;

	/**
	 * Kept in a field so the finally block in execDownload can shut it down even if a later step
	 * throws.
	 */
	private HttpClient mHttpClient;

	public void execDownload(String requestUrl, String targetPath,
			DownLoaderResponseWatcher downLoaderResponseWatcher)
			throws Exception {
		this.mTargetPath = targetPath;
		this.mDownLoaderResponseWatcher = downLoaderResponseWatcher;

		try {
			HttpResponse httpResponse = execRequest(requestUrl);
			InputStream inputStream = getInputStream(httpResponse);
			writeFile(inputStream);
		} finally {
			if (null != mHttpClient) {
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
		}

	}

	private HttpResponse execRequest(String requestUrl) {
		HttpResponse httpResponse = null;
		HttpClient httpclient = null;
		HttpUriRequest request = null;

		try {
			httpclient = new DefaultHttpClient();
			mHttpClient = httpclient;
			// The request is a POST only when at least one form parameter has been added.
			if (null != mPostParams && mPostParams.size() > 0) { // post
				request = new HttpPost(requestUrl);
				try {
					HttpEntity httpEntity = new UrlEncodedFormEntity(
							mPostParams, UTF_8_CODE);
					((HttpPost) request).setEntity(httpEntity);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else { // else get
				request = new HttpGet(requestUrl);
			}
			// Headers are set after the method is chosen, so they apply to both POST and GET.
			if (null != mRequestHeaders && mRequestHeaders.size() > 0) {
				for (Pair<String, String> header : mRequestHeaders) {
					request.setHeader(header.first, header.second);
				}
			}
			httpResponse = httpclient.execute(request);
		} catch (UnknownHostException e) {
			this.mResponseCode = NOT_NETWORK_ERROR_CODE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpResponse;
	}

	private InputStream getInputStream(HttpResponse httpResponse)
			throws Exception {
		InputStream inputStream = null;
		if (null != httpResponse) {
			this.mResponseCode = httpResponse.getStatusLine().getStatusCode();
			// Only 200 opens the body; 304 or any other code leaves the stream null, so writeFile
			// skips writing.
			if (this.mResponseCode == RESPONSE_CODE_OK) {
				HttpEntity entity = httpResponse.getEntity();
				inputStream = entity.getContent();
			}
		}
		return inputStream;
	}

	private void writeFile(InputStream inputStream) throws Exception {
		File targetFile = null;
		if (null != inputStream) {
			FileOutputStream fout = null;
			try {
				// This IOException is rethrown below and leaves execDownload after the client is
				// shut down.
				if (TextUtils.isEmpty(mTargetPath)) {
					throw new IOException("not to have targetPath error!");
				}
				targetFile = new File(mTargetPath);
				if (!targetFile.getParentFile().isDirectory()) {
					targetFile.getParentFile().mkdirs();
				}
				if (targetFile.exists()) {
					targetFile.delete();
				}

				fout = new FileOutputStream(targetFile);
				byte[] b = new byte[1024 * 1];
				int len = 0;
				while ((len = inputStream.read(b)) != -1) {
					fout.write(b, 0, len);
					fout.flush();
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// The input stream is closed even when writing fails.
				inputStream.close();
				if (null != fout) {
					fout.close();
				}
			}
		}
		// Runs whether or not a body was written; for example a 304 reply gives
		// onFileDownloaded(null, 304). It is not reached if writing threw.
		this.mDownLoaderResponseWatcher.onFileDownloaded(targetFile,
				this.mResponseCode);
	}

	/**
	 * For each new header, the first stored header with the same name (case-sensitive) is removed,
	 * and then all new headers are appended. For example, [(A,1),(B,2)] plus [(A,3)] gives
	 * [(B,2),(A,3)]. The break ends the inner loop right after removal, so the for-each does not
	 * go on over a modified list.
	 */
	public void addHeaders(List<Pair<String, String>> headers) {
		if (null != mRequestHeaders) {
			for (Pair<String, String> newHead : headers) {
				for (Pair<String, String> oldHead : mRequestHeaders) {
					if (newHead.first.equals(oldHead.first)) {
						mRequestHeaders.remove(oldHead);
						break;
					}
				}
			}
		} else {
			this.mRequestHeaders = new ArrayList<Pair<String, String>>();
		}
		this.mRequestHeaders.addAll(headers);
	}

	/**
	 * Uses the same rule as addHeaders: stored parameters whose names match are dropped once each,
	 * and the new ones are appended at the end.
	 */
	public void addPostParams(List<NameValuePair> postParams) {
		if (null != mPostParams) {
			for (NameValuePair nameValuePair : postParams) {
				for (NameValuePair mp : mPostParams) {
					if (nameValuePair.getName().equals(mp.getName())) {
						mPostParams.remove(mp);
						break;
					}
				}
			}
		} else {
			this.mPostParams = new ArrayList<NameValuePair>();
		}
		this.mPostParams.addAll(postParams);
	}

}
