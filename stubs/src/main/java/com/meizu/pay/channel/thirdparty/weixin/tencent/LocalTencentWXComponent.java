package com.meizu.pay.channel.thirdparty.weixin.tencent;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the third-party pay channel library's WeChat component: whether the WeChat app is
 * installed.
 */
public class LocalTencentWXComponent {
    private static final String WEIXIN_PACKAGE = "com.tencent.mm";

    private final Activity mActivity;

    public LocalTencentWXComponent(Activity activity) {
        mActivity = activity;
    }

    public boolean isWeixinInstalled() {
        try {
            mActivity.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
