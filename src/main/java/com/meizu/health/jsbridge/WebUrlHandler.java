/*
 * Exposes page-callable actions under the handler key "web": login token, back and forward
 * navigation, action bar colour, status bar height, launch id, step data and user detail. Results
 * go back through the WebUrlEvent given by setEvent, which must be set first for replies to reach
 * the page. On the token and user-detail paths, both the success and the error callbacks send a
 * reply. Failures become placeholders: an empty token with uid 0, or an empty JSON object.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meizu.health.log.HLog;
import com.meizu.health.stepcount.StepService;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.ucenter.UserDetailMgr;
import com.meizu.health.utils.HLauncheId;
import com.meizu.health.utils.StatusBarUtils;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

public class WebUrlHandler extends BaseUrlHandler {
    private static final String TAG = WebUrlHandler.class.getSimpleName();
    /**
     * Reply channel to the page; it stays null until setEvent is called.
     */
    private WebUrlEvent webUrlEvent;

    public WebUrlHandler(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    @Override
    public String getHandlerKey() {
        return "web";
    }

    public void setEvent(WebUrlEvent webUrlEvent){
        this.webUrlEvent = webUrlEvent;
    }


    @HandlerMethod
    public void requestToken() {
        HLog.d(TAG, "requestToken");
        UCenterMgr.get().requestLogin(mActivity, new UCenterMgr.UcenterAuthListener() {
            @Override
            public void onSuccess(String token, int uid) {
                if(webUrlEvent!=null){
                    webUrlEvent.onGetToken(token,uid);
                }
            }

            @Override
            public void onError(int errcode, String error) {
                if(webUrlEvent!=null){
                    // On error the page still receives onGetToken, with an empty token and uid 0.
                    webUrlEvent.onGetToken("",0);
                }
            }
        });
    }

    @HandlerMethod
    public void goBack(@Parameter("title") String title) {
        HLog.d(TAG, "onBack：" + title);
        if(mActivity!=null){
            // Goes through the activity's own back handling; the title argument is only logged.
            mActivity.onBackPressed();
        }
    }

    @HandlerMethod
    public void goForWard(@Parameter("title") String title) {
        HLog.d(TAG, "onForWard:" + title);
        WebView webView = getWebView();
        // Moves forward only when WebView history allows it. A non-empty title is still applied
        // even if no forward step happened.
        if(webView!=null && webView.canGoForward()){
            webView.goForward();
        }
        if(mActivity!=null && !TextUtils.isEmpty(title)){
            mActivity.setTitle(title);
        }
    }

    @HandlerMethod
    public void changeActionBar(@Parameter("action") boolean action, @Parameter("color") String color) {
        HLog.d(TAG,"#############"+" changeActionBar:"+action+"color:"+color);
        if(mActivity!=null) {
            // A non-empty colour is cached for later use. The colour is then applied either way,
            // even when it is empty.
            if(!TextUtils.isEmpty(color)){
                StatusBarUtils.setActionBarColorCache(color);
            }
            StatusBarUtils.setActionStatusBarColor(mActivity,color,true);
        }

    }

    @HandlerMethod
    public void requestStatuBarHeight(){
        HLog.d(TAG,"requestStatusBarHeight:");
        if(mActivity!=null){
            // The height is taken from the activity's base context and sent only when an event is
            // set.
            int height = StatusBarUtils.getStatusBarHeight(mActivity.getBaseContext());
            if(webUrlEvent!=null){
                webUrlEvent.onResponseStatuBarHeight(height);
            }
        }
    }

    @HandlerMethod
    public void requestNativeLiveId(){
        HLog.d(TAG,"requestNativeLiveId:");
        // The launch id is sent as its decimal string, e.g. 1234 becomes "1234".
        long launchId = HLauncheId.getAppLaunchId();
        webUrlEvent.onNativeLiveId(""+launchId);
    }

    @HandlerMethod
    public void requestStep(){
        HLog.d(TAG,"requestStep:");
        if(mActivity!=null){
            // Step data arrives through the StepService listener and is forwarded to the page
            // unchanged.
            StepService.requestWebStep(mActivity, new StepService.StepListener() {
                @Override
                public void onStep(int currentStep,String stepsPerHour) {
                    if(webUrlEvent!=null){
                        webUrlEvent.onResponseStep(currentStep,stepsPerHour);
                    }
                }
            });
        }
    }

    @HandlerMethod
    public void requestUserDetail() {
        HLog.d(TAG,"requestUserDetail:");
        if(mActivity!=null){
            new UserDetailMgr().getUserConfig(mActivity, new UserDetailMgr.UserConfigCallback() {
                @Override
                public void onError(int errcode,String error) {
                    if(webUrlEvent!=null){
                        // On error the page gets an empty JSON object instead of details.
                        webUrlEvent.onResponseUserDetail(new JsonObject());
                    }
                }
                @Override
                public void onResponse(UserDetailMgr.UserDetailBean userdetail) {
                    if(webUrlEvent!=null){
                        // A null bean is replaced by an empty JSON object, the same as the error
                        // path, so the page sees {} whenever details are missing.
                        webUrlEvent.onResponseUserDetail(userdetail == null ? new JsonObject() : userdetail.toJson());
                    }
                }
            });
        }
    }

    @HandlerMethod
    public void refreshUserDetail(){
        HLog.d(TAG,"refreshUserDetail:");
        if(mActivity!=null){
            // Passes true with no callback, so this refresh sends nothing back to the page.
            new UserDetailMgr().getUserConfig(mActivity,true,null);
        }

    }
}
