/*
 * Shows the image paths passed in the launching intent as swipeable, zoomable pages and lets the
 * user mark up to max_count of them with a numbered checkbox. On confirm it returns the marked
 * paths to the caller. initActivity reads the intent extras into scanpaths, selectpaths,
 * default_index and max_count, then builds one ZoomImageView per path. PagerChangeListener keeps
 * curScanPath, the checkbox and the "n/total" title in step with the visible page. The checkbox
 * listener then edits selectpaths for that curScanPath.
 */
package com.meizu.health.main.ui.imagescan;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.adapter.BasePagerAdapter;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.utils.HMainUtils;
import com.meizu.health.widget.alert.HToast;
import com.meizu.health.widget.gallery.ZoomImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览并选择图片的Activity
 */
public class ImageScanSingle extends BaseActivity {
	/** 需要扫描的路径列表 */
	private List<String> scanpaths = new ArrayList<>();
	/** 已经选中的路径列表 */
	private ArrayList<String> selectpaths = new ArrayList<>();
	/** 默认的索引位置 */
	private int default_index;
	/** 最大可以选择的数量 */
	private int max_count;
	private ViewPager gallery_viewpager;
	private CheckBox cbox_mark;
	private ImageAdapter imageAdapter;
	/** 当前选中的路径名称,选中后的路径更新,只有选中后才存入selectpaths集合 */
	private String curScanPath;

	private static final String TAG = ImageScanSingle.class.getSimpleName();
	private TextView tv_toolbar_title;
	private ImageView img_toolbar_back;
	private Button btn_toolbar_cfm;

	@Override
	public int getContentViewId() {
		return R.layout.activity_scansingle;
	}

	@Override
	public void beforeOnCreate() {

	}

	/**
	 * 在Toolbar中加载自定义布局
	 */
	@Override
	public void onCreateCustomToolBar(Toolbar toolbar) {
		// Zero insets let the inflated custom layout span the full toolbar width.
		toolbar.setContentInsetsRelative(0, 0);
		toolbar.showOverflowMenu();
		// Inflating with the toolbar as root attaches the layout and returns the toolbar itself,
		// so the lookups below search inside it.
		View mainbar = getLayoutInflater().inflate(
				R.layout.layout_toolbar_picture, toolbar);
		img_toolbar_back = (ImageView) mainbar
				.findViewById(R.id.img_toolbar_back);
		btn_toolbar_cfm = (Button) mainbar.findViewById(R.id.btn_toolbar_cfm);
		btn_toolbar_cfm.setText("完成");
		tv_toolbar_title = (TextView) mainbar
				.findViewById(R.id.tv_toolbar_title);
		tv_toolbar_title.setCompoundDrawables(null, null, null, null);
		img_toolbar_back.setOnClickListener(clickListener);
		btn_toolbar_cfm.setOnClickListener(clickListener);
		tv_toolbar_title.setOnClickListener(clickListener);
	}

