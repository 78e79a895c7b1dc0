package com.meizu.hybrid.anim;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

/**
 * Hosts each page in its own activity: a page opens the next one sliding in, and a finished page
 * slides out handing its data back to the page that opened it (as the "data" extra).
 */
public class ActivityContainerManager implements ContainerManager {

    public static final String EXTRA_DATA = "data";

    private final Activity mActivity;
    private final Class<? extends Activity> mPageActivity;
    private final String mUrlExtra;

    /**
     * @param pageActivity the screen that shows a page
     * @param urlExtra     the extra that screen reads the page url from
     */
    public ActivityContainerManager(Activity activity, Class<? extends Activity> pageActivity, String urlExtra) {
        mActivity = activity;
        mPageActivity = pageActivity;
        mUrlExtra = urlExtra;
    }

    @Override
    public void startPage(Fragment from, String url, String data) {
        mActivity.startActivity(pageIntent(url, data));
        mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void startPageForResult(int requestCode, Fragment from, String url, String data) {
        mActivity.startActivityForResult(pageIntent(url, data), requestCode);
        mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void finishPage(Fragment from, String url, String data) {
        finish(Activity.RESULT_OK, data);
    }

    @Override
    public void finishModule(boolean success, String data) {
        finish(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private Intent pageIntent(String url, String data) {
        return new Intent(mActivity, mPageActivity).putExtra(mUrlExtra, url).putExtra(EXTRA_DATA, data);
    }

    private void finish(int resultCode, String data) {
        mActivity.setResult(resultCode, new Intent().putExtra(EXTRA_DATA, data));
        mActivity.finish();
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }
}
