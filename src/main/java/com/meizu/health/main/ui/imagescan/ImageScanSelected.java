/*
 * Shows a list of picture paths as swipeable, zoomable pages and lets the user remove the picture
 * on screen. The caller starts it through scanImage with the paths and the page to open first.
 * initActivity copies the paths into this activity's own list. Each removal rebuilds the pages
 * from that list. Leaving by back or the toolbar arrow, or removing the last picture, returns the
 * remaining list with RESULT_OK.
 */
package com.meizu.health.main.ui.imagescan;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.main.ui.adapter.BasePagerAdapter;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.widget.gallery.ZoomImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the chosen pictures one by one and lets the user drop some; the pictures kept go back to the caller as
 * the list "select_result".
 */
public class ImageScanSelected extends BaseActivity {
	/**
	 * Extra keys shared by scanImage and initActivity.
	 */
	private static final String EXTRA_PATHS = "scan_paths";
	private static final String EXTRA_INDEX = "default_index";

	/**
	 * The working list: removals change only this copy, and it is what finishWithResult returns.
	 */
	private final ArrayList<String> paths = new ArrayList<String>();
	private ViewPager gallery_viewpager;
	private TextView tv_toolbar_title;
	private ImageView img_toolbar_back;
	private Button btn_toolbar_cfm;

	/**
	 * An out-of-range position is clamped when the pages are first shown.
	 */
	public static void scanImage(Activity activity, ArrayList<String> paths, int position, int requestCode) {
		Intent intent = new Intent(activity, ImageScanSelected.class);
		intent.putStringArrayListExtra(EXTRA_PATHS, paths);
		intent.putExtra(EXTRA_INDEX, position);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_scansingle;
	}

	@Override
	public void onCreateCustomToolBar(Toolbar toolbar) {
		toolbar.setContentInsetsRelative(0, 0);
		View bar = getLayoutInflater().inflate(R.layout.layout_toolbar_picture, toolbar);
		img_toolbar_back = (ImageView) bar.findViewById(R.id.img_toolbar_back);
		// The confirm button of this toolbar is reused as the remove action.
		btn_toolbar_cfm = (Button) bar.findViewById(R.id.btn_toolbar_cfm);
		tv_toolbar_title = (TextView) bar.findViewById(R.id.tv_toolbar_title);
		btn_toolbar_cfm.setText("删除");
		img_toolbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		btn_toolbar_cfm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCurrent();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public void initActivity() {
		ArrayList<String> given = getIntent().getStringArrayListExtra(EXTRA_PATHS);
		if (given != null) {
			// A missing extra leaves the list empty.
			paths.addAll(given);
		}
		// The layout's mark checkbox has no use here.
		getView(R.id.cbox_mark).setVisibility(View.GONE);
		gallery_viewpager = (ViewPager) getView(R.id.gallery_viewpager);
		gallery_viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the "n/total" title in step with swipes.
				showTitle(position);
			}
		});
		showPages(getIntent().getIntExtra(EXTRA_INDEX, 0));
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	/**
	 * Rebuilds every page view and a fresh adapter from the current list, so it also refreshes the
	 * pages after a removal.
	 */
	private void showPages(int index) {
		List<View> views = new ArrayList<View>();
		for (String path : paths) {
			ZoomImageView imageView = new ZoomImageView(this);
			imageView.setImageurl(path);
			imageView.setAdjustViewBounds(true);
			views.add(imageView);
		}
		gallery_viewpager.setAdapter(new BasePagerAdapter(views) {
			@Override
			public void displayItem(View childView, int position) {
				ZoomImageView imageView = (ZoomImageView) childView;
				// The picture is loaded from the path kept on the page view, only when the adapter
				// displays that page.
				ImageLocalLoader.getInstance().loadImage(imageView.getImageurl(), imageView);
			}
		});
		// Clamps into the list's range; with 3 paths an index of 5 gives 2, and with no paths the
		// result is 0.
		int current = Math.max(0, Math.min(index, paths.size() - 1));
		gallery_viewpager.setCurrentItem(current);
		showTitle(current);
	}

	private void showTitle(int position) {
		// Position 0 of 3 pictures shows "1/3".
		tv_toolbar_title.setText((position + 1) + "/" + paths.size());
	}

	private void removeCurrent() {
		if (paths.isEmpty()) {
			return;
		}
		int current = gallery_viewpager.getCurrentItem();
		// With 3 pictures and page 2 shown, two remain and showPages(2) is clamped to page 1, the
		// new last picture.
		paths.remove(current);
		if (paths.isEmpty()) {
			// Removing the last picture closes the screen at once.
			finishWithResult();
		} else {
			showPages(current);
		}
	}

	private void finishWithResult() {
		Intent data = new Intent();
		// The back button and the toolbar arrow both come here, so leaving always reports the kept
		// pictures as OK.
		data.putStringArrayListExtra("select_result", paths);
		setResult(RESULT_OK, data);
		finish();
	}
}
