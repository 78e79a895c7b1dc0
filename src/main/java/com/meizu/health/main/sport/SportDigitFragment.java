/*
 * Live sport screen that shows running numbers and a chart, driven by the SportBaseFragment
 * callbacks onSportStart, onSportPause, onStepAndTimeChange, onPathChange and onSportComplete.
 * Each callback checks isDetached and posts its TextView changes to the UI thread through runOnUi.
 * updatePointParam keeps the latest point list in sportPointList, and onSportComplete hands that
 * list to the chart. The chart therefore stays empty until completion and only shows points that
 * arrived through onSportPause or onPathChange. The photo and switch buttons call into the hosting
 * activity, which must be a SportActivity.
 */
package com.meizu.health.main.sport;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.utils.HMediaUtils;
import com.meizu.health.main.utils.UIApi;
import com.meizu.health.utils.StatusBarUtils;

import java.util.List;

public class SportDigitFragment extends SportBaseFragment {

    private static final String TAG = SportDigitFragment.class.getSimpleName();

    private FrameLayout container_chart;
    private SportChartView chart;

    private LinearLayout layout_bg_digit;
    private TextView tv_digit_time;
    private TextView tv_digit_step;
    private TextView tv_digit_distance;
    private TextView tv_digit_speed;
    private TextView tv_digit_avg;
    private TextView tv_digit_hot;
    private TextView tv_digit_alt;
    private TextView tv_digit_photo;
    private TextView tv_digit_switch;

    private List<SportPoint> sportPointList;

    @Override
    public String getFragmentTag() {
        return SportDigitFragment.class.getSimpleName();
    }

