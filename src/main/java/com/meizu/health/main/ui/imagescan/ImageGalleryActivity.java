/*
 * A full-screen pager that shows the image URLs from the intent extra "url_gallery". It opens at
 * "index_default" and keeps a position label such as "2/5" in step with the page. Each URL becomes
 * a ZoomImageView page. When the base adapter calls displayItem, the image is loaded through the
 * shared Universal Image Loader, which initData sets up before the pager is built. A single tap
 * closes the screen. A long press opens a menu whose first entry downloads the image and saves it
 * to the gallery.
 */
package com.meizu.health.main.ui.imagescan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.adapter.BasePagerAdapter;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.utils.HFileUtil;
import com.meizu.health.main.utils.HMediaUtils;
import com.meizu.health.main.utils.UIApi;
import com.meizu.health.utils.StatusBarUtils;
import com.meizu.health.widget.alert.HMenuDialog;
import com.meizu.health.widget.alert.HToast;
import com.meizu.health.widget.gallery.ZoomImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseActivity {

	private static final String TAG = ImageGalleryActivity.class
			.getSimpleName();

	private int default_index;
	private List<String> imgUrls = new ArrayList<String>();
	private ImageLoader imgLoader;
	private TextView gallery_index;
	private ViewPager gallery_viewpager;
	private ImageAdapter imageAdapter;

	@Override
	public void beforeOnCreate() {
		StatusBarUtils.setFullScreen(this);
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_gallery;
	}

	@Override
	public boolean invokeToolbar() {
		return false;
	}

	@Override
	public void initActivity() {
		initIntent();
		// 初始化控件
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_base, menu);
		// Returning false means the inflated menu is not displayed, so this screen shows no
		// options menu.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void initIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("url_gallery")) {
				imgUrls.addAll(intent
						.getStringArrayListExtra("url_gallery"));
			}
			// Without the extra, default_index stays at -1. initViewPager then hides the label and
			// opens at page 0.
			default_index = intent.getIntExtra(
					"index_default", -1);
		}
	}

	private void initData() {
		imgLoader = ImageLoader.getInstance();
		if (!imgLoader.isInited()) {
			imgLoader.init(ImageLoaderConfiguration
					.createDefault(getContext()));
		}
		initViewPager();
	}

	private void initViewPager() {
		gallery_viewpager = (ViewPager) getView(R.id.gallery_viewpager);
		gallery_index = getTextView(R.id.gallery_index);
		gallery_viewpager.setOnPageChangeListener(new PagerChangeListener());
		int len = imgUrls == null ? 0 : imgUrls.size();
		// For example, default_index 1 with 5 URLs shows "2/5". At -1 the text would read "0/5",
		// but the next line hides it.
		gallery_index.setText((default_index + 1) + "/" + len);
		UIApi.setWidgetVisible(default_index >= 0, gallery_index);
		List<View> datas = new ArrayList<View>();
		for (String url : imgUrls) {
			datas.add(getZoomImageView(url));
		}
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(datas);
		}
		gallery_viewpager.setAdapter(imageAdapter);
		gallery_viewpager.setAdapter(imageAdapter);
		gallery_viewpager.setCurrentItem(default_index >= 0 ? default_index : 0);
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Routes a long press on an image to the save menu and a single click to closing the activity.
	 */
	private ZoomImageView.OnImageZoomListener imageZoomListener = new ZoomImageView.OnImageZoomListener() {

		@Override
		public void onLongPress(String url) {
			HLog.d("onLongPress:"+url);
			saveBitmap(url);
		}

		@Override
		public void onSingleClick(String url) {
			HLog.d("onShortClick:");
			finish();
		}
	};
	
	/**
	 * Only logs, and returns true to mark the long click as handled.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			HLog.d("onLongClick:");
			return true;
		}
	};

	/**
	 * The URL is stored on the view and set as its tag, so displayItem can later read which image
	 * to load for this page.
	 */
	private View getZoomImageView(String path) {
		ZoomImageView imageView = new ZoomImageView(this);
		imageView.setImageurl(path);
		imageView.setImageZoomListener(imageZoomListener);
		imageView.setOnLongClickListener(longClickListener);
		scaleImageview(imageView);
		imageView.setTag(path);
		return imageView;
	}

	/**
	 * Sets the view's width to the screen width and scales its current height by the same factor;
	 * a scale of exactly 0 falls back to 1. For example, a 540 by 300 view on a 1080-wide screen
	 * gets a scale of 2 and a height of 600.
	 */
	private void scaleImageview(ImageView photoView) {
		float height = photoView.getHeight();
		float width = photoView.getWidth();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		float screenWidth = display.getWidth();
		double scale = screenWidth / width;
		if (scale == 0) {
			scale = 1;
		}
		int displayHeight = (int) (height * scale);
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) screenWidth, displayHeight);
		photoView.setLayoutParams(layoutParams);
		photoView.setAdjustViewBounds(true);
	}

	public class ImageAdapter extends BasePagerAdapter {

		public ImageAdapter(List<View> datas) {
			super(datas);
		}

		@Override
		public void displayItem(View childView, int position) {
			// Pages that are not ZoomImageView instances are left untouched.
			if (childView != null && childView instanceof ZoomImageView) {
				ZoomImageView imageView = (ZoomImageView) childView;
				String url = imageView.getImageurl();
				imgLoader.displayImage(url, imageView);
			}
		}

	}

	private class PagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Shows the 1-based page over the URL count. For example, position 0 of 3 shows "1/3".
		 */
		@Override
		public void onPageSelected(int position) {
			HLog.d(TAG,"onPageSelected");
			int len = imgUrls == null ? 0 : imgUrls.size();
			gallery_index.setText((position + 1) + "/" + len);
			UIApi.setWidgetVisible(position >= 0, gallery_index);
		}
	}
	
	private void saveBitmap(final String url){
		String[] strs = {"保存图片","取消"};
		HMenuDialog.MenuListItemClickListener memuListener = new HMenuDialog.MenuListItemClickListener() {
			
			@Override
			public void onDialogItemClick(int position) {
				HLog.d(TAG,"position:"+position);
				// Only the first menu entry acts; the second entry and any other position do
				// nothing.
				switch (position) {
				case 0:
					// The bitmap is fetched again through the image loader and saved only when
					// loading completes. Failure or cancellation gives the user no message.
					imgLoader.loadImage(url, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// The file name comes from the URL, and the toast reports the path
							// that saveBitmap2Gallery returns.
							String name = HFileUtil.getFileNameFromPath(url);
							String path =HMediaUtils.saveBitmap2Gallery(getContext(), loadedImage, name);
							HToast.show(getContext(), "保存图片到"+path);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
					HLog.d(TAG,"saveBitmap--url:"+url);
					break;

				default:
					break;
				}
			}
			
			@Override
			public void onBack() {
				
			}
		};
		HMenuDialog.createMenuDialog(this, "", "", strs, memuListener,true,true);
	}
	
}
