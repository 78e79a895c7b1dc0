/*
 * Picks pictures from the media store. The static entry points store the caller's callback in
 * sCallBack and start the screen with the limit, the earlier choice or the crop flag as extras.
 * initActivity reads these, queries the images and fills the grid. In multi-pick mode a tap opens
 * the ImageScanSingle preview and the check box toggles a picture; in crop mode a tap crops and
 * returns. deliver hands a copy of the paths to the callback once, clears it and finishes; back
 * clears it without calling it.
 */
package com.meizu.health.main.ui.imagescan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.application.HAppCtx;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.ui.imagescan.bean.HImage;
import com.meizu.health.main.utils.HMediaUtils;
import com.meizu.health.widget.alert.HToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures from the device's media store: up to a number of them, or one that is then cropped to a
 * square. The chosen paths go to the caller's callback.
 */
public class ImageScanActivity extends BaseActivity {
	private static final String TAG = ImageScanActivity.class.getSimpleName();
	private static final String EXTRA_MAX = "max_count";
	private static final String EXTRA_SELECTED = "select_paths";
	private static final String EXTRA_CROP = "crop";
	private static final int CODE_PREVIEW = 1010;
	/**
	 * ImageScanSingle must return this result code, with the new selection under "select_paths",
	 * for the selection to change.
	 */
	private static final int RESULT_PREVIEW = 1011;
	/**
	 * Side of the cropped square, in pixels.
	 */
	private static final int CROP_SIZE = 300;

	public interface ChoosePicCallBack {
		void onResult(List<String> paths);
	}

	/**
	 * Static, so it is reachable from the started screen. It holds one caller at a time, and each
	 * launch replaces the previous one.
	 */
	private static ChoosePicCallBack sCallBack;

	private final List<HImage> images = new ArrayList<HImage>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private int maxCount;
	private boolean crop;
	private ScanAdapter adapter;
	private TextView tv_toolbar_title;
	private Button btn_toolbar_cfm;

	public static void choosePictureFromDevice(Activity activity, int max, ChoosePicCallBack callBack) {
		choosePictureFromDevice(activity, max, new ArrayList<String>(), callBack);
	}

	/**
	 * The earlier choice shows as checked and counts toward the limit.
	 */
	public static void choosePictureFromDevice(Activity activity, int max, ArrayList<String> selected,
			ChoosePicCallBack callBack) {
		sCallBack = callBack;
		Intent intent = new Intent(activity, ImageScanActivity.class);
		intent.putExtra(EXTRA_MAX, max);
		intent.putStringArrayListExtra(EXTRA_SELECTED, selected);
		activity.startActivity(intent);
	}

	public static void chooseCropFromDevice(Activity activity, ChoosePicCallBack callBack) {
		sCallBack = callBack;
		Intent intent = new Intent(activity, ImageScanActivity.class);
		// Crop mode is a single pick: max 1, with no confirm button and no check boxes.
		intent.putExtra(EXTRA_MAX, 1);
		intent.putExtra(EXTRA_CROP, true);
		activity.startActivity(intent);
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_scanimage;
	}

