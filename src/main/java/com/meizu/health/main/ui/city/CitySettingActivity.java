/*
 * Lets the user pick a city from a searchable, letter-indexed list, or take the city found by
 * location, and returns the choice through a static callback that is set before launch.
 * createCityLocation stores the callback and starts the activity. initActivity finds the views
 * first, then initData binds the adapter, starts a location request and loads the full city list
 * asynchronously. Every change to the shown list goes through updateList, which rebuilds the side
 * index letters from the list's sort keys and swaps the adapter's data. Tapping a row or the
 * located-city label goes through setCityResult, which reports the city and finishes.
 */
package com.meizu.health.main.ui.city;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.map.HLocation;
import com.meizu.health.main.map.MapManager;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.utils.SoftKeyboardHelper;
import com.meizu.health.main.utils.UIApi;
import com.meizu.health.widget.alert.HPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class CitySettingActivity extends BaseActivity {

	private ListView common_list;
	private EditText edit_search;
	private TextView tv_location;
	private ProgressBar pb_location;
	private ImageView img_pb_cover;
	private IndexCharList list_indexchar;
	private TextView tv_indexchar;

	/**
	 * Full city list from getAllCity, handed to the adapter at creation; filtList and the index
	 * touch listener search this list, while the adapter may be showing a filtered copy.
	 */
	private List<CityBean> cityList = new ArrayList<CityBean>();
	private static CityBean defaultcity;
	private CityListAdapter cityAdapter;
	/**
	 * Static so the launching code can set it before any instance exists; createCityLocation sets
	 * it and setCityResult invokes it.
	 */
	private static CityLocationCallBack locationCallBack;

	public interface CityLocationCallBack {
		/**
		 * Receives the chosen city's id and name just before the activity finishes.
		 */
		void onResult(String cityid, String cityname);
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_citylocation;
	}

	@Override
	public void initActivity() {
		// ADJUST_PAN pans the window to keep the focused search field visible when the keyboard
		// opens, instead of resizing the layout.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setTitle("选择城市");
		// initViews must run first, because initData uses the list, label and index views that it
		// looks up.
		initViews();
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Stops a location request that may still be running if the activity closes before
		// getCurCity's callback arrives.
		MapManager.get().stopLocation();
		super.onDestroy();
	}

	private void initViews() {
		common_list = (ListView) getView(R.id.common_list);

		edit_search = getEditText(R.id.edit_search);
		tv_location = getTextView(R.id.tv_location);
		pb_location = (ProgressBar) getView(R.id.pb_location);
		img_pb_cover = getImage(R.id.img_pb_cover);

		// Every edit to the search text refilters the list.
		edit_search.addTextChangedListener(mTextWatcher);
		tv_indexchar = getTextView(R.id.tv_indexchar);
		list_indexchar = (IndexCharList) getView(R.id.list_indexchar);
	}

	private void initData() {
		// The adapter is built only once, so a repeated initData reuses it.
		if (null == cityAdapter) {
			cityAdapter = new CityListAdapter(getContext(), cityList,
					R.layout.layout_listitem_city);
		}
		common_list.setAdapter(cityAdapter);
		common_list.setOnScrollListener(scrollListener);
		// cityList is still empty here, so this shows an empty list until getAllCity delivers
		// data.
		updateList(cityList);

		getCurCity();

		getAllCity();

		list_indexchar
				.setOnTouchingLetterChangedListener(new LetterListViewListener());

		tv_location.setOnClickListener(clickListener);
		img_pb_cover.setOnClickListener(clickListener);
	}

	/**
	 * A tap on the located-city label selects the city whose name equals the label exactly; a tap
	 * on the cover image, shown after a failed location, retries location.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == tv_location) {
				String city_name = tv_location.getText().toString().trim();
				for (CityBean city : cityList) {
					// Null entries and null names become "" so equals cannot throw; an empty label
					// never matches because of the isEmpty check. If no city matches, the tap does
					// nothing.
					String tempCityName = city == null ? "" : city
							.getCity_name();
					if (TextUtils.isEmpty(tempCityName))
						tempCityName = "";
					if (!TextUtils.isEmpty(city_name)
							&& tempCityName.equals(city_name)) {
						setCityResult(city);
						return;
					}
				}
			} else if (v == img_pb_cover) {
				getCurCity();
			}
		}
	};

	/**
	 * Shows the spinner and a status text, then requests location. The callback stops location
	 * after the first result and updates the label through runOnUi, passing 300 as a second
	 * argument.
	 */
	private void getCurCity() {
		UIApi.setWidgetVisible(false, img_pb_cover);
		UIApi.setWidgetVisible(true, pb_location);
		tv_location.setText("正在定位中...");

		MapManager.get().startLocation(this,new MapManager.LocCallBack() {
			@Override
			public void onResult(final List<HLocation> poilist) {
				MapManager.get().stopLocation();
				runOnUi(new Runnable() {
					@Override
					public void run() {
						// Only the first entry counts. A null or empty list, or a first entry
						// without a city name, is treated as failure: the label shows the failure
						// text and the cover image appears so the user can tap to retry.
						int len = (poilist == null) ? 0 : poilist.size();
						HLocation hLocation= (len > 0) ? poilist.get(0) : null;
						boolean hasLocation = (hLocation != null)
								&& !TextUtils.isEmpty(hLocation.getCityname());
						tv_location.setText((hasLocation ? hLocation
								.getCityname() : "定位城市失败"));
						UIApi.setWidgetVisible((hasLocation ? false : true),
								img_pb_cover);
						UIApi.setWidgetVisible(false, pb_location);
					}
				}, 300);
			}
		}); 
	}

	/**
	 * Loads city data through CityManager. On success a non-null result replaces cityList's
	 * contents, while a null result leaves the old contents. On failure cityList is emptied. Both
	 * paths refresh through updateList on the UI thread.
	 */
	private void getAllCity() {
		CityManager.getCityData(getContext(), new CityManager.CityListener() {
			@Override
			public void onComplete(final List<CityBean> citys) {
				runOnUi(new Runnable() {
					@Override
					public void run() {
						if (null != citys) {
							// Contents are replaced in place, so the field keeps referring to the
							// same list object.
							cityList.clear();
							cityList.addAll(citys);
						}

						updateList(cityList);
					}
				});
			}

			@Override
			public void onFailed(int errcode, String error) {
				runOnUi(new Runnable() {
					@Override
					public void run() {
						cityList.clear();
						updateList(cityList);
					}
				});
			}
		});
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Input is trimmed, so text made only of spaces restores the full list.
			filtList(s.toString().trim());
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * With a non-empty key, keeps cities whose name or pinyin contains the key as a case-sensitive
	 * substring. For example, a key of "州" keeps every city with that character in its name. It
	 * also hides the index bar and clears the floating letter, since the bar's letters describe
	 * the full list. An empty key shows the bar and the full list again.
	 */
	private void filtList(String key) {
		if (!TextUtils.isEmpty(key)) {
			List<CityBean> citys = new ArrayList<CityBean>();
			for (CityBean city : cityList) {
				if (city.getCity_name().contains(key)
						|| city.getPinyin().contains(key)) {
					citys.add(city);
				}
			}
			tv_indexchar.setText("");
			UIApi.setWidgetVisible(false, list_indexchar);
			updateList(citys);
		} else {
			UIApi.setWidgetVisible(true, list_indexchar);
			updateList(cityList);
		}
	}

	/**
	 * Collects distinct non-empty sort keys in order of first appearance; for example, keys A, A,
	 * B, A give the index A, B. An empty list yields an empty array, which setIndexChars ignores,
	 * so the previous letters stay. postInvalidate and runOnUi carry the redraw and the data swap
	 * to the UI thread.
	 */
	private void updateList(final List<CityBean> list) {
		List<String> sortkeys = new ArrayList<String>();
		for (CityBean city : list) {
			String key = city.getSortKey();
			if (!TextUtils.isEmpty(key) && !sortkeys.contains(key)) {
				sortkeys.add(key);
			}
		}
		int sortLen = sortkeys.size();
		String[] indexchars = sortkeys.toArray(new String[sortLen]);
		list_indexchar.setIndexChars(indexchars);
		list_indexchar.postInvalidate();

		runOnUi(new Runnable() {
			@Override
			public void run() {
				cityAdapter.updateData(list);
			}
		});
	}

	private void setCityResult(final CityBean city) {
		SoftKeyboardHelper.hideSoftInput(this);
		// The callback fires only for a non-null city, but the activity finishes in every case.
		if (null != locationCallBack && null != city) {
			locationCallBack.onResult(city.getCity_id(), city.getCity_name());
		}
		finish();
	}

	/**
	 * Rows show the sort key as a section header only on the first row of each group of equal
	 * keys.
	 */
	private class CityListAdapter extends BaseAdapter<CityBean> {
		public CityListAdapter(Context context, List<CityBean> datas,
				int layoutId) {
			super(context, datas, layoutId);
		}

		@Override
		public void convert(ViewHolder holder, CityBean t) {
		}

		@Override
		public void convert(int position, ViewHolder holder, final CityBean t) {
			holder.setText(R.id.tv_city_sortkey, t.getSortKey());
			holder.setText(R.id.tv_city_name, t.getCity_name());

			// The header is hidden when the previous row has the same non-empty key. For example,
			// rows with keys A, A, B show headers on rows 0 and 2. Row 0 has no previous row, so
			// preSortKey stays "" and its header shows.
			int preIndex = position - 1;
			String preSortKey = "";
			if (-1 < preIndex && preIndex < getCount()) {
				CityBean preCity = (CityBean) getItem(position - 1);
				preSortKey = preCity.getSortKey();
				preCity.getCity_name();
			}
			if (!TextUtils.isEmpty(preSortKey)
					&& preSortKey.equals(t.getSortKey())) {
				holder.setVisible(R.id.tv_city_sortkey, false);
			} else {
				holder.setVisible(R.id.tv_city_sortkey, true);
			}

			// Only the name view is clickable.
			holder.setOnClickListener(R.id.tv_city_name, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCityResult(t);
				}
			});
		}
	}

	/**
	 * Scrolls the list to the first city whose sort key equals the touched letter, then shows a
	 * bubble with that letter at the touch point. It searches cityList rather than the adapter's
	 * data; while a filter is active the index bar is hidden.
	 */
	public class LetterListViewListener implements
			IndexCharList.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(float eventx, float eventy, final String s) {
			// A letter with no match, or an empty list, leaves 0, which is the top. A touched "#"
			// sets the target to the list size unless the first city's key is itself "#".
			int num = 0;
			int l = cityList.size();
			for (int i = 0; i < l; i++) {
				String sortkey = cityList.get(i).getSortKey();
				if (!TextUtils.isEmpty(s) && sortkey.equals(s)) {
					num = i;
					break;
				} else if (!TextUtils.isEmpty(s) && "#".equals(s)) {
					num = l;
					break;
				}
			}

			common_list.setSelection(num);
			
			int width = list_indexchar.getWidth();
			int height = list_indexchar.getHeight();
			HLog.d("onTouchingLetterChanged:eventx:"+ eventx+",eventy:"+ eventy+",width:"+ width+",height:"+ height);
			
			// The bubble is anchored on the index bar and is given the touch y before the touch x.
			HPopupWindow.showBubble(getBaseContext(),list_indexchar,s,1,(int) eventy, (int) eventx,null);
		}
	}

	/**
	 * Keeps the floating letter label in step with the sort key of the first visible row. It reads
	 * the adapter's current data, so it also follows filtered lists. The label is hidden when the
	 * key is empty or the position is out of range.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount ) {
			HLog.d("scrollListener--firstVisibleItem："
					+ firstVisibleItem+"visibleItemCount:"+visibleItemCount+"totalItemCount:"+totalItemCount);
			String sortkey = "";
			List<CityBean> curCitys = cityAdapter.getData();
			int len = (curCitys == null) ? 0 : curCitys.size();
			if (-1 < firstVisibleItem && firstVisibleItem < len) {
				sortkey = curCitys.get(firstVisibleItem).getSortKey();
			}
			tv_indexchar.setText(sortkey);
			UIApi.setWidgetVisible((TextUtils.isEmpty(sortkey) ? false : true),
					tv_indexchar);
		}
	};

	/**
	 * Stores the callback and the initial city in static fields, then starts the activity. Because
	 * the fields are static, a later call replaces an earlier caller's callback.
	 */
	public static void createCityLocation(Context context, CityBean curcity,
			CityLocationCallBack callback) {
		locationCallBack = null;
		locationCallBack = callback;
		defaultcity = curcity;
		Intent intent = new Intent();
		intent.setClass(context, CitySettingActivity.class);
		context.startActivity(intent);
	}

}
