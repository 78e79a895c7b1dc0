/*
 * Exposes native services to the page under the handler key "web_tool", with one script-callable
 * method per @HandlerMethod and @Parameter names labelling the arguments. Requests that produce
 * data (status bar height, clipboard text, network status, server calls) reply through a
 * WebToolEvent supplied via setEvent. setEvent must therefore run before the page asks, or those
 * replies are dropped. Toasts, dialogs and re-login are posted to the main looper. Server calls go
 * through H5Request and answer later through its listener.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.health.log.HLog;
import com.meizu.health.net.H5Request;
import com.meizu.health.net.HNetManager;
import com.meizu.health.net.HNetUtil;
import com.meizu.health.receiver.HNetChangeReceiver;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.utils.HDialog;
import com.meizu.health.utils.StatusBarUtils;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

import java.util.UUID;

public class WebToolHandler extends BaseUrlHandler {
    private static String TAG = WebToolHandler.class.getSimpleName();
    /**
     * Reply channel to the page; it stays null until setEvent is called, and every reply path in
     * this class checks it before use.
     */
    private WebToolEvent mToolEvent;


    public WebToolHandler(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    public void setEvent(WebToolEvent event){
        mToolEvent = event;
    }

    @Override
    public String getHandlerKey() {
        return "web_tool";
    }

    @HandlerMethod
    public void requestStatuBarHeight(){
        HLog.d(TAG,"requestStatuBarHeight:");
        // The height is read from the activity's base context; with no activity, or no event set,
        // nothing is sent back.
        if(mActivity!=null){
            int height = StatusBarUtils.getStatusBarHeight(mActivity.getBaseContext());
            if(mToolEvent!=null){
                mToolEvent.onResponseStatuBarHeight(height);
            }
        }
    }

    @HandlerMethod
    public void requestFinishWebView(){
        HLog.d(TAG,"requestFinishWebView:");
        if(mActivity!=null){
            mActivity.finish();
        }
    }

    @HandlerMethod
    public void setDefaultStatusbarColor(@Parameter("color") String color){
        HLog.d(TAG,"setDefaultStatusbarColor:");
        StatusBarUtils.setActionBarColorCache(color);
    }

    @HandlerMethod
    public void showToast(@Parameter("message") String message){
        HLog.d(TAG,"showToast,message:"+message);
        if(mActivity!=null){
            final String strMsg = message ;
            // A toast needs a Looper thread, so it is posted to the main looper rather than shown
            // on whatever thread delivered the call.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run () {
                    // Null or empty messages produce no toast.
                    if(!TextUtils.isEmpty(strMsg)){
                        Toast.makeText(mActivity.getBaseContext(),strMsg,Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    @HandlerMethod
    public void showExitDialog(@Parameter("message") String message){
        HLog.d(TAG,"showToast,message:"+message);
        if(mActivity!=null){
            final String strMsg = message ;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run () {
                    // The dialog is built on the main thread with the given message and two fixed
                    // button labels. Confirm sends a broadcast with action
                    // com.meizu.health.exitapp for a receiver elsewhere to act on, and cancel does
                    // nothing here.
                    HDialog.createPromptDialog(mActivity, strMsg, "", "确定", "取消", new HDialog.PromptDialogListener() {

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onSure() {
                            try{
                                Intent intent = new Intent();
                                intent.setAction("com.meizu.health.exitapp");
                                mActivity.sendBroadcast(intent);
                            }catch (Exception e){

                            }
                        }
                    });
                }
            });
        }
    }

    @HandlerMethod
    public void requestReLogin(@Parameter("errcode")Integer errcode,@Parameter("error") String error){
        HLog.d(TAG,"requestReLogin:errcode:"+errcode+",error:"+error);
        // The boxed errcode is unboxed before posting, so the runnable captures a plain int.
        final  int reloginCode = errcode;
        if(mActivity!=null){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run () {
                    // Re-login runs on the main thread; both listener callbacks are empty, so this
                    // request sends no reply to the page.
                    UCenterMgr.get().errorLogin(mActivity, reloginCode, new UCenterMgr.UcenterAuthListener() {
                        @Override
                        public void onSuccess(String token, int uid) {

                        }

                        @Override
                        public void onError(int errcode, String error) {

                        }
                    });
                }
            });
        }
    }

    @HandlerMethod
    public void requestCopy(@Parameter("message") String message){
        HLog.d("requestCopy",TAG);
        if(mActivity!=null){
            // Writes the message as plain text to the system clipboard, replacing what was there.
            ClipboardManager copy = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            copy.setText(message);
        }
    }

    @HandlerMethod
    public void requestPaste(@Parameter("message") String message){
        HLog.d(TAG,"requestPaste");
        if(mActivity!=null){
            ClipboardManager plaster = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);;
            CharSequence text = plaster.getText();
            // Null clipboard text becomes an empty string and surrounding whitespace is trimmed,
            // so "  abc\n" is sent as "abc".
            String content = text == null ? "" : text.toString().trim();
            if(mToolEvent!=null){
                mToolEvent.onResponsePaste(content);
            }
        }
    }

    @HandlerMethod
    public void requestNetSetting(){
        HLog.d(TAG,"requestNetSetting");
        if(mActivity!=null){
            // Opens the general system Settings screen, not a network-specific page.
            Intent netintent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            mActivity.startActivity(netintent);
        }
    }

    @HandlerMethod
    public void requestNetStatus(@Parameter("persistent") Boolean persistent){
        HLog.d(TAG,"requestNetStatus:"+persistent);
        if(mActivity!=null){
            // The persistent flag is passed straight through to HNetChangeReceiver. Whenever its
            // listener reports, the result is forwarded to the page.
            HNetChangeReceiver.checkNetStatus(mActivity.getBaseContext(), persistent, new HNetChangeReceiver.NetChangeListener() {
                @Override
                public void onResult(boolean hasNet, int netType) {
                    HLog.d(TAG,"requestNetStatus:"+",hasNet:"+hasNet+"，nettype:"+netType);
                    if(mToolEvent!=null){
                        mToolEvent.onResponseNetStatus(hasNet,netType);
                    }
                }
            });
        }
    }

    @HandlerMethod
    public void requestNetEnv(){
        HLog.d(TAG,"requestNetEnv:");
        if(mActivity!=null && mToolEvent!=null){
            mToolEvent.onResponseNetEnv(true);
        }
    }

    @HandlerMethod
    public void cancelRequestServer(@Parameter("tag") String tag){
        // The tag is handed unchanged to HNetManager, which decides which pending request to
        // cancel.
        HNetManager.get().cancel(tag);
    }

    @HandlerMethod
    public void requestServer(@Parameter("params") JsonObject params){
        HLog.d(TAG,"requestServer:"+params);
        // Connectivity is checked first. An offline page then gets an immediate answer with the
        // same code/message/data/uuid shape as a real server response.
        boolean hasNet = HNetUtil.hasNetwork(mActivity.getBaseContext());
        if(!hasNet){
            JsonObject response = new JsonObject();
            // -200 marks the offline case. data is an empty string and the uuid is random rather
            // than tied to any request.
            response.addProperty("code", -200);
            response.addProperty("message", "没有开启网络");
            response.addProperty("data", "");
            response.addProperty("uuid", UUID.randomUUID().toString());
            if(mToolEvent!=null){
                mToolEvent.onServerResponse(response);
            }
        }else{
           // params is passed as its JSON text; the listener is called later with the code,
           // message, data text and uuid.
           new  H5Request().exeRequest(mActivity,params.toString(), new H5Request.H5RequestListener() {
               @Override
               public void onResult(int code, String message, String data,String uuid) {
                   String result = "code:"+code+",message:"+message+",data:"+data;
                   HLog.d(TAG,"onResponseresult:"+result);
                   JsonObject response = new JsonObject();
                   response.addProperty("code", code);
                   response.addProperty("message", message);
                   response.addProperty("uuid", uuid);
                   // data arrives as JSON text. It is parsed, re-serialised without HTML escaping,
                   // and parsed again, so characters such as < and = stay literal. The page also
                   // receives a JSON element: data "{\"n\":1}" is sent as the object {"n":1}, not
                   // as a string.
                   Gson gs = new GsonBuilder().disableHtmlEscaping().create();
                   JsonParser parser = new JsonParser();
                   String parseData = gs.toJson(parser.parse(data));
                   response.add("data", parser.parse(parseData));
                   if(mToolEvent!=null){
                       mToolEvent.onServerResponse(response);
                   }
               }
           });
        }
    }

}
