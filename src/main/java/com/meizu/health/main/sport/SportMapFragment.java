/*
 * Shows a live Baidu map for a sport session: it follows the user's location, draws the recorded
 * route as polylines, and shows a summary panel when the session ends. onCreateView builds the map
 * and widgets and starts location updates. The sport callbacks then pass each SportPath through
 * updateMapParam, which moves the location dot, redraws the route in drawMapPath and updates the
 * distance and speed labels. onSportComplete later reads the curPath and curPointList saved by
 * those calls. Touch events and the drawing code share state in isAutoMovemap, mCurPointLen,
 * hasDrawStartPoint and mOverlayList. The widget and map fields are set in onCreateView, so the
 * callbacks rely on it having run first.
 */
package com.meizu.health.main.sport;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.meizu.health.R;
import com.meizu.health.config.AppConfig;
import com.meizu.health.log.HLog;
import com.meizu.health.main.map.HLocation;
import com.meizu.health.main.map.MapManager;
import com.meizu.health.main.utils.HMediaUtils;
import com.meizu.health.main.utils.UIApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Most sport callbacks below check isDetached() first and post label changes through runOnUi,
 * while map calls run on whichever thread delivered the callback.
 */
public class SportMapFragment extends SportBaseFragment {
    private static final String TAG = SportMapFragment.class.getSimpleName();

    @Override
    public String getFragmentTag() {
        return SportMapFragment.class.getSimpleName();
    }

    //initstart params
    private TextView tv_param_distance;

    private TextView tv_param_photo;
    private TextView tv_param_switch;

    private TextView tv_endmap_distance;
    private TextView tv_endmap_time;
    private TextView tv_endmap_speed;
    private TextView tv_endmap_avg;
    private TextView tv_endmap_step;
    private TextView tv_endmap_hot;
    private TextView tv_endmap_alt;

    private View layout_sportmap_end;
    private View layout_bg_startmap;

    private TextView tv_param_time;

    private TextView tv_param_speed;

    private ViewGroup frame_map_param;

    /**
     * Cleared by ACTION_DOWN or ACTION_MOVE in the map touch listener and set again on ACTION_UP.
     * Only updateMapParam reads it, so a sport update never moves the location dot while the user
     * is dragging the map.
     */
    private boolean isAutoMovemap = true;//是否自动移动地图

    MapView mMapView;
    BaiduMap mBaiduMap;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    BitmapDescriptor mCurrentMarker;

