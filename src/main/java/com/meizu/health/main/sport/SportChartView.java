/*
 * Draws a sport session as two filled line series over distance: speed in green and altitude in
 * orange, both scaled into one y range of 0 to 10. Every constructor path ends in initChartView,
 * which loads the three colours and draws an empty chart. Callers then pass samples to
 * updateChartData. It thins them to one point per new 100 m step, scales speed and altitude into
 * the shared range, rebuilds the axes and pins the viewport. The thinned list is kept in a field
 * and refilled on each call.
 */
package com.meizu.health.main.sport;

import android.content.Context;
import android.util.AttributeSet;

import com.meizu.health.R;
import com.meizu.health.log.HLog;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class SportChartView extends LineChartView {
    /**
     * Converts metres per second to kilometres per hour, e.g. 2.5 m/s becomes 9 km/h.
     */
    private static final float UNIT_SECONT_2_HOUR = 3.6f;
    /**
     * Height of the shared y range; each y axis gets this many labels, 0 to 9, and the viewport
     * top is set to this value.
     */
    private static final int NUM_AXIS_Y = 10;
    private static final int NUM_AXIT_X = 100;
    private static final int UNIT_DISTANCE = 1000;//米
    /**
     * Each y unit stands for 5 km/h of speed, so the left labels read 0, 5, … 45.
     */
    private static final int UNIT_SPEED = 5;//公里
    /**
     * Each y unit stands for 100 m of altitude, so the right labels read 0 to 900.
     */
    private static final int UNIT_ALT = 100;//海拔高度,m

    private int blackGray;
    private int greenLight;
    private int orage;

    /**
     * Holds the points kept by the last updateChartData call; it is cleared at the start of each
     * call.
     */
    private List<SportPoint> resultPointList = new ArrayList<SportPoint>();

    public SportChartView(Context context) {
        this(context, null);
    }

    public SportChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SportChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChartView();
    }

    private void initChartView() {
        blackGray = getResources().getColor(R.color.color_gray_dark);
        greenLight = getResources().getColor(R.color.color_43d28d);
        orage = getResources().getColor(R.color.orange);
        // Builds the axes and viewport before any samples arrive, using an empty series.
        updateChartData(null);
    }

    public void updateChartData(List<SportPoint> sportPointList) {
        // A null list is treated like an empty one.
        int pointsLen = sportPointList == null ? 0 : sportPointList.size();
        resultPointList.clear();

        // Starts at 0, so samples whose distance rounds down to below 100 m are dropped. After
        // that a sample is kept only when its rounded distance differs from the last kept one,
        // e.g. 1234, 1260 and 1301 m keep 1200 and 1300.
        double lastDis = 0;
        for (int i = 0; i < pointsLen; i++) {
            SportPoint point = sportPointList.get(i);
            // Integer division truncates to whole hundreds, e.g. 1234 becomes 1200.
            int newDis = point.distance / 100 * 100;
            if (lastDis != newDis) {
                // Writes the rounded distance back into the caller's point object, so the input
                // list sees the change.
                point.setDistance(newDis);
                resultPointList.add(point);
                lastDis = newDis;
            }
        }

        int dataLen = resultPointList.size();
        HLog.d("getChartData,resultPointList:,dataLen:" + dataLen);
        // With fewer than two kept points no line can be drawn, so both series are left empty
        // while the axes are still built.
        if (dataLen < 2) {
            dataLen = 0;
        }
        List<Line> lines = new ArrayList<Line>();
        //速度数据
        List<PointValue> values = new ArrayList<PointValue>();
        for (int i = 0; i < dataLen; ++i) {
            SportPoint speedPoint = resultPointList.get(i);
            // X is in kilometres, e.g. 1200 m becomes 1.2.
            float key = speedPoint.distance / (float) UNIT_DISTANCE;
            float hourSpeed = speedPoint.speed * UNIT_SECONT_2_HOUR;
            // E.g. 2.5 m/s gives 9 km/h, which plots at 1.8 on the shared scale.
            float value = hourSpeed / UNIT_SPEED;
            HLog.d("getChartData,speed:,index:" + i + ",key:" + key + ",hourSpeed"
                    + hourSpeed + ",value:" + value);

            values.add(new PointValue(key, value));
        }
        Line line = new Line(values);
        line.setColor(greenLight);
        line.setHasPoints(false);
        line.setFilled(true);
        line.setStrokeWidth(1);

        lines.add(line);

        List<PointValue> values1 = new ArrayList<PointValue>();
        for (int i = 0; i < dataLen; ++i) {
            SportPoint altPoint = resultPointList.get(i);
            float key = altPoint.distance / (float) UNIT_DISTANCE;
            // E.g. a height of 250 m plots at 2.5.
            float value = altPoint.height / (float) UNIT_ALT;
            HLog.d("getChartData,alt:,index:" + i + ",key:" + key + ",value:" + value);
            values1.add(new PointValue(key, value));
        }
        Line line1 = new Line(values1);
        line1.setColor(orage);
        line1.setHasPoints(false);
        line1.setFilled(true);
        line1.setStrokeWidth(1);
        lines.add(line1);

        // Replaces the chart data inherited from LineChartView.
        data = new LineChartData(lines);
        //x轴
        List<AxisValue> distanceAxisValues = new ArrayList<AxisValue>();
        for (int i = 0; i < NUM_AXIT_X; i++) {
            distanceAxisValues.add(new AxisValue(i).setLabel(i + ""
                    + "km"));
        }
        Axis distanceAxis = new Axis();
        distanceAxis.setTextColor(blackGray);
        distanceAxis.setMaxLabelChars(4);
        distanceAxis.setFormatter(new SimpleAxisValueFormatter().setAppendedText("km".toCharArray()));
        distanceAxis.setHasLines(true);
        distanceAxis.setHasTiltedLabels(true);
        data.setAxisXBottom(distanceAxis);

        //左边坐标轴
        List<AxisValue> speedAxisValues = new ArrayList<AxisValue>();
        for (int i = 0; i < NUM_AXIS_Y; i++) {
            speedAxisValues.add(new AxisValue(i).setLabel(""
                    + i * UNIT_SPEED));
        }
        Axis speedAxis = new Axis(speedAxisValues).setName("速度 [km/h]")
                .setHasLines(true).setMaxLabelChars(4).setTextColor(greenLight);
        data.setAxisYLeft(speedAxis);

        //右边坐标轴
        List<AxisValue> altAxisValues = new ArrayList<AxisValue>();
        for (int i = 0; i < NUM_AXIS_Y; i++) {
            altAxisValues.add(new AxisValue(i).setLabel(""
                    + i * UNIT_ALT));
        }
        Axis altAxis = new Axis(altAxisValues).setName("海拔 [m]")
                .setMaxLabelChars(3).setTextColor(orage);
        data.setAxisYRight(altAxis);
        setLineChartData(data);

        Viewport v = getMaximumViewport();
        // Fixes the y range to 0..10 so both scaled series share one label grid; left and right
        // keep the values the library took from the data.
        v.set(v.left, NUM_AXIS_Y, v.right, 0);
        setMaximumViewport(v);
        // Shows the whole maximum viewport, so the chart opens unzoomed.
        setCurrentViewport(v);
    }
}
