/*
 * Lets the user pick a place for a blog post: it gets the device location, lists nearby places,
 * and switches to a keyword search within the current city while the search box holds text.
 * Results from location, nearby, keyword and next-page searches are appended to poiList, and a
 * copy is pushed to the list adapter on the UI thread. Tapping a row, returning from the add-place
 * screen, or pressing cancel sets result code 4 with the chosen HLocation (null on cancel) under
 * "data" and finishes. Location and search are stopped in onDestroy.
 */
package com.meizu.health.main.ui.blog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.config.AppConfig;
import com.meizu.health.log.HLog;
import com.meizu.health.main.map.HLocation;
import com.meizu.health.main.map.MapManager;
import com.meizu.health.main.map.MapPoiSearch;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.utils.SoftKeyboardHelper;
import com.meizu.health.main.utils.UIApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlogSearchPoiActivity extends BaseActivity {

    private ListView common_list;
    private EditText edit_search;

    private PoiListAdapter listAdapter;

    private TextView tv_addlocation;
    private TextView tv_search_alert;

    /**
     * Backing store for all results; each new search clears it and updatePoiList appends to it,
     * while the adapter only ever receives copies.
     */
    private List<HLocation> poiList = new ArrayList<>();

    /**
     * Becomes true once any search has produced results; from then on an empty result shows the
     * "create location" prompt instead of leaving it hidden.
     */
    private boolean iniSearchFlag = false;

    private MapPoiSearch mapPoiSearch;

    /**
     * First location fix; supplies the city for keyword searches and is passed to the add-place
     * screen.
     */
    private HLocation curLoc = null;

    @Override
    public int getContentViewId() {
        return R.layout.activity_blog_searchpoi;
    }

    @Override
    public void initActivity() {
        setTitle("我的位置");
        initViews();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false keeps the base activity's options menu from being shown here.
        return false;
    }

    @Override
    public void onDestroy() {
        // Stops the location request started in searchLocation and any running POI search.
        MapManager.get().stopLocation();
        if(mapPoiSearch != null){
            mapPoiSearch.stopSearch();
        }
        super.onDestroy();
    }

    private void initViews() {
        common_list = getListView(R.id.common_list);

        edit_search = getEditText(R.id.edit_search);
        edit_search.addTextChangedListener(new EditTextWatcher());

        tv_addlocation = getTextView(R.id.tv_addlocation);
        tv_search_alert = getTextView(R.id.tv_search_alert);

        tv_addlocation.setOnClickListener(clickListener);

        // The first 9 characters (the question up to and including "?") are drawn black and the
        // remaining "创建位置" in the theme colour, so indices 9 and 0..9 must track this text if it
        // changes.
        SpannableString addText = new SpannableString("没有找到你的位置?创建位置");
        addText.setSpan(new ForegroundColorSpan(AppConfig.AppColor.THEME_APP) , 9 , addText.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        addText.setSpan(new ForegroundColorSpan(Color.BLACK) , 0 , 9 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_addlocation.setText(addText);
        tv_addlocation.setVisibility(View.GONE);

        // The toolbar confirm button is reused as a cancel button that returns a null location.
        if(confirmBtn != null){
            confirmBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("取消");
            confirmBtn.setOnClickListener(clickListener);
        }

    }

    private void initData() {
        if (listAdapter == null) {
            listAdapter = new PoiListAdapter(this, poiList, R.layout.layout_listitem_blogpoi);
        }
        common_list.setAdapter(listAdapter);
        common_list.setOnScrollListener(new PoiScrollListener());

        // Pushes the empty list so the list view is hidden and the prompt stays hidden until
        // results arrive.
        updatePoiList(new ArrayList<HLocation>());
        iniSearchFlag = false;
        mapPoiSearch = new MapPoiSearch();
        searchLocation();

    }


    /**
     * Shows a locating hint, then on the first non-empty fix stores it as curLoc and starts the
     * nearby search; a null or empty fix leaves the hint showing.
     */
    private void searchLocation() {
        setAlertText(true , "正在定位...");
        MapManager.get().startLocation(this, new MapManager.LocCallBack() {
            @Override
            public void onResult(List<HLocation> pois) {
                // Location is needed only once, so updates stop on the first callback.
                MapManager.get().stopLocation();
                if(pois != null && !pois.isEmpty()){
                    curLoc = pois.get(0);
                    setAlertText(true , "搜索周边位置...");
                    searchNearbyList(pois.get(0));
                }

            }
        });
    }

    private void setAlertText(final boolean visible , final String text){
        runOnUi(new Runnable() {
            @Override
            public void run() {
                UIApi.setWidgetVisible(visible , tv_search_alert);
                tv_search_alert.setText(TextUtils.isEmpty(text)?"" : text);
            }
        });
    }

    /**
     * Does nothing for a null location, which happens when the search box is cleared before any
     * fix arrived.
     */
    private void searchNearbyList(HLocation location) {

        if (location == null) {
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // Cleared before the asynchronous search so its results replace the old list instead of
        // being appended to it.
        poiList.clear();

        mapPoiSearch.searchNearby(latitude, longitude, new MapPoiSearch.PoiSearchListener() {
            @Override
            public void onError(int errcode, String error) {
                updatePoiList(new ArrayList<HLocation>());
            }

            @Override
            public void onSuccess(List<HLocation> result) {
                updatePoiList(result);
            }
        });
    }

    private void searchInCityList(String keyword) {

        // Without a location fix the city name is empty.
        String cityName = curLoc == null ? "" : curLoc.getCityname();
        poiList.clear();

        mapPoiSearch.searchInCity(cityName, keyword, new MapPoiSearch.PoiSearchListener() {
            @Override
            public void onError(int errcode, String error) {
                updatePoiList(new ArrayList<HLocation>());
            }

            @Override
            public void onSuccess(List<HLocation> result) {
                updatePoiList(result);
            }
        });
    }

    /**
     * Appends results under the activity's lock (search callbacks may arrive off the UI thread),
     * then refreshes views on the UI thread. An error passes an empty list, which keeps whatever
     * poiList already holds.
     */
    private synchronized void updatePoiList(List<HLocation> newPoiList) {
        if (newPoiList != null && !newPoiList.isEmpty()) {
            poiList.addAll(newPoiList);
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // A snapshot is given to the adapter so later appends do not change its data under
                // it.
                List<HLocation> tempList = new ArrayList<>();
                tempList.addAll(poiList);
                if (listAdapter != null) {
                    listAdapter.updateData(tempList);
                }

                boolean hasPoi = tempList.size() > 0 ? true : false;
                UIApi.setWidgetVisible(hasPoi , common_list);
                if(!iniSearchFlag && hasPoi){
                    iniSearchFlag = true;
                }

                // With results, the hint and prompt are hidden; with none after an earlier
                // success, the add-place prompt appears; with none and no earlier success, views
                // are left as they are.
                if(hasPoi){
                    setAlertText(false , "");
                    UIApi.setWidgetVisible(false , tv_addlocation);
                }else if(iniSearchFlag){
                    UIApi.setWidgetVisible(true , tv_addlocation);
                }

            }
        });

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(tv_addlocation == v){
                Intent intent = new Intent(BlogSearchPoiActivity.this , BlogAddPoiActivity.class );
                intent.putExtra("location_pois" , curLoc);
                // The request code is the one matched in onActivityResult. curLoc may still be
                // null here.
                startActivityForResult(intent , BlogAddPoiActivity.CODE_REQUEST_ADDPOI);

            }else if(confirmBtn == v){
                setLocationResult(null);
            }

        }
    };




    private void setLocationResult(HLocation rLocation) {
        Intent intent = new Intent();
        intent.putExtra("data", rLocation);
        // Result code 4 is what the caller receives for every outcome, including cancel.
        setResult(4, intent);
        finish();
    }

    /**
     * Ignores positions outside the list; for example, with 3 entries only 0 to 2 return a place.
     */
    private void setLocationResult(int index) {
        int len = poiList.size();
        if (-1 < index && index < len) {
            setLocationResult(poiList.get(index));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        HLog.d(TAG, "onActivityResult");


        // A place created on the add-place screen is passed straight back to this activity's
        // caller, which then finishes.
        if(requestCode == BlogAddPoiActivity.CODE_REQUEST_ADDPOI && data != null){
            Serializable seria = data.getSerializableExtra("data");
            if(seria != null && seria instanceof HLocation  ){
                setLocationResult((HLocation)seria);
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    private class PoiListAdapter extends BaseAdapter<HLocation> {

        public PoiListAdapter(Context context, List<HLocation> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, HLocation t) {

        }

        @Override
        public void convert(final int position, ViewHolder holder, HLocation t) {

            // Null entries hide their row rather than showing empty text.
            if (t != null) {
                holder.setText(R.id.tv_name, t.getName());
                holder.setText(R.id.tv_address, t.getAddress());
                holder.setOnClickListener(R.id.layout_poi, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoftKeyboardHelper.hideSoftInput(BlogSearchPoiActivity.this);
                        // The row position indexes poiList, which matches the adapter's copy until
                        // the next search clears it.
                        setLocationResult(position);
                    }
                });
            } else {
                holder.setVisible(R.id.layout_poi, false);
            }
        }


    }


    /**
     * Requests the next page of results once scrolling stops with the last row visible.
     */
    private class PoiScrollListener implements AbsListView.OnScrollListener {

        private boolean isLastRow = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            HLog.d("onScrollStateChanged:scrollState:"+scrollState);
            if (scrollState == SCROLL_STATE_IDLE && isLastRow) {
                if(mapPoiSearch != null){
                    mapPoiSearch.searchNextPage();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            HLog.d("onScroll:listsize:" + (poiList == null ? 0 : poiList.size()) + ",firstVisibleItem:" + firstVisibleItem + ",visibleItemCount:" + visibleItemCount + ",totalItemCount" + totalItemCount);
            // For example, 5 visible rows starting at 5 out of 10 total gives 5 + 5 = 10, so the
            // last row is on screen; an empty list never counts.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0) {
                isLastRow = true;

            }
        }
    }


    private class EditTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only input counts as empty and goes back to the nearby list; otherwise
            // the trimmed text is searched within curLoc's city.
            String key = s.toString().trim();
            if (TextUtils.isEmpty(key)) {
                searchNearbyList(curLoc);
            } else {
                searchInCityList(key);
            }
        }
    }
}
