/*
 * Sends HTTP requests through one shared OkHttp client and delivers each result to a
 * ResultCallback on the Android main thread. GET, form POST, JSON POST and multipart upload
 * methods build a Request, which may be tagged so cancel can drop it, and pass it to handleResult.
 * handleResult enqueues the request and, unless told not to, reads the body as a JSON envelope of
 * code, message and data, converting data to the callback's type argument with Gson. Downloads
 * stream the body to a file instead. All results reach callbacks through two helpers that post to
 * the main-looper handler, and the client only exists once get() has run.
 */
package com.meizu.health.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.internal.$Gson$Types;
import com.meizu.health.log.HLog;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HNetManager {
    private static final String TAG = HNetManager.class.getSimpleName();

    /**
     * Created lazily by get(); volatile so another thread sees the fully built instance once it is
     * published.
     */
    private static volatile HNetManager sInstance = null;
    /**
     * Static, but assigned in the instance constructor, so it stays null until get() is first
     * called; cancel checks for that.
     */
    private static OkHttpClient mOkHttpClient;

    private Handler mMainHandler;
    private Gson mGson;

    private static volatile Object lock = new Object();
    public static final MediaType MEDIA_JSON = MediaType.parse("application/json; charset=utf-8");

    private HNetManager() {
        mOkHttpClient = new OkHttpClient();
        // Keeps cookies in memory for the client's lifetime and accepts them only from the server
        // that sent them, so later calls to the same host send them back.
        mOkHttpClient.setCookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        // Connect, write and read each time out after 5 seconds; a timeout reaches onFailure and
        // is reported with errcode -2.
        mOkHttpClient.setConnectTimeout(5, TimeUnit.SECONDS);
        mOkHttpClient.setWriteTimeout(5, TimeUnit.SECONDS);
        mOkHttpClient.setReadTimeout(5, TimeUnit.SECONDS);
        // OkHttp runs its callbacks on its own worker threads, so results are posted through this
        // handler to reach the main looper.
        mMainHandler = new Handler(Looper.getMainLooper());
        mGson = new Gson();
    }

    /**
     * The outer null check skips locking once the instance exists; the second check inside the
     * lock stops two threads that both saw null from each building a client.
     */
    public static HNetManager get() {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new HNetManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Cancels calls whose request tag equals tag: downloads, and the pages' requests (H5Request
     * tags them with the page's uuid).
     */
    public void cancel(String tag) {
        if (mOkHttpClient != null) {
            mOkHttpClient.cancel(tag);
        }
    }

    public void httpGet(String url, ResultCallback callback) {
        Request request = new Request.Builder().url(url).build();
        handleResult(callback, request);
    }

    /**
     * Keys and values are appended as given, without URL encoding, in the map's iteration order.
     * For url "u" and params {x=1, y=2} this builds "u?x=1&y=2&", and the trim below gives
     * "u?x=1&y=2".
     */
    public void httpGet(String url, Map<String, String> params, ResultCallback callback) throws Exception {
        StringBuffer result = new StringBuffer();
        result.append(url).append("?");
        if (params != null) {
            for (String key : params.keySet()) {
                result.append(key).append("=").append(params.get(key)).append("&");
            }
        }
        // Removes the last character: the trailing "&" when there were params, or the lone "?"
        // when params is null or empty, leaving just url.
        String requestUrl = result.toString().substring(0, result.toString().length() - 1);
        Request request = new Request.Builder().url(requestUrl).build();
        handleResult(callback, request);
    }

    /**
     * Same query building as httpGet, but the request carries tag for cancel, and handleResult
     * hands back the decoded body string without reading the envelope.
     */
    public void httpNormGet(String url, Map<String, String> params, Object tag, ResultCallback callback) throws Exception {
        StringBuffer result = new StringBuffer();
        result.append(url).append("?");
        if (params != null) {
            for (String key : params.keySet()) {
                result.append(key).append("=").append(params.get(key)).append("&");
            }
        }
        String requestUrl = result.toString().substring(0, result.toString().length() - 1);
        Request request = new Request.Builder().url(requestUrl).tag(tag).build();
        handleResult(callback, request, false);
    }

    /**
     * Sends params as an application/x-www-form-urlencoded body; a null map gives an empty form.
     */
    public void httpPost(String url, Map<String, String> params, ResultCallback callback) throws IOException {
        Param[] paramsArr = map2Params(params);
        Request request = buildPostRequest(url, paramsArr);
        handleResult(callback, request);
    }

    /**
     * Tagged form POST whose callback receives the raw decoded body instead of the envelope's data
     * field.
     */
    public void httpNormPost(String url, Map<String, String> params, Object tag, ResultCallback callback) throws IOException {
        Param[] paramsArr = map2Params(params);
        Request request = buildPostRequest(url, paramsArr, tag);
        handleResult(callback, request, false);
    }

    /**
     * Each file Param holds the form field name in key and a local file path in value; files must
     * not be null, since size() is called on it.
     */
    public void httpMutilUpload(String url, ResultCallback callback, List<Param> files, Map<String, String> params) throws IOException {
        Param[] paramsArr = map2Params(params);
        int len = files.size();
        Param[] filsArr = files.toArray(new Param[len]);
        Request request = buildMultipartFormRequest(url, filsArr, paramsArr);
        handleResult(callback, request);
    }

    /**
     * Builds the same multipart request as httpMutilUpload; only the argument order differs.
     */
    public void httpUpload(String url, List<Param> files, Map<String, String> params, ResultCallback callback) throws IOException {
        Param[] paramsArr = map2Params(params);
        int len = files.size();
        Param[] filsArr = files.toArray(new Param[len]);
        Request request = buildMultipartFormRequest(url, filsArr, paramsArr);
        handleResult(callback, request);
    }

    public static boolean isJsonData(String value) {
        return new JsonValidator().validate(value);
    }

    public void httpPostFile(String url, Param fileparam, Map<String, String> mapParams, ResultCallback callback) {
        httpPostFile(url, fileparam, mapParams, true, callback);
    }

    /**
     * With parseReponse false the callback gets the whole decoded body string; with true it goes
     * through the code/message/data envelope.
     */
    public void httpPostFile(String url, Param fileparam, Map<String, String> mapParams, boolean parseReponse, ResultCallback callback) {
        Param[] paramsArr = map2Params(mapParams);
        Param[] filsArr = new Param[]{fileparam};
        Request request = buildMultipartFormRequest(url, filsArr, paramsArr);
        handleResult(callback, request, parseReponse);
    }

    /**
     * Error codes reported here: -2 when the call itself fails, the HTTP status for a non-2xx
     * reply, and -1 when reading or writing the file throws.
     */
    public void httpDownload(final String url, final String destFileDir, Object tag, final ResultCallback callback) {
        Request.Builder requestBuild = new Request.Builder().url(url);
        if (tag != null) {
            requestBuild.tag(tag);
        }
        Request request = requestBuild.build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                HLog.e(TAG, "httpDownload:onFailure");
                sendFailedStringCallback(-2, e.getMessage(), callback);
            }

            @Override
            public void onResponse(Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    HLog.e(TAG, "httpDownload:onSuccess");
                    is = response.body().byteStream();
                    // No file is created for a non-2xx reply; the callback gets the status code
                    // and its reason phrase.
                    if (!response.isSuccessful()) {
                        sendFailedStringCallback(response.code(), response.message(), callback);
                        return;
                    }
                    // The file name is the URL's last path segment; FileOutputStream truncates an
                    // existing file of that name, and a missing destFileDir throws, giving errcode
                    // -1.
                    File file = new File(destFileDir, getFileName(url));
                    fos = new FileOutputStream(file);
                    // Copies the body in 2048-byte chunks until read returns -1 at end of stream.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    //如果下载文件成功，第一个参数为文件的绝对路径
                    sendSuccessResultCallback(file.getAbsolutePath(), callback);
                } catch (IOException e) {
                    sendFailedStringCallback(-1, e.getMessage(), callback);
                } finally {
                    // Close errors are ignored so they cannot trigger a second callback after the
                    // result has already been posted.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the text after the last "/", or the whole string when there is none: "a/b/c.zip"
     * gives "c.zip", and "a/b/" gives an empty string.
     */
    private String getFileName(String path) {
        int separatorIndex = path.lastIndexOf("/");
        return (separatorIndex < 0) ? path : path.substring(separatorIndex + 1, path.length());
    }

    /**
     * Header and form values both pass through map2Params, so null maps become empty arrays and
     * null entries become empty strings.
     */
    public void httpPost(String url, Map<String, String> headers, Map<String, String> params, ResultCallback callback) {
        Param[] headerArray = map2Params(headers);
        Request.Builder requestBuild = new Request.Builder();
        for (Param header : headerArray) {
            requestBuild.addHeader(header.key, header.value);
        }
        FormEncodingBuilder requestBodyBuilder = new FormEncodingBuilder();
        Param[] paramArray = map2Params(params);
        for (Param param : paramArray) {
            requestBodyBuilder.add(param.key, param.value);
        }
        RequestBody requestBody = requestBodyBuilder.build();
        Request request = requestBuild.url(url).post(requestBody).build();
        handleResult(callback, request);
    }

    public void httpPostByJson(String url, String json, Map<String, String> headers, ResultCallback callback) {
        Param[] paramArray = map2Params(headers);
        httpPostByJson(url, json, paramArray, callback);
    }

    /**
     * headers must not be null here, since the loop iterates it directly; the Map overload never
     * passes null because map2Params returns an empty array.
     */
    public void httpPostByJson(String url, String json, Param[] headers, ResultCallback callback) {
        // MEDIA_JSON declares utf-8, so the json string is encoded as UTF-8 bytes with that
        // content type.
        RequestBody body = RequestBody.create(MEDIA_JSON, json);
        Request.Builder requestBuilder = new Request.Builder();
        for (Param param : headers) {
            HLog.d(TAG, ",key:" + param.key + ",value:" + param.value);
            requestBuilder.addHeader(param.key, param.value);
        }
        Request request = requestBuilder.url(url).post(body).build();
        handleResult(callback, request);
    }

    /**
     * Turns a map into a Param array in entrySet order; a null map gives an empty array, and a
     * null or empty key or value is stored as an empty string.
     */
    private Param[] map2Params(Map<String, String> params) {
        if (params == null)
            return new Param[0];
        int size = params.size();
        // Sized from size() before iterating, so the map must not change while this runs.
        Param[] res = new Param[size];
        Set<Map.Entry<String, String>> entries = params.entrySet();
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            String key = "", value = "";
            if (!TextUtils.isEmpty(entry.getKey())) {
                key = entry.getKey();
            }
            if (!TextUtils.isEmpty(entry.getValue())) {
                value = entry.getValue();
            }
            res[i++] = new Param(key, value);
        }
        return res;
    }

    private Request buildMultipartFormRequest(String url, Param[] files, Param[] params) {
        return buildMultipartFormRequest(url, files, params, null);
    }

    /**
     * Text fields are added before file parts; a file whose path does not exist is skipped without
     * error, and the request is still sent without it.
     */
    private Request buildMultipartFormRequest(String url, Param[] files, Param[] params, Object tag) {
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (Param param : params) {
            HLog.d(TAG, ",key:" + param.key + ",value:" + param.value);
            multipartBuilder.addFormDataPart(param.key, param.value);
        }
        for (Param param : files) {
            MediaType mediaType = MediaType.parse("application/octet-stream");
            File file = new File(param.value);
            HLog.d(TAG, ",key:" + param.key + ",path:" + param.value + ",file:" + file.exists());
            if (file.exists()) {
                // Each file part uses the field name as both the part name and its filename, with
                // content type application/octet-stream regardless of the file's extension.
                multipartBuilder.addFormDataPart(param.key, param.key, RequestBody.create(mediaType, file));
            }
        }
        RequestBody requestBody = multipartBuilder.build();
        Request.Builder requestBuild = new Request.Builder().url(url).post(requestBody);
        if (tag != null) {
            requestBuild.tag(tag);
        }
        return requestBuild.build();
    }

    private Request buildPostRequest(String url, Param[] params) {
        return buildPostRequest(url, params, null);
    }

    /**
     * A null params array becomes empty, so a POST with an empty form body is still sent.
     */
    private Request buildPostRequest(String url, Param[] params, Object tag) {
        if (params == null) {
            params = new Param[0];
        }
        FormEncodingBuilder builder = new FormEncodingBuilder();

        for (Param param : params) {
            HLog.d(TAG, "buildPostRequest:,key:" + param.key + ",value:" + param.value);
            builder.add(param.key, param.value);
        }
        RequestBody requestBody = builder.build();
        Request.Builder requestBuild = new Request.Builder().url(url).post(requestBody);
        if (tag != null) {
            requestBuild.tag(tag);
        }
        return requestBuild.build();
    }

    private void handleResult(final ResultCallback callback, final Request request) {
        handleResult(callback, request, true);
    }

    /**
     * Network failures give errcode -1 or -2 as below. The HTTP status is not consulted; with
     * parseResponse true, only the envelope's code field decides between onResponse and onError.
     */
    private void handleResult(final ResultCallback callback, final Request request, final boolean parseResponse) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                HLog.e(TAG, "handleResult:onFailure");
                sendFailedStringCallback(-2, e.getMessage(), callback);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // The whole body is read into memory and then URL-decoded: "+" becomes a space
                    // and %XX sequences become characters; a malformed % sequence throws
                    // IllegalArgumentException, which the final catch reports as -1.
                    String body = URLDecoder.decode(response.body().string(), "utf-8");
                    if (!parseResponse) {
                        sendSuccessResultCallback(body, callback);
                    } else {
                        JSONObject jOb = new JSONObject(body);
                        // optString gives "" for a missing field, and optInt gives 0 for a missing
                        // code, so a body without code is reported as an error.
                        String data = jOb.optString("data");
                        int code = jOb.optInt("code");
                        String message = jOb.optString("message");
                        String result = "errcode:" + code + ",message:" + message + ",data:" + data;
                        HLog.d(TAG, "handleResult:onResponse\nresult:" + result);
                        // For example {"code":401,"message":"denied"} leads to onError(401,
                        // "denied"), and data is ignored.
                        if (code != 200) {
                            sendFailedStringCallback(code, message, callback);
                        } else {
                            // For a ResultCallback<String> the data field's text is passed on
                            // unparsed; any other type argument goes through Gson.
                            if (callback.mType == String.class) {
                                sendSuccessResultCallback(data, callback);
                            } else {
                                // A data string that Gson cannot map to mType throws
                                // JsonParseException, caught below as errcode -1.
                                Object o = mGson.fromJson(data, callback.mType);
                                sendSuccessResultCallback(o, callback);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Every exception caught in onResponse, whatever its kind, is reported as
                    // errcode -1 with the exception's message.
                    sendFailedStringCallback(-1, e.getMessage(), callback);
                } catch (JsonParseException e) {
                    sendFailedStringCallback(-1, e.getMessage(), callback);
                } catch (JSONException e) {
                    sendFailedStringCallback(-1, e.getMessage(), callback);
                } catch (Exception e) {
                    sendFailedStringCallback(-1, e.getMessage(), callback);
                }
            }
        });
    }

    /**
     * A null callback is allowed: the request still runs and its result is dropped on the main
     * thread.
     */
    private void sendFailedStringCallback(final int errcode, final String message, final ResultCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(errcode, message);
                }
            }
        });
    }

    /**
     * ResultCallback is used raw here, so object is handed to onResponse(T) without a type check;
     * httpDownload, for one, passes a String path.
     */
    private void sendSuccessResultCallback(final Object object, final ResultCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(object);
                }
            }
        });
    }

    /**
     * Looks up a MIME type by file name through the JDK's file name map and falls back to
     * application/octet-stream when none is found.
     */
    private String guessMimeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(path);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    private Param[] validateParam(Param[] params) {
        if (params == null)
            return new Param[0];
        else return params;
    }

    /**
     * A key/value pair used for form fields, headers and file parts; for files, value is a local
     * path and key the form field name.
     */
    public static class Param {
        public Param() {
        }

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }

        String key;
        String value;
    }

    /**
     * Must be subclassed with a concrete type argument, as in new ResultCallback<Foo>() {...},
     * because the type is read from the subclass's generic superclass.
     */
    public static abstract class ResultCallback<T> {
        /**
         * Computed once per callback instance when it is constructed, before any request is sent.
         */
        Type mType = getSuperclassTypeParameter(getClass());

        static Type getSuperclassTypeParameter(Class<?> subclass) {
            Type superclass = subclass.getGenericSuperclass();
            // A raw subclass, or one whose direct superclass is itself a non-generic class, has a
            // plain Class here, and constructing it throws.
            if (superclass instanceof Class) {
                throw new RuntimeException("Missing type parameter.");
            }
            ParameterizedType parameterized = (ParameterizedType) superclass;
            // Canonicalizing the first type argument lets Gson also handle nested generics such as
            // List<Foo>.
            return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        }

        /**
         * errcode is -2 for a failed call, -1 for a read or parse error, or the envelope's code or
         * the HTTP status.
         */
        public abstract void onError(int errcode, String message);

        public abstract void onResponse(T object);
    }
}
