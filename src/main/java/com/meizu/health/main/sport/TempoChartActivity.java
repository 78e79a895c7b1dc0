/*
 * Shows the newest stored sport path as a full-screen chart. initActivity builds the chart view
 * into the layout's container, then asks SportMapDao for the path and passes that path's points to
 * the chart.
 */
package com.meizu.health.main.sport;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.health.R;
import com.meizu.health.main.ui.base.BaseActivity;

import java.util.List;

/**
 * The speed and altitude chart (SportChartView) of the user's latest stored sport, full screen.
 */
public class TempoChartActivity extends BaseActivity {
    private SportChartView chart;

    @Override
    public int getContentViewId() {
        return R.layout.activity_tempochart;
    }

    @Override
    public void initActivity() {
        setTitle(getString(R.string.sport_chart_title));
        // The chart is built in code and added with MATCH_PARENT on both sides, so it fills the
        // whole container frame.
        chart = new SportChartView(getContext());
        chart.setBackgroundColor(Color.WHITE);
        FrameLayout container = (FrameLayout) findViewById(R.id.container_chart);
        container.addView(chart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        SportMapDao.getFirstSportPath(new SportMapDao.SportPathListener() {
            @Override
            public void onResponse(final List<SportPath> dataList) {
                // runOnUi posts the update to the main-thread handler, so the chart is only
                // touched there, whatever thread the DAO listener runs on.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        chart.updateChartData(dataList.get(0).getSportPoints());
                    }
                });
            }
        });
    }
}