	/**
	 * The back, confirm and title views share this listener and are told apart by identity; a
	 * title click does nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == tv_toolbar_title) {

			} else if (v == img_toolbar_back) {
				finish();
			} else if (v == btn_toolbar_cfm) {
				// The result is sent only when HMainUtils.isFastClick() returns false; the caller
				// gets the paths under the same "select_paths" key it passed in, with result code
				// 1011.
				if (!HMainUtils.isFastClick()) {
					Intent intent = new Intent();
					intent.putStringArrayListExtra("select_paths", selectpaths);
					setResult(1011, intent);
					finish();
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void initActivity() {
		// initIntent must run first because the pages and the start page are built from scanpaths
		// and default_index.
		initIntent();
		initViewPager();
	}

	/**
	 * 初始化intent内容
	 */
	private void initIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("scan_paths")) {
				// Extras are appended to the lists created by the field initialisers, so a missing
				// extra leaves a list empty rather than null.
				scanpaths.addAll(intent.getStringArrayListExtra("scan_paths"));
			}
			if (intent.hasExtra("select_paths")) {
				selectpaths.addAll(intent.getStringArrayListExtra(
						"select_paths"));
			}
			default_index = intent.getIntExtra("default_index", 0);
			// Without this extra max_count is 0.
			max_count = intent.getIntExtra("max_count", 0);
		}
		// 显示选择条目信息
		int allLen = scanpaths.size();
		// The title view only exists once onCreateCustomToolBar has run; with default_index 2 and
		// 5 paths it reads "3/5".
		if (tv_toolbar_title != null) {
			tv_toolbar_title.setText((default_index + 1) + "/" + allLen);
		}
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViewPager() {
		gallery_viewpager = (ViewPager) getView(R.id.gallery_viewpager);
		cbox_mark = (CheckBox) getView(R.id.cbox_mark);
		gallery_viewpager.setOnPageChangeListener(new PagerChangeListener());
		gallery_viewpager.setOffscreenPageLimit(1);
		// All page views are built up front, one per path and in the same order, so a page
		// position indexes scanpaths directly.
		List<View> datas = new ArrayList<>();
		for (String url : this.scanpaths) {
			datas.add(getZoomImageView(url));
		}
		// The adapter is created only once and then reused with its original view list.
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(datas);
		}
		gallery_viewpager.setAdapter(imageAdapter);
		imageAdapter.notifyDataSetChanged();
		// ViewPager starts on item 0 and reports a selection only when the item changes. Jumping
		// to item 1 first means the listener runs for the final page in every multi-page case. For
		// example, with 3 pages and default_index 0 it fires for 1, then 0. A single page never
		// changes, so it is selected by hand; an empty list skips both.
		if (datas.size() > 1) {
			gallery_viewpager.setCurrentItem(1);
		} else if (datas.size() == 1) {
			new PagerChangeListener().onPageSelected(0);
		}
		// A negative default_index is clamped to the first page.
		gallery_viewpager.setCurrentItem(default_index < 0 ? 0 : default_index);
		// 状态设置
		cbox_mark.setTextColor(Color.WHITE);
		cbox_mark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				// Removing the current path first keeps it from appearing twice and makes
				// unchecking drop it.
				if (selectpaths.contains(curScanPath)) {
					selectpaths.remove(curScanPath);
				}
				// 选中时处理
				boolean cbStatus = cb.isChecked();
				if (cbStatus) {
					// 超过最大数量
					if (selectpaths.size() == max_count) {
						HToast.show(getContext(), "已经到达最高选择数量");
						cb.setChecked(false);
					} else {
						// The path is appended, so its badge is its 1-based order: with two
						// already chosen it shows "3".
						selectpaths.add(curScanPath);
						int index = selectpaths.indexOf(curScanPath);
						cb.setText((index + 1) + "");
					}
				} else {
					// Later paths move up one place in selectpaths, and the new numbers appear
					// when their pages are next selected.
					cb.setText("");
				}
			}
		});
	}

	/**
	 * 获取ImageView
	 */
	private View getZoomImageView(String path) {
		// The path is stored both as image URL and as tag; displayItem reads the URL back to load
		// the picture.
		ZoomImageView imageView = new ZoomImageView(this);
		imageView.setImageurl(path);
		imageView.setImageZoomListener(imageZoomListener);
		imageView.setOnLongClickListener(longClickListener);
		imageView.setAdjustViewBounds(true);
		imageView.setTag(path);
		return imageView;
	}

	private ZoomImageView.OnImageZoomListener imageZoomListener = new ZoomImageView.OnImageZoomListener() {
		@Override
		public void onLongPress(String url) {
			HLog.d("onLongPress:" + url);
		}

		@Override
		public void onSingleClick(String url) {
			HLog.d("onShortClick:");
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			HLog.d("onLongClick:");
			// Returning true consumes the long click.
			return true;
		}
	};

	/**
	 * displayItem passes each ZoomImageView's stored URL to ImageLocalLoader; children of any
	 * other type are ignored.
	 */
	public class ImageAdapter extends BasePagerAdapter {
		public ImageAdapter(List<View> datas) {
			super(datas);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void displayItem(View childView, int position) {
			if (childView != null && childView instanceof ZoomImageView) {
				ZoomImageView imageView = (ZoomImageView) childView;
				String url = imageView.getImageurl();
				ImageLocalLoader.getInstance().loadImage(url, imageView);
			}
		}
	}

	private class PagerChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			HLog.d(TAG, "onPageSelected");
			// 更新当前路径、选中状态和标题
			curScanPath = scanpaths.get(position);
			boolean isContain = selectpaths.contains(curScanPath);
			cbox_mark.setChecked(isContain);
			// The badge is the path's 1-based position in selectpaths, and blank when the path is
			// unselected.
			int index = selectpaths.indexOf(curScanPath);
			String markText = "";
			if (index > -1) {
				markText = (index + 1) + "";
			}
			cbox_mark.setText(markText);
			int allLen = scanpaths.size();
			tv_toolbar_title.setText((position + 1) + "/" + allLen);
		}
	}
}
