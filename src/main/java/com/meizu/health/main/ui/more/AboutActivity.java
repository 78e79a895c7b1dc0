/*
 * A screen that sets its title and shows the app's version. A version name of 1.2 appears as
 * "V1.2". Returning false from onCreateOptionsMenu leaves the screen without an options menu.
 */
package com.meizu.health.main.ui.more;

import android.view.Menu;

import com.meizu.health.R;
import com.meizu.health.application.HAppCtx;
import com.meizu.health.main.ui.base.BaseActivity;

/**
 * About: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public int getContentViewId() {
		return R.layout.activity_about;
	}

	@Override
	public void initActivity() {
		setTitle("\u5173\u4e8e");
		getTextView(R.id.tv_about_version).setText("V" + HAppCtx.getVersionName(getContext()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
