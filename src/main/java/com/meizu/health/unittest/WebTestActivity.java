/*
 * Hosts a web page for testing: initActivity builds an HWebView that fills the layout_webView
 * frame and loads the URL from the intent's url_web extra, with title_web as the screen title. A
 * new intent replaces the URL and title and reloads the existing view. Pause and resume are passed
 * on to the view, and onDestroy releases it; every lifecycle method checks for a null view first.
 */
package com.meizu.health.unittest;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.base.BaseActivity;

import net.jaltador.small.HWeb.HWebView;

public class WebTestActivity extends BaseActivity {

    private static final String TAG = WebTestActivity.class.getSimpleName();

    /**
     * Created in initWebContainer and set back to null in onDestroy, so the null checks in the
     * other methods skip the view before it exists and after it is released.
     */
    protected HWebView webView;

    /**
     * The URL last read from url_web; it is null when the extra is missing.
     */
    protected String url;


    @Override
    public boolean setTransStatuBar() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_baseweb;
    }

    @Override
    public boolean invokeToolbar() {
        return false;
    }

    @Override
    public void initActivity() {
        initWebContainer();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        // The menu is inflated, but returning false means it is not shown.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String title = "";
        if (intent != null) {
            // If url_web is missing, url becomes null and that null is still passed to loadUrl
            // below.
            url = intent.getStringExtra("url_web");
            title = intent.getStringExtra("title_web");
        }
        setTitle(title);
        HLog.d(TAG, "web url:" + url);
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        HLog.d(TAG, "onDestroy");
        // The view is destroyed and the field cleared before super.onDestroy(), so no later
        // callback reaches a destroyed view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        HLog.d("onResume");
        super.onResume();
        if (webView != null) {
            webView.resume();
        }
    }

    @Override
    public void onPause() {
        HLog.d("onPause");
        // The view is paused before the activity's own pause, which is the reverse of onResume,
        // where it is resumed after super.onResume().
        if (webView != null) {
            webView.pause();
        }
        super.onPause();
    }


    private void initWebContainer() {
        Intent intent = getIntent();
        String title = "";
        if (intent != null) {
            url = intent.getStringExtra("url_web");
            title = intent.getStringExtra("title_web");
        }
        setTitle(title);
        HLog.d(TAG, "web url:" + url);
        FrameLayout mFrameLayout = (FrameLayout) findViewById(R.id.layout_webView);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view is created in code and added to the frame with MATCH_PARENT in both directions,
        // then loads the URL read from the launching intent.
        webView = new HWebView(this);
        webView.setLayoutParams(layoutParams);
        mFrameLayout.addView(webView);
        webView.loadUrl(url);
    }
}
