package com.meizu.update;

/**
 * Stand-in for the app-update SDK (outside code): what a check found.
 */
public class UpdateInfo {
    public boolean mExistsUpdate;
    public String mVersionName;
    public String mUpdateUrl;
    public String mVersionDesc;
}
