/*
 * Builds the post editor. initActivity reads the topic id and title from the intent, sets up the
 * picture grid, place picker and post button, then loads the tags. Checked tags go into
 * chosenTags; pictures chosen in ImageScanActivity replace photos, and refreshGrid rebuilds the
 * grid from photos each time. post sends the text, tags, place, model and topic id together with
 * the pictures through HImageUpload; on success it sends event messages and closes, and on error
 * it allows another try.
 */
package com.meizu.health.main.ui.blog;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meizu.health.R;
import com.meizu.health.config.AppConfig;
import com.meizu.health.eventbus.HAbsEvent;
import com.meizu.health.log.HLog;
import com.meizu.health.main.map.HLocation;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.ui.imageload.HImageUpload;
import com.meizu.health.main.ui.imagescan.ImageLocalLoader;
import com.meizu.health.main.ui.imagescan.ImageScanActivity;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.widget.alert.HToast;
import com.meizu.health.widget.list.HGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a post: tags from the server, text, up to nine pictures and a place; the pictures are uploaded and the
 * post created on the server, then the pages waiting for it are told (events 1002/1003 and 1004).
 */
public class BlogMainActivity extends BaseActivity {
	private static final String TAG = BlogMainActivity.class.getSimpleName();
	/**
	 * Picture limit: it is passed to ImageScanActivity as the maximum and decides whether the grid
	 * still shows the add cell.
	 */
	private static final int COUNT_LIMIT = 9;
	private static final int CODE_REQUEST_POI = 4;
	/**
	 * Marker put in the grid list in place of a path, so that cell draws the add button; convert
	 * recognises it with equals.
	 */
	private static final String PATH_BG_ADD = "path_bg_add";

	/**
	 * 0 when the intent has no topic id; post then sends the center event instead of the topic
	 * event.
	 */
	private int topicId;
	private EditText edit_blog;
	private TextView tv_blog_place;
	private LinearLayout layout_blog_tags;
	private GridAdapter gridAdapter;
	private final List<String> photos = new ArrayList<String>();
	private final List<BlogEntity.BlogTab> tags = new ArrayList<BlogEntity.BlogTab>();
	private final List<Integer> chosenTags = new ArrayList<Integer>();
	private HLocation place;
	/**
	 * Set while an upload is running, so another tap sends nothing; it is cleared only on error,
	 * because success finishes the screen.
	 */
	private boolean posting;

	@Override
	public int getContentViewId() {
		return R.layout.activity_blog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu, so the custom bar's confirm button is the only
		// way to post.
		return false;
	}

