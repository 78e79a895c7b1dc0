/*
 * Collects the settings of one HTTP request through chained setters, then sends it via the shared
 * HNetManager. Callers set URL, type, parameters, file, download folder and tag first, and then
 * call an execute overload. That overload checks connectivity and may put the login token into the
 * parameters under iottoken. It then dispatches on the type code to the matching HNetManager call.
 * Failures before or during dispatch go to the same ResultCallback that receives the response. All
 * of this lives in mutable fields, so whatever one execute leaves behind is still set for the
 * next.
 */
package com.meizu.health.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.ArrayMap;

import com.meizu.health.log.HLog;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.config.AppErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HNetBuilder {

    /**
     * Request type codes read by the private execute(int); GET_NORM and POST_NORM also pass the
     * tag to HNetManager, and any other value sends nothing.
     */
    public static final int GET = 0x1;
    public static final int POST = 0x2;
    public static final int UPLOAD = 0x3;
    public static final int DOWNLOAD = 0x4;
    public static final int GET_NORM = 0x05;
    public static final int POST_NORM = 0x06;

    private static final String TAG = HNetBuilder.class.getSimpleName();
    /**
     * Taken from HNetManager.get() at construction; if it is null, dispatch returns without
     * calling the callback.
     */
    HNetManager httpMgr = null;
    private int type;
    private Map<String, String> params;
    private HNetManager.Param file;
    private HNetManager.ResultCallback callback;
    private String url;
    private boolean needToken;
    private Context context;
    /**
     * Holds the value from setTag, which is passed on to the normalized GET and POST calls and to
     * the download call.
     */
    private String uuid;
    private static final String IOTTOKEN = "iottoken";
    private String destfileDir;

    public HNetBuilder() {
      httpMgr = HNetManager.get();
    }

    public HNetBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public HNetBuilder setDownPath(String filePath) {
        this.destfileDir = filePath;
        return this;
    }

    public HNetBuilder setFile(String name, String filePath) {
        this.file = new HNetManager.Param(name, filePath);
        return this;
    }

    /**
     * The map is stored, not copied, so the token added during execute goes into the caller's map.
     */
    public HNetBuilder setParam(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HNetBuilder setRequestType(int type) {
        this.type = type;
        return this;
    }

    public HNetBuilder setTag(String tag) {
        this.uuid = tag;
        return this;
    }

    /**
     * Decides about the token itself. When needToken is true, a logged-in user's token is added,
     * and a logged-out user with an Activity context is sent to login first. In every other case
     * the request goes out without a token.
     */
    public void execute(final Context context, final boolean needToken, HNetManager.ResultCallback callBack) {
        this.context = context;
        this.needToken = needToken;
        this.callback = callBack;
        if (!hasNetwork(context)) {
            if (callback != null) {
                callback.onError(-1, "网络不可用，请检查网络设置");
            }
            return;
        }
        if (needToken) {
            // An ArrayMap is created only when no parameters were set, so the token has somewhere
            // to go.
            if (params == null) {
                params = new ArrayMap<String, String>();
            }
            boolean hasLogin = UCenterMgr.get().hasLogined();
            if (hasLogin) {
                String iottoken = UCenterMgr.get().getToken();
                params.put(IOTTOKEN, iottoken);
                this.execute(type);

            } else if(context != null && context instanceof Activity){
                Activity activity = (Activity)context;
                // Here the request is sent only after login: onSuccess stores the returned token
                // and dispatches, while onError forwards the failure and nothing is sent.
                UCenterMgr.get().requestLogin(activity, new UCenterMgr.UcenterAuthListener() {
                    @Override
                    public void onError(int errcode, String error) {
                        if (callback != null) {
                            callback.onError(errcode, error);
                        }
                    }

                    @Override
                    public void onSuccess(String result, int uid) {
                        params.put(IOTTOKEN, result);
                        execute(type);
                    }
                });

            } else{
                this.execute(type);
            }
        } else {
            this.execute(type);
        }
    }

    /**
     * Uses the needToken already in the field, which only the other overload sets, so a fresh
     * builder adds no token. It never asks for a login and sends the request even when the user is
     * logged out.
     */
    public void execute(Context context, HNetManager.ResultCallback callBack){
        this.context = context;
        this.callback = callBack;
        if (!hasNetwork(context)) {
            if (callback != null) {
                callback.onError(AppErrorCode.ERROR_NET_NO, "网络不可用，请检查网络设置");
            }
            return;
        }
        if (needToken) {
            if (params == null) {
                params = new ArrayMap<String, String>();
            }
            boolean hasLogin = UCenterMgr.get().hasLogined();
            if (hasLogin) {
                String iottoken = UCenterMgr.get().getToken();
                params.put(IOTTOKEN, iottoken);
            }
            this.execute(type);
        } else {

            this.execute(type);
        }
    }

    /**
     * Each branch catches exceptions thrown while starting the call and reports them as -1 with
     * the exception message; other outcomes reach the callback from HNetManager.
     */
    private void execute(int type) {
        HLog.d(TAG, "url:" + url + ",needtoken:" + needToken + ",type:" + type);
        if(httpMgr==null){
            return;
        }
        switch (type) {
            case GET:
                try {
                    httpMgr.httpGet(url, params, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
                break;
            case POST:
                try {
                    // Without a file from setFile this is a plain parameter POST; with one, it
                    // becomes a file post.
                    if(file == null) {
                        httpMgr.httpPost(url, params, callback);
                    } else{
                        httpMgr.httpPostFile(url, file, params, callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
                break;

            case UPLOAD:
                try {
                    List<HNetManager.Param> files = new ArrayList<>();
                    // The single file from setFile is wrapped in a list, because httpUpload takes
                    // a list of files.
                    files.add(file);
                    httpMgr.httpUpload(url, files, params, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
                break;
            case DOWNLOAD:
                try {
                    httpMgr.httpDownload(url, destfileDir, uuid, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
                break;
            case GET_NORM:
                try {
                    httpMgr.httpNormGet(url, params, uuid, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
                break;
            case POST_NORM:
                try {
                    if(file == null) {
                        httpMgr.httpNormPost(url, params, uuid, callback);
                    } else{
                        // Unlike the POST branch's file post, this call passes an extra false
                        // argument.
                        httpMgr.httpPostFile(url, file, params, false, callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
                break;
            // An unknown type sends nothing and leaves the callback uncalled.
            default:
                break;
        }
    }


    /**
     * True only when a ConnectivityManager exists and reports an active network that is available;
     * a missing service or no active network counts as offline.
     */
    public boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isAvailable();
        }
        return false;
    }


}
