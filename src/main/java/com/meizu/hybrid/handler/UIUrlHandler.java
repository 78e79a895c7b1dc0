/*
 * Exposes handler methods that show, hide and retitle the host activity's action bar. Each call
 * first records the change in the shared ActionBarManager status kept for the given url, then
 * applies it to whichever action bar setActivity captured, the platform one or the support one.
 * Titles reach the bar only when it is showing and the new text is non-empty.
 */
package com.meizu.hybrid.handler;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.meizu.hybrid.actionbar.ActionBarManager;
import com.meizu.hybrid.actionbar.ActionBarStatus;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

public class UIUrlHandler extends BaseUrlHandler {

    /**
     * The class name doubles as the handler key.
     */
    public static final String HANDLER_KEY = UIUrlHandler.class.getName();

    private ActionBarManager mActionBarManager;
    private ActionBar mActionBar;
    private android.support.v7.app.ActionBar mSupportActionBar;

    public UIUrlHandler() {
        mActionBarManager = ActionBarManager.getInstance();
    }

    @Override
    public String getHandlerKey() {
        return HANDLER_KEY;
    }

    @HandlerMethod
    public void toggleShowActionBar(@Parameter("url") String url,
                                    @Parameter("show") Integer show) {
        ActionBarStatus actionBarStatus = mActionBarManager.getActionBarStatus(url);

        if (actionBarStatus != null) {
            // Any nonzero value means show: show=2 displays the bar, and only 0 hides it; the same
            // test drives the hide and show calls below.
            actionBarStatus.setIsShow(show != 0);
        }

        mActionBarManager.addOrUpdateActionBarStatus(actionBarStatus);

        if (mActionBar != null) {
            if (show == 0) {
                mActionBar.hide();
            } else {
                mActionBar.show();
            }
        }

        if (mSupportActionBar != null) {
            if (show == 0) {
                mSupportActionBar.hide();
            } else {
                mSupportActionBar.show();
            }
        }
    }

    @HandlerMethod
    public void setActionBarTitle(@Parameter("url") String url,
                                  @Parameter("title") String title) {
        ActionBarStatus actionBarStatus = mActionBarManager.getActionBarStatus(url);
        if (actionBarStatus != null) {
            actionBarStatus.setTitle(title);
        }
        mActionBarManager.addOrUpdateActionBarStatus(actionBarStatus);

        // An empty title is still stored in the status above but leaves the visible bar's title
        // unchanged, and a hidden bar is not retitled now.
        if (!TextUtils.isEmpty(title) && mActionBar != null && mActionBar.isShowing()) {
            mActionBar.setTitle(title);
        }

        if (!TextUtils.isEmpty(title) && mSupportActionBar != null && mSupportActionBar.isShowing()) {
            mSupportActionBar.setTitle(title);
        }
    }

    @HandlerMethod
    public void setActionBarSubTitle(@Parameter("url") String url,
                                  @Parameter("title") String title) {
        // The subtitle arrives under the parameter name title, so callers pass title for both
        // setters.
        ActionBarStatus actionBarStatus = mActionBarManager.getActionBarStatus(url);
        if (actionBarStatus != null) {
            actionBarStatus.setSubTitle(title);
        }
        mActionBarManager.addOrUpdateActionBarStatus(actionBarStatus);

        if (!TextUtils.isEmpty(title) && mActionBar != null && mActionBar.isShowing()) {
            mActionBar.setSubtitle(title);
        }

        if (!TextUtils.isEmpty(title) && mSupportActionBar != null && mSupportActionBar.isShowing()) {
            mSupportActionBar.setSubtitle(title);
        }
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
        // Only one field is filled per activity: an AppCompatActivity gives the support bar and
        // any other activity the platform bar, so each method's null checks pick the right one.
        if (mActivity instanceof AppCompatActivity) {
            mSupportActionBar = ((AppCompatActivity) mActivity).getSupportActionBar();
        } else {
            mActionBar = mActivity.getActionBar();
        }
    }

}