    //GPS
    private ImageView img_gps_q1, img_gps_q2, img_gps_q3;

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read anywhere in this
     * class.
     */
    public static SportMapFragment get() {
        Bundle args = new Bundle();
        SportMapFragment fragment = new SportMapFragment();
        fragment.setArguments(args);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onPause() {
        // The MapView gets the pause before the fragment's own onPause and the resume before
        // super.onResume below.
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
        // Location updates are stopped before the map is cleared and destroyed, so the location
        // callback does not write to a torn-down map. mMapView is set to null afterwards, and
        // snapShotScreen checks mBaiduMap before use.
        MapManager.get().stopLocation();
        mBaiduMap.setMyLocationEnabled(false);
        mBaiduMap.clear();
        mMapView.onDestroy();
        mMapView = null;
        // 回收 bitmap 资源
        bdStart.recycle();
        bdEnd.recycle();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HLog.d("setUserVisibleHint:" + isVisibleToUser);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HLog.d("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_sportmap, container, false);
        // initMapView runs first and already starts location updates, so a location result can
        // arrive before the label widgets of the later init calls exist.
        initMapView(rootView);
        initStartUIWidgets(rootView);
        initEndUIWidgets(rootView);
        initGPSView(rootView);
        return rootView;
    }

    private void initGPSView(View rootView) {
        //Gps
        img_gps_q1 = (ImageView) rootView.findViewById(R.id.img_gps_q1);
        img_gps_q2 = (ImageView) rootView.findViewById(R.id.img_gps_q2);
        img_gps_q3 = (ImageView) rootView.findViewById(R.id.img_gps_q3);
    }


    @Override
    public void ressetGpsStatus(boolean enable, int quality) {
        HLog.d("onGpsStatus:" + "," + "enable:" + enable + ",quality:" + quality);
        if (!enable) {
            UIApi.setWidgetInvisible(false, img_gps_q1, img_gps_q2, img_gps_q3);
        } else {
            if (quality > 4) {
                UIApi.setWidgetInvisible(true, img_gps_q1, img_gps_q2, img_gps_q3);
            } else if (quality == 4) {
                UIApi.setWidgetInvisible(true, img_gps_q1, img_gps_q2);
                UIApi.setWidgetInvisible(false, img_gps_q3);
            } else if (quality == 3) {
                UIApi.setWidgetInvisible(true, img_gps_q1);
                UIApi.setWidgetInvisible(false, img_gps_q2, img_gps_q3);
            } else {
                UIApi.setWidgetInvisible(false, img_gps_q1, img_gps_q2, img_gps_q3);
            }
        }
    }

    private void initMapView(View rootView) {

        mMapView = (MapView) rootView.findViewById(R.id.bmapView);

        mBaiduMap = mMapView.getMap();
        //隐藏缩放控件
        mMapView.showZoomControls(false);
        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // FOLLOWING mode keeps the map centred on the location dot that setMyLocationData updates.
        mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setTrafficEnabled(false);
        mBaiduMap.getMapStatusLimit();


        UiSettings mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings.setCompassEnabled(true);


        // 参数2：是否显示方向信息, 参数3:定位图标覆盖物

        mBaiduMap.setCompassPosition(new Point(100, 250));
        // mCurrentMarker is never assigned in this class, so null is passed as the icon argument.
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
        //设置缩放级别
        float zoomLevel = Float.parseFloat("17");
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomLevel);
        if (mMapView != null) {
            mBaiduMap.animateMapStatus(u);
        }
        //overlook视角，0 or -45
        MapStatus ms = new MapStatus.Builder(mBaiduMap.getMapStatus()).overlook(0).build();
        u = MapStatusUpdateFactory.newMapStatus(ms);
        if (mMapView != null) {
            mBaiduMap.animateMapStatus(u);
        }
        // Any touch that is down or moving pauses auto-follow, and lifting the finger resumes it.
        // The result is logged on each event.
        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    isAutoMovemap = false;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    isAutoMovemap = false;
                } else if (action == MotionEvent.ACTION_UP) {
                    isAutoMovemap = true;
                }
                HLog.d("onTouch:" + "," + "action:" + action + ",isAutoMovemap:" + isAutoMovemap);
            }
        });

        // Only the first HLocation of each result is used, and an empty or null list is ignored.
        // The direction is fixed at 100, and the map is always recentred here whatever
        // isAutoMovemap holds.
        MapManager.get().startLocation(getContext(), new MapManager.LocCallBack() {
            @Override
            public void onResult(List<HLocation> poilist) {
                if(poilist ==null||poilist.isEmpty()){
                    return;
                }
                HLocation hl = poilist.get(0);
                double la = hl.getLatitude();
                double lng = hl.getLongitude();
                //定位数据
                MyLocationData locData = new MyLocationData.Builder()
                        .direction(100)
                        .latitude(la)
                        .longitude(lng)
                        .build();
                mBaiduMap.setMyLocationData(locData);
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(la, lng));
                mBaiduMap.animateMapStatus(u);
            }
        });
    }

    @Override
    public void snapShotScreen(final ScreenShotListener listener) {
        if (mBaiduMap != null) {
            BaiduMap.SnapshotReadyCallback sc = new BaiduMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {

                    final String shotScreenPath = HMediaUtils.saveBitmap2SDcard(snapshot, "");
                    if (listener != null) {
                        listener.onResult(shotScreenPath);
                    }

                }
            };
            mBaiduMap.snapshot(sc);
        }
    }

    @Override
    public void setFullScreen(boolean enable) {
        super.setFullScreen(enable);
    }

    @Override
    public void onSportStart() {
        if (!isDetached()) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    UIApi.setWidgetVisible(true, tv_param_photo);
                }
            });

        }
    }

    @Override
    public void onSportPause(SportPath path) {
        if (!isDetached()) {
            final int s = path.getSportTime();
            path.getSportStep();
            updateTimecount(s);


            updateMapParam(path);
        }
    }

    @Override
    public void onStepAndTimeChange(final int stepcount, int timecount) {
        if (!isDetached()) {
            updateTimecount(timecount);


        }

    }


    /**
     * The latest path from onPathChange. onSportComplete reads it to fill the summary panel.
     */
    private SportPath curPath;

    @Override
    public void onPathChange(final SportPath path) {
        // Stored before the isDetached check, so the summary still has the latest path even if
        // updates were skipped.
        curPath = path;
        if (!isDetached()) {
            updateMapParam(path);

        }
    }

    @Override
    public void onSportComplete() {
        if (!isDetached()) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    UIApi.setWidgetVisible(false, tv_param_photo, layout_bg_startmap);
                }
            });

            setEndMapParams(curPath);

            if (curPointList != null && !curPointList.isEmpty()) {
                //地图校准
                //定义Maker坐标点
                SportPoint endPoint = curPointList.get(curPointList.size() - 1);
                LatLng ll = new LatLng(endPoint.latitude, endPoint.longitude);

                if (bdEnd != null && bdEnd.getBitmap() != null) {
                    MarkerOptions ooA = new MarkerOptions().position(ll).icon(bdEnd)
                            .zIndex(9).draggable(true);
                    //在地图上添加Marker，并显示
                    Overlay endOvlay = mBaiduMap.addOverlay(ooA);
                    mOverlayList.add(endOvlay);
                }

                LatLngBounds.Builder allbuilder = new LatLngBounds.Builder();
                for (SportPoint info : curPointList) {
                    ll = new LatLng(info.latitude, info.longitude);
                    allbuilder.include(ll);
                }


                LatLngBounds bounds = allbuilder.build();
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
                // Any exception from the bounds animation is caught and printed, so a failed
                // camera move does not interrupt completion.
                try {
                    if (mMapView != null) {
                        mBaiduMap.animateMapStatus(u);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }
    }


    /**
     * Keeps references to the polylines and markers this fragment adds. Clearing the list does not
     * remove the overlays themselves from the map.
     */
    List<Overlay> mOverlayList = new ArrayList<Overlay>();
    BitmapDescriptor bdStart = BitmapDescriptorFactory
            .fromResource(R.drawable.ic_location_start);
    BitmapDescriptor bdEnd = BitmapDescriptorFactory
            .fromResource(R.drawable.ic_location_end);
    /**
     * One-shot flag: the start marker is added on the first drawMapPath call that has any points
     * and never again.
     */
    private boolean hasDrawStartPoint = false;
    /**
     * Point count at the previous drawMapPath call, used to pick where the next redraw starts.
     */
    private int mCurPointLen = 0;

    /**
     * Synchronized because the route can be redrawn from several sport callbacks. It copies the
     * points so the slicing works on a fixed list, then draws valid segments in the theme colour
     * and invalid ones in gray, and adds the start marker once.
     */
    private synchronized void drawMapPath(List<SportPoint> sportPointList) {
        List<SportPoint> results = new ArrayList<SportPoint>();
        results.addAll(sportPointList);
        int allPointLen = 0;
        if (results == null) {
            allPointLen = 0;
        } else {
            allPointLen = results.size();
        }
        mOverlayList.clear();


        List<SportPoint> tempResults = new ArrayList<SportPoint>();

        // Redraws from 10 points before the previous length. For example, a previous 25 points and
        // now 40 gives lastIndex 15, so points 15 to 39 are drawn. On the first call (0 gives
        // -10), or when the previous length was 10 or less, or when the list has shrunk so
        // lastIndex is past the end, all points are drawn.
        int lastIndex = mCurPointLen - 10;
        if (lastIndex > 0 && lastIndex < allPointLen - 1) {
            //从上次绘制位置往前10个点开始渲染
            tempResults.addAll(results.subList(lastIndex, allPointLen));
        } else {
            tempResults.addAll(results);
        }
        // Saved before drawing, so the next call measures its 10-point overlap from this length.
        mCurPointLen = allPointLen;

        //渲染合法路径
        List<List<LatLng>> pathsValid = SportDataUtils.getValidPathData(tempResults);
        for (List<LatLng> path : pathsValid) {
            if (path != null && path.size() > 1) {
                OverlayOptions ooPolyline = new PolylineOptions().width(10)
                        .color(AppConfig.AppColor.THEME_APP).points(path);
                Overlay validOvlay = mBaiduMap.addOverlay(ooPolyline);
                mOverlayList.add(validOvlay);
            }
        }



        //渲染非合法路径
        List<List<LatLng>> pathsUnvalid = SportDataUtils.getUnValidPathData(tempResults);
        for (List<LatLng> path : pathsUnvalid) {
            if (path != null && path.size() > 1) {
                OverlayOptions ooPolyline = new PolylineOptions().width(10)
                        .color(AppConfig.AppColor.THEME_GRAY).points(path);
                Overlay unValidOvlay = mBaiduMap.addOverlay(ooPolyline);
                mOverlayList.add(unValidOvlay);
            }
        }


        // The start marker always uses the first point of the full list, not of the slice being
        // drawn.
        if (allPointLen > 0 && !hasDrawStartPoint) {
            hasDrawStartPoint = true;
            //定义Maker坐标点
            SportPoint startPoint = results.get(0);
            LatLng ll = new LatLng(startPoint.latitude, startPoint.longitude);

            if (bdStart != null && bdStart.getBitmap() != null) {
                MarkerOptions ooA = new MarkerOptions().position(ll).icon(bdStart)
                        .zIndex(9).draggable(true);
                //在地图上添加Marker，并显示
                if (mBaiduMap != null) {
                    Overlay startOvlay = mBaiduMap.addOverlay(ooA);
                    mOverlayList.add(startOvlay);
                }
            }

        }


    }


    public void initStartUIWidgets(View v) {
        // Looks up the live-stats widgets and wires the photo and switch buttons to
        // sporMapClickListener. The photo button starts hidden.
        frame_map_param = (ViewGroup) getView(v, R.id.frame_map_param);
        layout_bg_startmap = getView(v, R.id.layout_bg_startmap);
        tv_param_distance = getTextView(v, R.id.tv_param_distance);

        tv_param_time = getTextView(v, R.id.tv_param_time);

        tv_param_speed = getTextView(v, R.id.tv_param_speed);
        tv_param_photo = getTextView(v, R.id.tv_param_photo);
        tv_param_switch = getTextView(v, R.id.tv_param_switch);

        tv_param_photo.setOnClickListener(sporMapClickListener);
        tv_param_switch.setOnClickListener(sporMapClickListener);

        tv_param_distance.getPaint().setFakeBoldText(true);

        UIApi.setWidgetVisible(false, tv_param_photo);

    }


    /**
     * Casts the host activity to SportActivity, so this fragment only works inside that activity.
     * The photo button asks it to take a photo; the switch button calls switchFragment with 1001.
     */
    private View.OnClickListener sporMapClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v ==tv_param_photo){
                SportActivity parentActivity= (SportActivity) getActivity();
                parentActivity.takePhoto();
            }else if(v == tv_param_switch){//切换界面
                ((SportActivity)getActivity()).switchFragment(1001);
            }

        }
    };



    /**
     * The point list of the last path that had at least one point. onSportComplete uses it for the
     * end marker and the camera bounds.
     */
    private List<SportPoint> curPointList;

    /**
     * Does nothing for a null path or one with no points. Otherwise the last point drives the
     * location dot (only while auto-follow is on), curPointList, the route redraw and the distance
     * and speed labels.
     */
    public void updateMapParam(SportPath path) {

        if (path != null) {
            List<SportPoint> sportPointList = path.sportPoints;
            int size = 0;
            if (sportPointList == null) {
                size = 0;
            } else {
                size = sportPointList.size();
            }


            final SportPoint point;
            if (size > 0) {
                point = sportPointList.get(size - 1);
            } else {
                point = null;
            }

            if (point != null) {

                double la = point.latitude;
                double lo = point.longitude;
                if (mBaiduMap != null && isAutoMovemap) {
                    //定位数据
                    MyLocationData locData = new MyLocationData.Builder()
                            .direction(100)
                            .latitude(la)
                            .longitude(lo)
                            .build();
                    mBaiduMap.setMyLocationData(locData);
                }


                curPointList = sportPointList;


                drawMapPath(sportPointList);

                updatePointParam(point);



            }

        }


    }

    /**
     * The seconds value is formatted by SportDataUtils.formatTime on the UI thread. A null label
     * is skipped, so this is harmless before the views exist.
     */
    public void updateTimecount(final int second) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (tv_param_time != null) {

                    tv_param_time.setText(SportDataUtils.formatTime(second));
                }
            }

        });
    }


    /**
     * Distance and speed come from the single point given, normally the latest point of the path,
     * rather than being recomputed from the route.
     */
    public void updatePointParam(final SportPoint sportPoint) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (tv_param_distance != null) {
                    tv_param_distance.setText(SportDataUtils.formatDistance(sportPoint.distance,false));
                }
                if (tv_param_speed != null) {
                    tv_param_speed.setText(SportDataUtils.formatSpeed(sportPoint.speed,false));
                }
            }

        });
    }


    /**
     * Looks up the summary widgets and hides the summary panel until setEndMapParams shows it at
     * completion.
     */
    public void initEndUIWidgets(View v) {
        layout_sportmap_end = getView(v, R.id.layout_sportmap_end);
        tv_endmap_distance = getTextView(v, R.id.tv_endmap_distance);
        tv_endmap_time = getTextView(v, R.id.tv_endmap_time);
        tv_endmap_speed = getTextView(v, R.id.tv_endmap_speed);
        tv_endmap_avg = getTextView(v, R.id.tv_endmap_avg);
        tv_endmap_step = getTextView(v, R.id.tv_endmap_step);
        tv_endmap_hot = getTextView(v, R.id.tv_endmap_hot);
        tv_endmap_alt = getTextView(v, R.id.tv_endmap_alt);


        tv_endmap_distance.getPaint().setFakeBoldText(true);

        UIApi.setWidgetVisible(false, layout_sportmap_end);

    }

    /**
     * A null path leaves the summary hidden. Steps, kcal and average altitude are turned into text
     * by string concatenation, without formatting.
     */
    public void setEndMapParams(final SportPath path) {
        if (path != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {


                    UIApi.setWidgetVisible(true, layout_sportmap_end);

                    tv_endmap_distance.setText(SportDataUtils.formatDistance(path.distance,false));

                    tv_endmap_time.setText(SportDataUtils.formatTime(path.sportTime));


                    tv_endmap_speed.setText(SportDataUtils.formatSpeed(path.getAvgSpeed(),false));


                    tv_endmap_avg.setText(SportDataUtils.formatSpeed(path.getAvgSpeed(),false));
                    tv_endmap_step.setText("" + path.steps);
                    tv_endmap_hot.setText("" + path.getSportKcal());
                    tv_endmap_alt.setText("" + path.getAvgAlt());

                }
            });
        }


    }
}
