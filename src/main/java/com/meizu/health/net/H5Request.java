/*
 * Turns a JSON request description from a web page into an HTTP call, and reports the outcome back
 * through a listener keyed by the request's uuid. exeRequest reads domain, uri, method, uuid and
 * an arguments object, builds the URL, and sets up an HNetBuilder that requires a login token. It
 * then hands that builder an H5NetCallBack. The callback unwraps the server's code, message and
 * data fields, or reports -203 when the reply cannot be parsed.
 */
package com.meizu.health.net;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.health.log.HLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class H5Request {

    public void exeRequest(final Context context, String params, final H5RequestListener h5listener) {
        HLog.d("params:" + params);
        String domain = null;
        String uri = null;
        String uuid;
        String method = null;
        // Every key of the arguments object ends up here with a string value, and the builder
        // later adds the token into this same map.
        final Map<String, String> extraparams = new HashMap<String, String>();
        uuid = "";
        JSONObject requestParams;
        try {
            requestParams = new JSONObject(params);
            domain = requestParams.optString("domain");
            uri = requestParams.optString("uri");
            method = requestParams.optString("method");
            uuid = requestParams.optString("uuid");
            String arguments = requestParams.optString("arguments");
            // optJSONObject returns null when arguments is absent or is not an object, so a
            // string-valued arguments only shows up in the log and adds no parameters.
            JSONObject executor = requestParams.optJSONObject("arguments");
            HLog.d("domain:" + domain + ",uri:" + uri + ",method:" + method + ",uuid:" + uuid + ",arguments:" + arguments);
            if (executor != null && !TextUtils.isEmpty(executor.toString())) {
                Iterator extraKey = executor.keys();
                while (extraKey.hasNext()) {
                    String key = (String) extraKey.next();
                    String value = executor.optString(key);
                    extraparams.put(key, value);
                }
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so uuid is still empty when the
            // failure is reported.
            e.printStackTrace();
            if (h5listener != null) {
                h5listener.onResult(-203, "解析失败", "", uuid);
            }
            return;
        }
        domain = "http://" + domain;
        String url;
        if(TextUtils.isEmpty(uri)){
            url = domain;
        }else{
            url = domain + "/" + uri;
        }
        // Only the exact lowercase "post" selects a POST; any other method, including a missing
        // one, falls back to GET.
        int type = HNetBuilder.GET_NORM;
        if (method.equals("post")) {
            type = HNetBuilder.POST_NORM;
        } else if (method.equals("get")) {
            type = HNetBuilder.GET_NORM;
        }
        HNetBuilder builder = new HNetBuilder().setUrl(url).setRequestType(type).setTag(uuid);
        if (!extraparams.isEmpty()) {
            builder.setParam(extraparams);
        }
        // Passing true makes the builder attach the user's token, or ask for a login first when
        // the context is an Activity.
        builder.execute(context, true, new H5NetCallBack(uuid,h5listener));
    }

    /**
     * Adapts HNetManager's string callback to the four-argument listener, carrying the uuid so the
     * page can match replies to requests.
     */
    private class H5NetCallBack extends HNetManager.ResultCallback<String>{

        String uuid;
        H5RequestListener listener;
        public H5NetCallBack(String mUuid,H5RequestListener mListenr){
            uuid = mUuid;
            listener = mListenr;
        }

        @Override
        public void onError(int errcode, String errorMsg) {
            HLog.d("errcode:"+errcode+",errorMsg:"+errorMsg);
            if (listener != null) {
                listener.onResult(errcode, errorMsg,"",uuid);
            }
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jOb = new JSONObject(response);
                // Missing fields default to 0 for code and to empty strings for message and data;
                // a nested data object is passed on as its JSON text.
                int code = jOb.optInt("code");
                String message = jOb.optString("message");
                String data = jOb.optString("data");
                String result = "errcode:"+code+",message:"+message+",data:"+data;
                HLog.e("handleResult:onResponse\nresult:"+result);
                if (listener != null) {
                    listener.onResult(code, message,data,uuid);
                }
            } catch (JSONException e) {
                if (listener != null) {
                    listener.onResult(-203, "解析失败","",uuid);
                }
            }

        }
    }

    /**
     * Receives either the server's code, message and data, or a local error code with an empty
     * result, together with the request's uuid.
     */
    public interface H5RequestListener {
        void onResult(int errorcode, String errormsg, String result,String uuid);
    }
}
