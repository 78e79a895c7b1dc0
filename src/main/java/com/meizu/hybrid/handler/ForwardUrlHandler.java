/*
 * Lets the web page load URLs, launch activities and apps, and start activities for a result.
 * startActivityForResult stores the page's callback in mCallbackMap under a request code and
 * passes that code to the activity. When the host later calls onResult with the same code, the
 * callback receives the result and the entry is removed. getStartIntent builds each Intent from
 * the fields the page sent.
 */
package com.meizu.hybrid.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.CallBack;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.HandlerMethodInfo;
import com.meizu.hybrid.method.Parameter;
import com.meizu.hybrid.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class ForwardUrlHandler extends BaseUrlHandler {

    private static final String TAG = ForwardUrlHandler.class.getSimpleName();
    public static final String EXTRA_CALLBACK = "callback";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    /**
     * Request codes run from 1 to 65535 and then wrap to 1; a wrapped code replaces any callback
     * still waiting under it.
     */
    private static final int MAX_VALUE = 65535;

    /**
     * Next request code to hand out; it is read and advanced only in startActivityForResult.
     */
    private int mCallbackKey = 1;
    private HandlerMethodInfo.InvokeWebCallback mCallback;
    private Map<Integer, HandlerMethodInfo.InvokeWebCallback> mCallbackMap = new HashMap<>();

    @Override
    public String getHandlerKey() {
        return Hybrid.FORWARD_HANDLER_KEY;
    }

    /**
     * Fires the callback stored under the code at most once and then removes the entry, so a
     * repeated or unknown code does nothing.
     */
    public void onResult(int code, Object result) {
        HandlerMethodInfo.InvokeWebCallback callback = mCallbackMap.get(code);
        if (callback != null) {
            callback.onResult(result);
        }
        mCallbackMap.remove(code);
    }


    /**
     * 启动 webView
     */
    @HandlerMethod
    public void startWebPage(@Parameter("url") String url) {
        LogUtils.d(TAG, "open url" + url);
        // Loads into this handler's own WebView rather than opening a new screen; mWebView must
        // have been set.
        mWebView.loadUrl(url);
    }

    /**
     * 启动 activity
     */
    @HandlerMethod
    public void startActivity(@Parameter("pkg") String pkg, @Parameter("action") String action, @Parameter("category") String category, @Parameter("uri") String uri, @Parameter("className") String className, @Parameter("flags") Integer flags, @Parameter("data") String data) {

        // Any failure while building or starting the intent is printed and swallowed, so the page
        // gets no error back.
        try {
            Intent startIntent = getStartIntent(pkg, action, category, uri, className, flags, data);

            LogUtils.d(TAG, "startActivity");
            try {
                mActivity.startActivity(startIntent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动 activity 返回结果
     */
    @HandlerMethod
    public void startActivityForResult(@Parameter("pkg") String pkg, @Parameter("action") String action, @Parameter("category") String category, @Parameter("uri") String uri, @Parameter("className") String className, @Parameter("flags") Number flags, @Parameter("data") String data, @CallBack HandlerMethodInfo.InvokeWebCallback callBack) {
        // Returns before anything is started, so a call without a callback launches no activity.
        if (callBack == null) {
            return;
        }

        if (mCallbackKey > MAX_VALUE) {
            mCallbackKey = 1;
        }
        // Registered before the start attempt; if getStartIntent throws, the code is not advanced,
        // and the next call overwrites this entry.
        mCallbackMap.put(mCallbackKey, callBack);

        try {
            Intent startIntent = getStartIntent(pkg, action, category, uri, className, flags, data);

            LogUtils.d(TAG, "startActivityForResult");
            try {
                // The post-increment sends the current code and advances the counter before the
                // call runs; e.g. code 5 is sent and the next request gets 6.
                mActivity.startActivityForResult(startIntent, mCallbackKey++);
            } catch (IllegalArgumentException ile) {
                ile.printStackTrace();
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据包名启动应用.
     */
    @HandlerMethod
    public void startApp(@Parameter("pkg") String packageName) {
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity; that case is only logged.
        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            mActivity.startActivity(intent);
            LogUtils.d(TAG, "startApp");
        } else {
            LogUtils.e(TAG, "can not find app with packageName: "+packageName);
        }
    }

    private Intent getStartIntent(String pkg, String action, String category, String uri, String className, Number flags, String data) {
        Intent intent = new Intent();

        // With both package and class the component is set explicitly. With only a class, it is
        // resolved within mActivity's own package. With only a package, the intent is restricted
        // to that package.
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(className)) {
            intent.setClassName(pkg, className);
        } else {
            if (!TextUtils.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }
            if (!TextUtils.isEmpty(className)) {
                intent.setClassName(mActivity, className);
            }
        }

        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }

        if (!TextUtils.isEmpty(category)) {
            intent.addCategory(category);
        }
        if (!TextUtils.isEmpty(uri)) {
            Uri data_uri = Uri.parse(uri);
            intent.setData(data_uri);
        }
        if (flags != null) {
            // The four URI-grant bits are cleared from the flags the page sent, so the launched
            // intent never carries URI read, write, persistable or prefix grants; all other flags
            // pass through.
            intent.addFlags(flags.intValue() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        }
        // The data string goes into a single "data" extra; an empty or null string adds no extras.
        if (!TextUtils.isEmpty(data)) {
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            intent.putExtras(bundle);
        }
        return intent;
    }
}