	@Override
	public void initActivity() {
		Intent intent = getIntent();
		topicId = intent.getIntExtra(AppConfig.IntentKey.ID_TOPICID, 0);
		String title = intent.getStringExtra(AppConfig.IntentKey.TITLE_WEB);
		setTitle(TextUtils.isEmpty(title) ? "\u53d1\u5e16" : title);
		edit_blog = getEditText(R.id.edit_blog);
		tv_blog_place = getTextView(R.id.tv_blog_place);
		layout_blog_tags = (LinearLayout) getView(R.id.layout_blog_tags);
		HGridView grid = (HGridView) getGridView(R.id.grid_blog);
		gridAdapter = new GridAdapter(this, new ArrayList<String>(), R.layout.layout_listitem_blog);
		grid.setAdapter(gridAdapter);
		refreshGrid();
		tv_blog_place.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(BlogMainActivity.this, BlogSearchPoiActivity.class), CODE_REQUEST_POI);
			}
		});
		// confirmBtn comes from the base toolbar; if no bar set it, the screen has no post button.
		if (confirmBtn != null) {
			confirmBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText("\u53d1\u5e03");
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					post();
				}
			});
		}
		requestTags();
	}

	private void requestTags() {
		new HNetBuilder().setUrl(AppConfig.BLOG_TAB).setRequestType(HNetBuilder.GET)
				.execute(this, true, new HNetManager.ResultCallback<String>() {
					@Override
					public void onError(int errcode, String message) {
						HLog.d(TAG, "tags:" + errcode + "," + message);
					}

					@Override
					public void onResponse(String response) {
						// Gson parses the response body into a list of tags; the view work is then
						// posted to the main thread.
						final List<BlogEntity.BlogTab> list = new Gson().fromJson(response,
								new TypeToken<List<BlogEntity.BlogTab>>() {}.getType());
						runOnUi(new Runnable() {
							@Override
							public void run() {
								showTags(list);
							}
						});
					}
				});
	}

	private void showTags(List<BlogEntity.BlogTab> list) {
		// Clearing first keeps a repeated load from doubling the tags and boxes; chosenTags is
		// left as it is.
		tags.clear();
		layout_blog_tags.removeAllViews();
		if (list == null) {
			return;
		}
		tags.addAll(list);
		for (final BlogEntity.BlogTab tab : tags) {
			CheckBox box = new CheckBox(this);
			box.setText(tab.getTag_name());
			box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						chosenTags.add(tab.getTag_id());
					} else {
						// Integer.valueOf makes remove drop the matching id rather than the
						// element at that index.
						chosenTags.remove(Integer.valueOf(tab.getTag_id()));
					}
				}
			});
			layout_blog_tags.addView(box);
		}
	}

	private void post() {
		final String text = edit_blog.getText().toString().trim();
		if (posting) {
			return;
		}
		// The text was trimmed, so only spaces with no picture counts as empty and shows a toast.
		if (TextUtils.isEmpty(text) && photos.isEmpty()) {
			HToast.show(getContext(), "\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
			return;
		}
		posting = true;
		StringBuilder tagIds = new StringBuilder();
		for (Integer id : chosenTags) {
			// Joins the ids with commas and no leading comma: [3, 7] gives "3,7", and no tags
			// gives "".
			tagIds.append(tagIds.length() > 0 ? "," : "").append(id);
		}
		BlogEntity blog = new BlogEntity().setDescription(text).setTag_ids(tagIds.toString())
				.setAddress(place == null ? "" : place.getName()).setModel(Build.MODEL);
		Map<String, String> params = new HashMap<String, String>();
		params.put("description", blog.getDescription());
		params.put("tag_ids", blog.getTag_ids());
		params.put("address", blog.getAddress());
		params.put("model", blog.getModel());
		params.put("topic_id", String.valueOf(topicId));
		// The count is taken before the upload starts, so the event reports the number of pictures
		// sent.
		final int photoSize = photos.size();
		// HImageUpload gets a copy of photos, so grid edits during the upload don't change what is
		// sent.
		new HImageUpload(new ArrayList<String>(photos), params).submit(this, AppConfig.POST_BLOG,
				new HImageUpload.PictureMsgListaner() {
					@Override
					public void onUploadPicture(List<String> uploadPics) {
					}

					@Override
					public void onSuccess() {
						Bundle data = new Bundle();
						data.putInt("topic_id", topicId);
						data.putInt("photosize", photoSize);
						// topicId > 0 selects EVENT_TOPIC_BLOG_DONE, otherwise
						// EVENT_CENTER_BLOG_DONE; EVENT_BLOG_DONE is sent in both cases with the
						// same bundle.
						sendEventMessage(topicId > 0 ? HAbsEvent.EVENT_TOPIC_BLOG_DONE : HAbsEvent.EVENT_CENTER_BLOG_DONE, data);
						sendEventMessage(HAbsEvent.EVENT_BLOG_DONE, data);
						HToast.show(getContext(), "\u53d1\u5e03\u6210\u529f");
						finish();
					}

					@Override
					public void onError(String error) {
						posting = false;
						HToast.show(getContext(), error);
					}
				});
	}

	private void refreshGrid() {
		List<String> cells = new ArrayList<String>(photos);
		// 4 photos give 5 cells, the last one the add cell; 9 photos give 9 cells and no add cell.
		if (photos.size() < COUNT_LIMIT) {
			cells.add(PATH_BG_ADD);
		}
		gridAdapter.updateData(cells);
	}

	private void choosePicture() {
		// The current photos go in as the already chosen list, and the result replaces photos
		// completely; a null result clears them.
		ImageScanActivity.choosePictureFromDevice(this, COUNT_LIMIT, new ArrayList<String>(photos),
				new ImageScanActivity.ChoosePicCallBack() {
					@Override
					public void onResult(List<String> paths) {
						photos.clear();
						if (paths != null) {
							photos.addAll(paths);
						}
						runOnUi(new Runnable() {
							@Override
							public void run() {
								refreshGrid();
							}
						});
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only data carrying an HLocation under "data" changes the place; resultCode is not
		// checked.
		if (requestCode == CODE_REQUEST_POI && data != null) {
			Serializable seria = data.getSerializableExtra("data");
			if (seria instanceof HLocation) {
				place = (HLocation) seria;
				tv_blog_place.setText(place.getName());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class GridAdapter extends BaseAdapter<String> {
		GridAdapter(Context context, List<String> datas, int layoutId) {
			super(context, datas, layoutId);
		}

		@Override
		public void convert(int position, ViewHolder holder, final String path) {
			boolean add = PATH_BG_ADD.equals(path);
			holder.setVisible(R.id.layout_bmp, true);
			holder.setVisible(R.id.img_bmp_add, add);
			holder.setVisible(R.id.img_bmp, !add);
			holder.setVisible(R.id.img_delbmp, !add);
			if (!add) {
				ImageLocalLoader.getInstance().loadImage(path, (ImageView) holder.getView(R.id.img_bmp));
			}
			holder.setOnClickListener(R.id.img_bmp_add, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					choosePicture();
				}
			});
			holder.setOnClickListener(R.id.img_delbmp, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the first entry equal to this path; refreshGrid then brings the add
					// cell back if the count is under the limit.
					photos.remove(path);
					refreshGrid();
				}
			});
		}

		@Override
		public void convert(ViewHolder holder, String path) {
		}
	}
}