	@Override
	public void onCreateCustomToolBar(Toolbar toolbar) {
		toolbar.setContentInsetsRelative(0, 0);
		View bar = getLayoutInflater().inflate(R.layout.layout_toolbar_picture, toolbar);
		ImageView back = (ImageView) bar.findViewById(R.id.img_toolbar_back);
		tv_toolbar_title = (TextView) bar.findViewById(R.id.tv_toolbar_title);
		btn_toolbar_cfm = (Button) bar.findViewById(R.id.btn_toolbar_cfm);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the callback cleared, a cancelled pick calls nothing, and the caller keeps
				// its list.
				sCallBack = null;
				finish();
			}
		});
		btn_toolbar_cfm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deliver(selected);
			}
		});
	}

	@Override
	public void onBackPressed() {
		sCallBack = null;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void initActivity() {
		Intent intent = getIntent();
		// Defaults to 1 when the extra is missing.
		maxCount = intent.getIntExtra(EXTRA_MAX, 1);
		crop = intent.getBooleanExtra(EXTRA_CROP, false);
		ArrayList<String> given = intent.getStringArrayListExtra(EXTRA_SELECTED);
		if (given != null) {
			selected.addAll(given);
		}
		// The list is read once and is not refreshed while the screen is open.
		images.addAll(queryImages(this));
		GridView grid = getGridView(R.id.grid_scan);
		adapter = new ScanAdapter(this, images, R.layout.layout_listitem_scan);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (crop) {
					onCrop(position);
				} else {
					preview(position);
				}
			}
		});
		showCount();
	}

	/** The pictures of the media store, newest first. */
	static List<HImage> queryImages(Context context) {
		List<HImage> result = new ArrayList<HImage>();
		String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED};
		// Sorted by DATE_ADDED descending, so the newest come first; the columns are read below by
		// index 0, 1, 2 in this order.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return result;
		}
		try {
			while (cursor.moveToNext()) {
				result.add(new HImage(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
			}
		} finally {
			cursor.close();
		}
		HLog.d(TAG, "images:" + result.size());
		return result;
	}

	private void onCrop(int position) {
		String cropped = cropSquare(images.get(position).path);
		// A null comes from a failed decode or save; a toast is shown and the screen stays open.
		if (cropped == null) {
			HToast.show(getContext(), "图片无法读取");
			return;
		}
		List<String> one = new ArrayList<String>();
		one.add(cropped);
		deliver(one);
	}

	private void toggle(int position) {
		String path = images.get(position).path;
		if (selected.contains(path)) {
			// A tap on a chosen picture removes it; a new one beyond the limit is refused with a
			// toast, for example at 9 of 9.
			selected.remove(path);
		} else if (selected.size() >= maxCount) {
			HToast.show(getContext(), "已经到达最高选择数量");
		} else {
			selected.add(path);
		}
		// The whole grid is redrawn, because removing a picture shifts the order numbers shown on
		// the other boxes.
		adapter.notifyDataSetChanged();
		showCount();
	}

	/** Previews the pictures from the one tapped; choosing goes on there. */
	private void preview(int index) {
		ArrayList<String> all = new ArrayList<String>();
		for (HImage image : images) {
			all.add(image.path);
		}
		Intent intent = new Intent(this, ImageScanSingle.class);
		intent.putStringArrayListExtra("scan_paths", all);
		// The current selection and the limit go along, so choosing can continue in the preview.
		intent.putStringArrayListExtra("select_paths", selected);
		intent.putExtra("default_index", index);
		intent.putExtra("max_count", maxCount);
		startActivityForResult(intent, CODE_PREVIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_PREVIEW && resultCode == RESULT_PREVIEW && data != null) {
			selected.clear();
			// The returned list replaces the selection entirely.
			selected.addAll(data.getStringArrayListExtra("select_paths"));
			adapter.notifyDataSetChanged();
			showCount();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showCount() {
		// Shows the count against the limit, for example "3/9".
		tv_toolbar_title.setText(selected.size() + "/" + maxCount);
		btn_toolbar_cfm.setVisibility(crop ? View.GONE : View.VISIBLE);
		btn_toolbar_cfm.setText("完成");
	}

	/** The centre square of the picture, scaled to CROP_SIZE and saved as a new file. */
	private String cropSquare(String path) {
		Bitmap source = BitmapFactory.decodeFile(path);
		if (source == null) {
			return null;
		}
		int side = Math.min(source.getWidth(), source.getHeight());
		// 4000x3000 gives side 3000 cut at x=500, y=0, then scaled to 300x300.
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2,
				side, side);
		Bitmap scaled = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
		// The millisecond time in the name keeps each crop in its own file.
		return HMediaUtils.saveBitmap2SDcard(scaled, HAppCtx.getAppImgPath(), "crop_" + System.currentTimeMillis() + ".jpg");
	}

	private void deliver(List<String> paths) {
		// The callback is read and cleared before it runs, so it is called at most once even if
		// deliver is reached again.
		ChoosePicCallBack callBack = sCallBack;
		sCallBack = null;
		if (callBack != null) {
			callBack.onResult(new ArrayList<String>(paths));
		}
		finish();
	}

	private class ScanAdapter extends BaseAdapter<HImage> {
		ScanAdapter(Context context, List<HImage> datas, int layoutId) {
			super(context, datas, layoutId);
		}

		@Override
		public void convert(final int position, ViewHolder holder, HImage image) {
			ImageLocalLoader.getInstance().loadImage(image.path, (ImageView) holder.getView(R.id.img_scan));
			CheckBox mark = (CheckBox) holder.getView(R.id.cbox_scan);
			// The box shows the selection order: index 0 is shown as "1", and an unchosen picture
			// gets no text.
			int index = selected.indexOf(image.path);
			mark.setChecked(index >= 0);
			mark.setText(index >= 0 ? String.valueOf(index + 1) : "");
			mark.setVisibility(crop ? View.GONE : View.VISIBLE);
			mark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(position);
				}
			});
		}

		@Override
		public void convert(ViewHolder holder, HImage image) {
		}
	}
}
