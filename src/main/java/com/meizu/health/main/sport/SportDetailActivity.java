/*
 * Shows one finished sport record: it reads a SportPath from the launching Intent, fills the
 * summary text fields from it, sets up a Baidu map and a chart, and then asks SportMapDao for the
 * record's points to draw the track and fill the chart. initActivity fixes the order: the record
 * must be read before initUIWidgets and initMapPoints use it, and the map and chart must exist
 * before the points callback draws into them. The map view follows the activity's pause, resume
 * and destroy. Without a SportPath, the fields keep their layout text and nothing is drawn.
 */
package com.meizu.health.main.sport;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.meizu.health.R;
import com.meizu.health.config.AppConfig;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.utils.UIApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SportDetailActivity extends BaseActivity {

    private static final String TAG = SportDetailActivity.class.getSimpleName();

    private FrameLayout container_chart;
    private SportChartView chart;

    //overlay paramter
    private BaiduMap mBaiduMap;
    private MapView mMapView;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private Polyline mVirtureRoad;
    private BitmapDescriptor mCurrentMarker;

    //details
    private View layout_detail_digit;
    private View layout_bg_digit;
    private View layout_photo_switch;
    private TextView tv_digit_time;
    private TextView tv_digit_step;
    private TextView tv_digit_distance;
    private TextView tv_digit_speed;
    private TextView tv_digit_avg;
    private TextView tv_digit_hot;
    private TextView tv_digit_alt;
    private TextView tv_digit_photo;
    private TextView tv_digit_switch;

    private CheckBox cbx_detail_switch;

    /**
     * Null unless the Intent carries a SportPath under the "data" extra; the summary text and
     * point loading are skipped while it is null.
     */
    private SportPath pathDetail;

    @Override
    public int getContentViewId() {
        return R.layout.activity_sportdetail;
    }

    @Override
    public void initActivity() {
        initDatailData();
        initMapView();
        initUIWidgets();
        initChartWidget();
        // Runs last so the map overlays and the chart view already exist when SportMapDao calls
        // back with the points.
        initMapPoints();
    }

    @Override
    public void onPause() {
        // The MapView has its own lifecycle, so it must be paused and resumed together with the
        // activity.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        HLog.d("### onDestroy");
        clearClick();
        // 退出时销毁定位
        mBaiduMap.setMyLocationEnabled(false);
        mBaiduMap.clear();
        // After this the field is null, which is what the mMapView null checks before
        // animateMapStatus test.
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }

    private void initDatailData() {
        setTitle("详情");

        Intent intent = getIntent();
        if (intent != null) {
            Serializable serializable = intent.getSerializableExtra("data");
            // Any extra that is not a SportPath leaves pathDetail null.
            if (serializable != null && serializable instanceof SportPath) {
                pathDetail = (SportPath) serializable;
            }
        }
    }

    /**
     * mapview
     */
    private void initMapView() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        mMapView.showZoomControls(false);
        // The my-location layer is turned on only so drawMapPath can place its icon at the track's
        // middle point through setMyLocationData; it is not fed by a live location fix here.
        mBaiduMap.setMyLocationEnabled(true);
        mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setTrafficEnabled(false);

        mBaiduMap.getMapStatusLimit();
        UiSettings mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings.setCompassEnabled(false);

        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));

        // Starts at zoom 17 with no tilt; once the map has loaded, the callback set in drawMapPath
        // replaces this view with one fitted to every track point.
        float zl = Float.parseFloat("17");
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zl);
        if (mMapView != null) {
            mBaiduMap.animateMapStatus(u);
        }

        // Builds on the current status so that only the overlook angle changes.
        MapStatus mapStatus = new MapStatus.Builder(mBaiduMap.getMapStatus()).overlook(0f).build();
        u = MapStatusUpdateFactory.newMapStatus(mapStatus);
        if (mMapView != null) {
            mBaiduMap.animateMapStatus(u);
        }
    }

    /**
     * Removes every overlay from the map, both the polylines and the markers; onDestroy calls it.
     */
    public void clearClick() {
        // 清空地图
        mMapView.getMap().clear();
    }

    /**
     * Draws valid segments in the theme color and invalid ones in gray, each as its own polyline
     * so that gaps between segments stay open. It then puts a start marker on the first raw point,
     * an end marker on the last one, and the location icon on the middle one. With a single point,
     * both markers sit on that point and no polyline is drawn. An empty list draws nothing.
     */
    private void drawMapPath(List<SportPoint> sportPointList) {
        BitmapDescriptor bdStart = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_location_start);

        BitmapDescriptor bdEnd = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_location_end);

        // allPointLen is simply the size of this copy; a size of zero skips all drawing and leaves
        // the map at its initial zoom.
        List<SportPoint> results = new ArrayList<>();
        results.addAll(sportPointList);

        int allPointLen = (results == null) ? 0 : results.size();
        if (allPointLen != 0) {

            //valid
            List<List<LatLng>> pathsValid = SportDataUtils.getValidPathData(results);
            for (List<LatLng> path : pathsValid) {
                // A polyline needs at least two points, so segments with only one point are
                // skipped.
                if (path != null && path.size() > 1) {
                    OverlayOptions ooPolyline = new PolylineOptions().width(10)
                            .color(AppConfig.AppColor.THEME_APP).points(path);
                    mBaiduMap.addOverlay(ooPolyline);
                }
            }

            //unvalid
            List<List<LatLng>> pathsUnvalid = SportDataUtils.getUnValidPathData(results);
            for (List<LatLng> path : pathsUnvalid) {
                if (path != null && path.size() > 1) {
                    OverlayOptions ooPolyline = new PolylineOptions().width(10)
                            .color(AppConfig.AppColor.THEME_GRAY).points(path);
                    mBaiduMap.addOverlay(ooPolyline);
                }
            }

            //start
            if (allPointLen > 0) {
                // The markers use the first and last points of the raw list, whether or not those
                // points belong to a valid segment.
                SportPoint point = sportPointList.get(0);
                LatLng ll = new LatLng(point.latitude, point.longitude);
                MarkerOptions ooA = new MarkerOptions().position(ll).icon(bdStart)
                        .zIndex(9).draggable(true);
                mBaiduMap.addOverlay(ooA);
            }

            //end
            if (allPointLen > 0) {
                SportPoint point = sportPointList.get(allPointLen - 1);
                LatLng ll = new LatLng(point.latitude, point.longitude);
                MarkerOptions ooA = new MarkerOptions().position(ll).icon(bdEnd)
                        .zIndex(9).draggable(true);
                mBaiduMap.addOverlay(ooA);
            }

            //定位图标
            SportPoint mCenterPoint = sportPointList.get(allPointLen / 2);
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(100).latitude(mCenterPoint.latitude)
                    .longitude(mCenterPoint.longitude).build();
            mBaiduMap.setMyLocationData(locData);

            LatLng cenpt = new LatLng(mCenterPoint.latitude, mCenterPoint.longitude);
            // This pans to the middle point right away; the bounds fit in the load callback below
            // follows later.
            MapStatusUpdate u = MapStatusUpdateFactory
                    .newLatLng(cenpt);
            if (mMapView != null) {
                mBaiduMap.animateMapStatus(u);
            }

            // When the map finishes loading, the camera is fitted to a box that holds every point,
            // gray segments included.
            mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    LatLngBounds.Builder allbuilder = new LatLngBounds.Builder();
                    for (SportPoint info : sportPointList) {
                        LatLng ll = new LatLng(info.latitude, info.longitude);
                        allbuilder.include(ll);
                    }
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(allbuilder.build());
                    mBaiduMap.animateMapStatus(u);
                }
            });
        }
    }

    /**
     * Does nothing when no SportPath was passed in, so the map keeps its initial view and the
     * chart stays empty.
     */
    private void initMapPoints() {
        if (pathDetail != null) {
            SportMapDao.getSportPoint(pathDetail,
                    new SportMapDao.SportPointListener() {
                        @Override
                        public void onResponse(final List<SportPoint> points) {
                            // drawMapPath is called on whatever thread SportMapDao uses for its
                            // callback, while the chart update is posted to the UI thread through
                            // runOnUi.
                            drawMapPath(points);
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (chart != null) {
                                        chart.updateChartData(points);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Binds the summary views, hides the photo and switch controls that this screen does not use,
     * and fills the text from pathDetail. Both the speed field and the average field show
     * getAvgSpeed.
     */
    private void initUIWidgets() {
        layout_detail_digit = getView(R.id.layout_detail_digit);
        layout_bg_digit = getView(R.id.layout_bg_digit);
        layout_photo_switch = getView(R.id.layout_photo_switch);
        tv_digit_distance = getTextView(R.id.tv_digit_distance);
        tv_digit_speed = getTextView(R.id.tv_digit_speed);
        tv_digit_time = getTextView(R.id.tv_digit_time);
        tv_digit_avg = getTextView(R.id.tv_digit_avg);
        tv_digit_step = getTextView(R.id.tv_digit_step);
        tv_digit_hot = getTextView(R.id.tv_digit_hot);
        tv_digit_alt = getTextView(R.id.tv_digit_alt);
        tv_digit_photo = getTextView(R.id.tv_digit_photo);
        tv_digit_switch = getTextView(R.id.tv_digit_switch);
        UIApi.setWidgetVisible(false, tv_digit_photo, tv_digit_switch);

        cbx_detail_switch = (CheckBox) getView(R.id.cbx_detail_switch);

        tv_digit_distance.getPaint().setFakeBoldText(true);
        layout_photo_switch.setVisibility(View.GONE);

        int bgColog = getResources().getColor(R.color.halftransparent_white);
        layout_bg_digit.setBackgroundColor(bgColog);

        if (pathDetail != null) {
            tv_digit_time.setText(SportDataUtils.formatTime(pathDetail.sportTime));
            // Appending "" turns the number into text; passing a bare int to setText would be read
            // as a string resource id.
            tv_digit_step.setText(pathDetail.steps + "");
            tv_digit_distance.setText(SportDataUtils.formatDistance(pathDetail.distance, false));
            tv_digit_speed.setText(SportDataUtils.formatSpeed(pathDetail.getAvgSpeed(), false));
            tv_digit_avg.setText(SportDataUtils.formatSpeed(pathDetail.getAvgSpeed(), false));
            tv_digit_alt.setText(pathDetail.getAvgAlt() + "");
            tv_digit_hot.setText(pathDetail.heat + "");
        }

        // The checkbox shows or hides the whole digit panel.
        cbx_detail_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIApi.setWidgetVisible(isChecked, layout_detail_digit);
            }
        });
        //default state
        cbx_detail_switch.setChecked(true);
    }

    /**
     * Shows the chart container with a white SportChartView filling it. The chart object is reused
     * when it already exists.
     */
    private void initChartWidget() {
        container_chart = (FrameLayout) findViewById(R.id.container_chart);
        container_chart.setVisibility(View.VISIBLE);

        if (chart == null) {
            chart = new SportChartView(getContext());
            chart.setBackgroundColor(Color.WHITE);
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // removeAllViews clears every child of the old parent, not only the chart, so that the
        // chart can be added here.
        if (chart.getParent() != null) {
            ((ViewGroup) chart.getParent()).removeAllViews();
        }

        container_chart.addView(chart, params);
    }
}
