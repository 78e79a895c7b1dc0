/*
 * Exposes animated page navigation to the web page, delegating every call to a ContainerManager
 * with the fragment given at construction as the source. The callback passed to finishPage is kept
 * until onResult delivers data to it.
 */
package com.meizu.hybrid.handler;

import android.app.Fragment;

import com.meizu.hybrid.anim.ContainerManager;
import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.CallBack;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.HandlerMethodInfo;
import com.meizu.hybrid.method.Parameter;

public class AnimForwardUrlHandler extends ForwardUrlHandler {

    private static final String TAG = AnimForwardUrlHandler.class.getSimpleName();

    private ContainerManager mContainerManager;
    private Fragment mFromFragment;
    private int mRequestCode = 1;
    private HandlerMethodInfo.InvokeWebCallback mCallBack;

    public AnimForwardUrlHandler(ContainerManager containerManager, Fragment fromFragment) {
        mContainerManager = containerManager;
        mFromFragment = fromFragment;
    }

    @Override
    public String getHandlerKey() {
        return Hybrid.ANIM_FORWARD_HANDLER_KEY;
    }

    @HandlerMethod
    public void startWebPageWithAnim(@Parameter("url") String url, @Parameter("data") String data) {
        mContainerManager.startPage(mFromFragment, url, data);
    }

    @HandlerMethod
    public void startWebPageForResultWithAnim(@Parameter("url") String url, @Parameter("data") String data){
        // Uses the current request code and then increments it, so successive calls on one handler
        // send 1, 2, 3 and so on.
        mContainerManager.startPageForResult(mRequestCode++, mFromFragment, url, data);
    }

    @HandlerMethod
    public void finishPage(@Parameter("url") String url, @Parameter("data") String data, @CallBack HandlerMethodInfo.InvokeWebCallback callBack){
        // Overwrites any earlier callback, so only the most recent finishPage caller receives
        // onResult.
        mCallBack = callBack;
        mContainerManager.finishPage(mFromFragment, url, data);
    }

    @HandlerMethod
    public void finishModule(@Parameter("success") Integer isSuccess, @Parameter("data") String data){
        // Null or 0 means failure; any other number, e.g. 1 or -1, means success.
        boolean isSuc = isSuccess != null && isSuccess != 0;
        mContainerManager.finishModule(isSuc, data);
    }

    /**
     * Does nothing until finishPage has stored a callback; the callback is not cleared, so a later
     * onResult reaches it again.
     */
    public void onResult(String data) {
        if (mCallBack != null) {
            mCallBack.onResult(data);
        }
    }
}