    /**
     * Creates the fragment with an empty argument Bundle; no data is passed in this way.
     */
    public static SportDigitFragment get() {
        Bundle args = new Bundle();
        SportDigitFragment fragment = new SportDigitFragment();
        fragment.setArguments(args);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HLog.d("setUserVisibleHint:" + isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        HLog.d("onCreateView");

        // Turns full screen off each time the view is created.
        StatusBarUtils.setFullScreen(getActivity(), false);
        View rootView = inflater.inflate(R.layout.fragment_sportdigit, container, false);
        initUIWidgets(rootView);
        initChartWidget(rootView);

        return rootView;
    }

    /**
     * Captures the activity window, saves it through HMediaUtils with an empty second argument,
     * and passes the returned path to the listener on the caller's thread. A null listener just
     * discards the result.
     */
    @Override
    public void snapShotScreen(ScreenShotListener listener) {
        String shotScreenPath = HMediaUtils.saveBitmap2SDcard(HMediaUtils.getWindowShot(getActivity()),
                "");
        if (listener != null) {
            listener.onResult(shotScreenPath);
        }
    }

    @Override
    public void setFullScreen(boolean enable) {
        super.setFullScreen(enable);
    }

    @Override
    public void onSportStart() {
        // The photo button becomes visible only after a start, and onSportComplete hides it again.
        if (!isDetached()) {

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    UIApi.setWidgetVisible(true, tv_digit_photo);
                }
            });
        }

    }

    /**
     * Refreshes time and steps from the path's own counters, and distance, speed, calories and
     * altitude from its points.
     */
    @Override
    public void onSportPause(SportPath path) {
        if (!isDetached()) {
            int timecount = path.getSportTime();
            int stepcount = path.getSportStep();
            updateTimecount(timecount);
            updateStepcount(stepcount);
            updatePointParam(path);
        }
    }

    @Override
    public void onStepAndTimeChange(int stepcount, int timecount) {
        if (!isDetached()) {
            updateTimecount(timecount);
            updateStepcount(stepcount);
        }
    }

    @Override
    public void onPathChange(SportPath path) {
        if (!isDetached()) {
            updatePointParam(path);

        }
    }

    /**
     * Uses the point list that the last onSportPause or onPathChange stored; if neither ran, the
     * chart is not updated.
     */
    @Override
    public void onSportComplete() {
        if (!isDetached()) {

            runOnUi(new Runnable() {
                @Override
                public void run() {

                    UIApi.setWidgetVisible(false, tv_digit_photo);
                }
            });
            updateChartView(sportPointList);
        }
    }

    /**
     * The photo button starts hidden until onSportStart. The distance text is drawn fake-bold.
     */
    public void initUIWidgets(View rootView) {
        layout_bg_digit = (LinearLayout) getView(rootView, R.id.layout_bg_digit);
        layout_bg_digit.setBackgroundColor(Color.WHITE);
        tv_digit_distance = getTextView(rootView, R.id.tv_digit_distance);
        tv_digit_speed = getTextView(rootView, R.id.tv_digit_speed);
        tv_digit_time = getTextView(rootView, R.id.tv_digit_time);
        tv_digit_avg = getTextView(rootView, R.id.tv_digit_avg);
        tv_digit_step = getTextView(rootView, R.id.tv_digit_step);
        tv_digit_hot = getTextView(rootView, R.id.tv_digit_hot);
        tv_digit_alt = getTextView(rootView, R.id.tv_digit_alt);
        tv_digit_photo = getTextView(rootView, R.id.tv_digit_photo);
        tv_digit_switch = getTextView(rootView, R.id.tv_digit_switch);
        tv_digit_photo.setOnClickListener(sporDigitClickListener);
        tv_digit_switch.setOnClickListener(sporDigitClickListener);
        tv_digit_distance.getPaint().setFakeBoldText(true);

        UIApi.setWidgetVisible(false, tv_digit_photo);
    }

    /**
     * Both branches cast getActivity to SportActivity, so a different host activity would throw a
     * ClassCastException on click.
     */
    private View.OnClickListener sporDigitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == tv_digit_photo) {
                SportActivity parentActivity = (SportActivity) getActivity();
                parentActivity.takePhoto();
            } else if (v == tv_digit_switch) {
                ((SportActivity) getActivity()).switchFragment(1000);
            }
        }
    };

    /**
     * The null checks cover updates that arrive before onCreateView has bound the views.
     */
    private void updateTimecount(final int second) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (tv_digit_time != null) {
                    tv_digit_time.setText(SportDataUtils.formatTime(second));
                }
            }
        });
    }

    private void updateStepcount(final int stepcount) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (tv_digit_step != null) {
                    tv_digit_step.setText(stepcount + "");
                }
            }
        });
    }

    /**
     * Distance, current speed and altitude come from the last point, while average speed and
     * calories come from the whole path. Example: with 3 points, lastPoint is index 2. A null or
     * empty list shows nothing new, but it still replaces sportPointList, so a later
     * onSportComplete leaves the chart alone.
     */
    private void updatePointParam(final SportPath path) {
        SportPoint lastPoint = null;
        if (path != null) {
            sportPointList = path.getSportPoints();
            int size = (sportPointList == null) ? 0 : sportPointList.size();
            lastPoint = (size > 0) ? sportPointList.get(size - 1) : null;
        }

        final SportPoint point = lastPoint;
        if (point != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (tv_digit_distance != null) {
                        tv_digit_distance.setText(SportDataUtils.formatDistance(point.distance, false));
                    }
                    if (tv_digit_speed != null) {
                        tv_digit_speed.setText(SportDataUtils.formatSpeed(point.speed, false));
                    }
                    if (tv_digit_avg != null) {
                        tv_digit_avg.setText(SportDataUtils.formatSpeed(path.getAvgSpeed(), false));
                    }
                    if (tv_digit_hot != null) {
                        tv_digit_hot.setText(path.getSportKcal() + "");
                    }
                    if (tv_digit_alt != null) {
                        tv_digit_alt.setText(point.height + "");
                    }
                }
            });
        }
    }

    /**
     * The chart instance outlives view recreation; if it is still attached to an earlier
     * container, that container is cleared first.
     */
    private void initChartWidget(View rootView) {
        container_chart = (FrameLayout) rootView.findViewById(R.id.container_chart);

        if (chart == null) {
            chart = new SportChartView(getContext());
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (chart.getParent() != null) {
            ((ViewGroup) chart.getParent()).removeAllViews();
        }

        container_chart.addView(chart, params);
    }

    /**
     * Skips a null or empty list, so the chart keeps any data it already had.
     */
    private void updateChartView(final List<SportPoint> pointList) {
        if (pointList != null && !pointList.isEmpty()) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (chart != null) {
                        chart.updateChartData(pointList);
                    }
                }
            });
        }
    }
}
