/*
 * A singleton holding a map from page URL to the ActionBarStatus that page asked for, plus one
 * default status taken as a snapshot of the live bar. The init methods must run before the update
 * methods have a default to fall back on. Updates look up the URL's status, fall back to the
 * default, and copy show, title and subtitle onto the bar. Every public method locks the instance,
 * so the map and the default are read and changed together.
 */
package com.meizu.hybrid.actionbar;

import android.app.ActionBar;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the action bar state each page asked for (UIUrlHandler) and the bar's state at page start,
 * and puts the right one back on the bar when a page finishes loading.
 */
public class ActionBarManager {

    private static ActionBarManager sInstance;

    private final Map<String, ActionBarStatus> mStatusMap = new HashMap<>();
    private ActionBarStatus mDefaultStatus;

    private ActionBarManager() {
    }

    public static synchronized ActionBarManager getInstance() {
        if (sInstance == null) {
            sInstance = new ActionBarManager();
        }
        return sInstance;
    }

    /**
     * The stored state of url, or a new one starting from the default; null for an empty url.
     */
    public synchronized ActionBarStatus getActionBarStatus(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ActionBarStatus status = mStatusMap.get(url);
        // A status built for an unknown url is not stored; it only takes effect once passed to
        // addOrUpdateActionBarStatus.
        return status != null ? status : new ActionBarStatus(url, mDefaultStatus);
    }

    public synchronized void addOrUpdateActionBarStatus(ActionBarStatus status) {
        if (status != null && !TextUtils.isEmpty(status.getUrl())) {
            // A later status for the same url replaces the earlier one.
            mStatusMap.put(status.getUrl(), status);
        }
    }

    public synchronized void initDefaultActionBarStatusFromSupport(android.support.v7.app.ActionBar actionBar) {
        // The support and platform variants do the same work for their two ActionBar classes.
        mDefaultStatus = snapshot(actionBar.isShowing(), actionBar.getTitle(), actionBar.getSubtitle());
    }

    public synchronized void initDefaultActionBarStatus(ActionBar actionBar) {
        mDefaultStatus = snapshot(actionBar.isShowing(), actionBar.getTitle(), actionBar.getSubtitle());
    }

    public synchronized void updateSupportActionBar(android.support.v7.app.ActionBar actionBar, String url) {
        // With no stored status and no default, e.g. before init or after destroy, the bar is left
        // untouched.
        ActionBarStatus status = statusToApply(url);
        if (status == null) {
            return;
        }
        if (status.isShow()) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
        actionBar.setTitle(status.getTitle());
        actionBar.setSubtitle(status.getSubTitle());
    }

    public synchronized void updateActionBar(ActionBar actionBar, String url) {
        ActionBarStatus status = statusToApply(url);
        if (status == null) {
            return;
        }
        if (status.isShow()) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
        actionBar.setTitle(status.getTitle());
        actionBar.setSubtitle(status.getSubTitle());
    }

    public synchronized void destroy() {
        mStatusMap.clear();
        mDefaultStatus = null;
    }

    private ActionBarStatus statusToApply(String url) {
        ActionBarStatus status = TextUtils.isEmpty(url) ? null : mStatusMap.get(url);
        // An empty url, or one with no stored status, gets the default.
        return status != null ? status : mDefaultStatus;
    }

    private static ActionBarStatus snapshot(boolean showing, CharSequence title, CharSequence subTitle) {
        ActionBarStatus status = new ActionBarStatus(null);
        status.setIsShow(showing);
        // CharSequence titles are kept as Strings, with null staying null.
        status.setTitle(title == null ? null : title.toString());
        status.setSubTitle(subTitle == null ? null : subTitle.toString());
        return status;
    }
}
