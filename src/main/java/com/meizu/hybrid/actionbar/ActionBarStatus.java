/*
 * Keeps a page's action bar state under its url. The two-argument constructor lets the state for a
 * new url start as a copy of an existing page's state.
 */
package com.meizu.hybrid.actionbar;

/**
 * The action bar state a page asked for: shown or hidden, title and subtitle, kept per page url.
 */
public class ActionBarStatus {

    private String mUrl;
    private boolean mIsShow;
    private String mTitle;
    private String mSubTitle;

    public ActionBarStatus(String url) {
        mUrl = url;
    }

    /**
     * Copies the shown flag, title and subtitle from another status. When from is null, the new
     * status keeps the field defaults: hidden, with null title and subtitle.
     */
    ActionBarStatus(String url, ActionBarStatus from) {
        mUrl = url;
        if (from != null) {
            mIsShow = from.mIsShow;
            mTitle = from.mTitle;
            mSubTitle = from.mSubTitle;
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isShow() {
        return mIsShow;
    }

    public void setIsShow(boolean isShow) {
        mIsShow = isShow;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }
}
