/*
 * Lets the user write feedback text and attach up to six device pictures, shown in a four-column
 * grid, then uploads both through HImageUpload. The selected paths live in bmpPaths, which the
 * picker callback, the preview result, the delete icons and submit all read or replace. After any
 * change to bmpPaths, refreshBlogGrid rebuilds the grid's list and calls updateSubmitStatus. The
 * confirm button is enabled only while there is non-blank text or at least one picture. On a
 * successful upload the screen finishes.
 */
package com.meizu.health.main.ui.more;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.ui.imageload.HImageUpload;
import com.meizu.health.main.ui.imagescan.ImageLocalLoader;
import com.meizu.health.main.ui.imagescan.ImageScanActivity;
import com.meizu.health.main.ui.imagescan.ImageScanSelected;
import com.meizu.health.main.utils.HMainUtils;
import com.meizu.health.main.utils.UIApi;
import com.meizu.health.utils.HDialog;
import com.meizu.health.widget.alert.HToast;
import com.meizu.health.widget.list.HGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedBackActivity extends BaseActivity {
	protected static final String TAG = FeedBackActivity.class
			.getSimpleName();
	/**
	 * Request code for the picture preview started from a grid cell; onActivityResult reads the
	 * preview's result only for this code.
	 */
	public static final int CODE_REQUEST_SCAN = 111;
	/**
	 * Limits the picker's selection, the paths kept from its result, and when the add cell is
	 * shown: at six pictures it disappears.
	 */
	private static final int COUNT_LIMIT = 6;
	/**
	 * Longest feedback text the text watcher keeps; longer input is cut back to this many
	 * characters.
	 */
	private static final int COUNT_TEXT = 200;
	private static final int COUNT_WIDTH = 4;
	/**
	 * Marker path for the "add picture" cell; it is never stored in bmpPaths, only appended to the
	 * grid's own list.
	 */
	private static final String PATH_BG_ADD = "path_bg_add";

	private GridAdapter mGridAdapter;
	private HGridView grid_bmp;
	/**
	 * Selected picture paths without the add marker; replaced by the picker and the preview
	 * result, shrunk by the delete icon.
	 */
	private List<String> bmpPaths = new ArrayList<String>();
	private EditText edit_feedback;
	private boolean hasContent = false;
	
	
	@Override
	public int getContentViewId() {
		return R.layout.activity_feedback;
	}

	@Override
	public void initActivity() {
		HLog.d(TAG," initActivity()");
		setTitle("\u610f\u89c1\u53cd\u9988");
		initViews();
		initData();
	}

	private void initViews(){
		grid_bmp = (HGridView) getGridView(R.id.grid_common);
		edit_feedback = getEditText(R.id.edit_feedback);
		edit_feedback.addTextChangedListener(mTextWatcher);
		if(confirmBtn != null){
			confirmBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText("\u63d0\u4ea4");
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// submit runs only when HMainUtils.isFastClick() returns false.
					if(!HMainUtils.isFastClick()){
						submit();
					}
				}
			});
		}
	}
	/**
	 * The adapter is built at most once, then the grid gets four columns with 4 dp spacing. The
	 * first refresh shows only the add cell, since bmpPaths starts empty.
	 */
	private void initData(){
		if (mGridAdapter == null) {
			mGridAdapter = new GridAdapter(this, bmpPaths,
					R.layout.layout_listitem_blog);
		}
		grid_bmp.setAdapter(mGridAdapter);
		grid_bmp.setNumColumns(COUNT_WIDTH);
		int space_pix = UIApi.dip2px(getContext(), 4);
		grid_bmp.setHorizontalSpacing(space_pix);
		grid_bmp.setVerticalSpacing(space_pix);
		refreshBlogGrid(bmpPaths);
	}

	/**
	 * Builds a new list for the adapter rather than handing it bmpPaths, so the add marker never
	 * enters bmpPaths. For example, two paths give three cells (two pictures plus add); six paths
	 * give six cells and no add cell.
	 */
	private void refreshBlogGrid(final List<String> paths){
		final List<String> curPaths = new ArrayList<String>();
		int pathCount = paths ==null?0:paths.size();
		HLog.d(TAG,"pathLen:"+pathCount);
		if(pathCount > 0){
			curPaths.addAll(paths);
		}
		// below the limit, the "add picture" cell is appended
		if(pathCount <COUNT_LIMIT){
			curPaths.add(PATH_BG_ADD);
		}
		
		// Posted through runOnUi so the grid and the button state are changed on the UI thread for
		// every caller, including the picker callback.
		runOnUi(new Runnable() {
			
			@Override
			public void run() {
				if(mGridAdapter != null){	
					mGridAdapter.updateData(curPaths);
				}
				updateSubmitStatus();
			}
		});
	}
	// 提交
	private void submit() {
		String description = edit_feedback.getText().toString().trim();
		List<String> photo = new ArrayList<String>();
		// The upload gets its own copy, so later changes to bmpPaths do not alter the list being
		// sent.
		photo.addAll(bmpPaths);
		int photoLen = photo.size();
		// Text is trimmed first, so whitespace-only text with no pictures counts as empty and
		// shows a prompt instead of uploading.
		if (TextUtils.isEmpty(description) && photoLen < 1) {
			HDialog.createPromptDialog(this, "\u610f\u89c1\u6216\u5efa\u8bae\u4e0d\u80fd\u4e3a\u7a7a", "", "\u786e\u5b9a", "", null);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("description", description);
		HImageUpload imageUpload = new HImageUpload(photo, params);
		imageUpload.submit(this, "http://api.example/feedback/create", new HImageUpload.PictureMsgListaner() {

			@Override
			public void onUploadPicture(List<String> picStates) {
				
			}

			@Override
			public void onSuccess() {
				HToast.show(getContext(), "\u63d0\u4ea4\u6210\u529f");
				finish();
			}

			// On error the toast shows the message and the screen stays open with its text and
			// pictures intact for another try.
			@Override
			public void onError(String errorMsg) {
				HToast.show(getContext(), errorMsg);
			}
			
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		HLog.d(TAG,"onActivityResult");
		if(requestCode == CODE_REQUEST_SCAN){
			// Keeps and redraws the pictures the preview left, when it carries a select_result list.
			if(data != null && data.hasExtra("select_result")){
				bmpPaths.clear();
				// The preview's list replaces the whole selection, so pictures dropped in the
				// preview are gone from bmpPaths too.
				bmpPaths.addAll(data.getStringArrayListExtra("select_result"));
				refreshBlogGrid(bmpPaths);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class GridAdapter extends BaseAdapter<String> {

		public GridAdapter(Context context, List<String> datas, int layoutId) {
			super(context, datas, layoutId);
		}

		@Override
		public void convert(final int position, ViewHolder holder, final String t) {
			holder.setVisible(R.id.layout_bmp, true);
			holder.setVisible(R.id.img_delbmp, true);
			holder.setVisible(R.id.img_bmp, true);
			holder.setVisible(R.id.img_bmp_add, false);
			if (t.equals(PATH_BG_ADD)) {
				holder.setVisible(R.id.img_bmp_add, true);
				holder.setVisible(R.id.img_bmp, false);
				holder.setVisible(R.id.img_delbmp, false);
			} else {
				if (!TextUtils.isEmpty(t)) {
					ImageView image = (ImageView) holder.getView(R.id.img_bmp);
					ImageLocalLoader.getInstance().loadImage(t,
							image);
				} else {
					// An empty path hides the whole cell.
					holder.setVisible(R.id.layout_bmp, false);
				}
			}
			
			holder.setOnClickListener(R.id.img_delbmp, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Removes the first path equal to this cell's, then rebuilds the grid, which
					// brings the add cell back once the count drops below six.
					bmpPaths.remove(t);
					refreshBlogGrid(bmpPaths);
				}
			});
			holder.setOnClickListener(R.id.img_bmp_add, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Only the add cell reacts here; picture cells hide this icon.
					if(t.equals(PATH_BG_ADD)){
						choosePicture();
					}
				}
			});
			holder.setOnClickListener(R.id.img_bmp, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Collects the real pictures in grid order. Since the add cell is always last,
					// position matches the tapped picture's index in tempList as long as no path
					// is empty.
					ArrayList<String> tempList = new ArrayList<String>();
					for (String path : getData()) {
						if (!TextUtils.isEmpty(path)&&!path.equals(PATH_BG_ADD)) {
							tempList.add(path);
						}
					}
					ImageScanSelected.scanImage(FeedBackActivity.this, tempList, position,CODE_REQUEST_SCAN);
				}
			});
		}

		@Override
		public void convert(ViewHolder holder, String t) {
			
		}
	}
	
	private void choosePicture() {
		// The current paths are passed to the picker as already selected.
		final ArrayList<String> selected = new ArrayList<String>();
		selected.addAll(bmpPaths);
		ImageScanActivity.choosePictureFromDevice(this,COUNT_LIMIT, selected,
			new ImageScanActivity.ChoosePicCallBack() {
				@Override
				public void onResult(final List<String> filepaths) {
					int len = filepaths == null?0:filepaths.size();
					HLog.d("choosePictureFromDevice:"+len);
					// The selection is rebuilt from the picker's result: duplicates are skipped,
					// at most six are kept, and each path is inserted at the front, which reverses
					// the order. For example, [a, b, a, c] becomes [c, b, a].
					bmpPaths.clear();
					for (int i = 0; i<len; i++) {
						if(bmpPaths.size() != COUNT_LIMIT){
							String path = filepaths.get(i);
							if(!bmpPaths.contains(path)){
								bmpPaths.add(0,filepaths.get(i));
							}
						}
					}
					refreshBlogGrid(bmpPaths);
				}
			});
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String content = s.toString();
			hasContent = !TextUtils.isEmpty(content);
			int length = hasContent?content.length():0;
			String text = "";
			HLog.d("hasContent:"+hasContent+"\uff0clen:"+length);
			// Over the limit, the text is cut to 200 characters and the cursor is moved to the
			// end. setText fires this callback again, but the length is then exactly 200, so the
			// truncation does not repeat.
			if(length>COUNT_TEXT){
				text = content.substring(0, COUNT_TEXT);
				edit_feedback.setText(text);
				edit_feedback.setSelection(COUNT_TEXT);
				HToast.show(getContext(), "\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7"+COUNT_TEXT);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Recomputes the button state after each edit, so clearing the text with no pictures
			// disables submit.
			updateSubmitStatus();
		}
	};

	/**
	 * Enables the button in white when either the trimmed text or bmpPaths is non-empty, otherwise
	 * disables it in gray; it does nothing when there is no confirm button.
	 */
	private void updateSubmitStatus() {
		String description = edit_feedback.getText().toString().trim();
		int photoLen = bmpPaths.size();
		boolean hasDes = !TextUtils.isEmpty(description);
		boolean hasPhoto = photoLen>0;
		if(confirmBtn != null){
			boolean submitAble = hasDes||hasPhoto;
			int color = getResources().getColor(R.color.white);
			int color_gray = getResources().getColor(R.color.gray);
			confirmBtn.setTextColor(submitAble?color:color_gray);
			confirmBtn.setEnabled(submitAble);
		}
		
	}
}
