/*
 * Lets the page intercept the Android back key and act on it itself. onBackPressed reports whether
 * a listener took the key, and back() either replays the activity's back press or finishes the
 * activity.
 */
package com.meizu.hybrid.event;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

public class MBack extends EventBase {

    private boolean mIsListen = true; // 监听返回事件

    @Override
    public String getHandlerKey() {
        return Hybrid.M_BACK_EVENT_KEY;
    }

    @HandlerMethod
    public void back(@Parameter("value") Integer value) {
        // The Integer is unboxed by the switch, so a missing value parameter throws
        // NullPointerException; numbers other than 1 and 2 do nothing.
        switch (value) {
            case 1:
                // 触发back事件
                mIsListen = false;
                if (mActivity != null) {
                    mActivity.onBackPressed();
                }
                mIsListen = true;
                break;
            case 2:
                // 关闭当前activity
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.finish();
                }
                break;
            default:
        }
    }

    public boolean onBackPressed() {
        return mIsListen && onEvent(null);
    }

}
