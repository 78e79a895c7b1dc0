/*
 * Static helpers for the sport screens. They keep flags in HPerfSet under fixed keys, compute
 * calories, and format time, dates, distance and speed as text. They also do geometry on LatLng
 * points, giving headings and walking a point along a line. Slopes are latitude change per
 * longitude change, with Double.MAX_VALUE marking a segment of equal longitude, and getAngle,
 * getXMoveDistance and getSmoothPoint each test for that marker. The two path builders split one
 * sample list at break points, one into drawable runs and the other into the hops between them.
 */
package com.meizu.health.main.sport;

import android.content.Context;
import android.location.LocationManager;

import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.meizu.health.utils.HPerfSet;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SportDataUtils {
    /**
     * Step length, in degrees, that getSmoothPoint walks along a line.
     */
    private static final double DISTANCE=0.0001;
    private static final int TIME_INTERVAL=80;
    private static final String KEY_TIMEFLAG_SPORT = "key_timeflag_sport";
    private static final String KEY_LASTTIMEFLAG_SPORT = "key_lasttimeflag_sport";
    private static final String KEY_SPORT_STATUS ="key_sport_status" ;
    
    public static void setTimeFlag(int timeFlag) {
        HPerfSet.putInt(KEY_TIMEFLAG_SPORT, timeFlag);
    }

    public static int getTimeFlag() {
        return HPerfSet.getInt(KEY_TIMEFLAG_SPORT);
    }

    public static void setLastTimeFlag(int lastTimeFlag) {
        HPerfSet.putInt(KEY_LASTTIMEFLAG_SPORT, lastTimeFlag);
    }

    public static int getLastTimeFlag() {
        return HPerfSet.getInt(KEY_LASTTIMEFLAG_SPORT);
    }
    
    public static boolean getSportStatus(){
        return HPerfSet.getBoolean(KEY_SPORT_STATUS, false);
    }
    
    public static void setSportStatus(boolean isComplete){
        HPerfSet.putBoolean(KEY_SPORT_STATUS, isComplete);
    }

    /**
     * Multiplies the weight by the distance in km and a fixed factor of 2.21 × 0.708, e.g. 70 kg
     * over 5000 m gives about 547.6.
     */
    public static float getCalorie(double distance, double mDefaultWeight) {
        return (float) (2.21 * mDefaultWeight * 0.708
                * (distance / 1000));
    }

    /**
     * Splits seconds into hours, minutes and seconds, each padded to two digits, e.g. 3725 gives
     * 01:02:05; hours above 99 print in full.
     */
    public static String formatTime(int second) {
        int hour = second / 3600;
        int min = (second % 3600) / 60;
        int sec = second % 3600 % 60;
        DecimalFormat df = new DecimalFormat("00");
        return "" + df.format(hour) + ":" + df.format(min) + ":"
                + df.format(sec);
    }

    public static String formatTime2date(long timestamp) {
        // Uses the default locale and time zone of the device.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        Date d = new Date(timestamp);
        return sdf.format(d);
    }

    public static String formatTime2Month(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日");
        Date d = new Date(timestamp);
        return sdf.format(d);
    }

    public static String formatDistance(double distance, boolean unitflag) {
        // Shows metres as kilometres with two decimals, e.g. 1234.5 gives 1.23km; a false unitflag
        // drops the suffix.
        DecimalFormat df = new DecimalFormat("0.00");
        return unitflag ? df.format(distance / 1000) + "km" : df
                .format(distance / 1000);
    }

    public static String formatDistance(double distance) {
        return formatDistance(distance, true);
    }

    public static String formatSpeed(double speed) {
        return formatSpeed(speed, true);
    }

    public static String formatSpeed(double speed, boolean unitflag) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Speed is taken in metres per second, e.g. 2.5 gives 9.00km/h.
        return unitflag ?  df.format(speed * 3.6) + "km/h" : df
                .format(speed * 3.6);
    }

    public static double getAngle(Polyline mVirtureRoad, int startIndex){
        // Needs a following point, so a start index at or past the last point throws.
        if ((startIndex + 1) >= mVirtureRoad.getPoints().size()) {
            throw new RuntimeException("index out of bonds");
        }
        LatLng startPoint = mVirtureRoad.getPoints().get(startIndex);
        LatLng endPoint = mVirtureRoad.getPoints().get(startIndex+1);
        return getAngle(startPoint, endPoint);
    }
    
    /**
     * Returns a heading in degrees where north is 0, south 180, east -90 and west 90. E.g. from
     * (0,0) to (1,1) the slope is 1, atan gives 45, and the result is -45.
     */
    public static double getAngle(LatLng fromPoint, LatLng toPoint) { 
        double slope = getSlope(fromPoint, toPoint);
        // A north–south segment skips atan; two equal points also land here and give 180.
        if (slope == Double.MAX_VALUE) {
            if (toPoint.latitude > fromPoint.latitude) { return 0; }
            else { return 180; }
        }
        float deltAngle = 0;
        // atan only covers -90..90, so 180 is added when the segment heads west (longitude
        // decreases).
        if (toPoint.longitude < fromPoint.longitude) {
            deltAngle = 180;
        }
        double radio = Math.atan(slope);
        double angle = 180 * (radio / Math.PI) + deltAngle - 90;
        return angle;
    }
    
    /**
     * Solves latitude = slope × longitude + intercept for the intercept through the given point.
     */
    public static double getInterception(double slope, LatLng point) {
        double interception = point.latitude - slope * point.longitude;
        return interception;
    }

    public static double getSlope(Polyline mVirtureRoad, int startIndex) {
        if ((startIndex + 1) >= mVirtureRoad.getPoints().size()) {
            throw new RuntimeException("index out of bonds");
        }
        LatLng startPoint = mVirtureRoad.getPoints().get(startIndex);
        LatLng endPoint = mVirtureRoad.getPoints().get(startIndex+1);
        return getSlope(startPoint, endPoint);
    }

    public static double getSlope(LatLng fromPoint, LatLng toPoint) {
        // Equal longitudes would divide by zero, so Double.MAX_VALUE marks a north–south segment.
        if (toPoint.longitude == fromPoint.longitude) {
            return Double.MAX_VALUE;
        }
        double slope = ((toPoint.latitude - fromPoint.latitude) / (toPoint.longitude - fromPoint.longitude));
        return slope;

    }

    public static double getXMoveDistance(double slope) {
        if (slope == Double.MAX_VALUE) {
            return DISTANCE;
        }
        // Latitude share of a step of length DISTANCE along a line of this slope, e.g. slope 1
        // gives about 0.0000707, while a north–south line moves the full DISTANCE.
        return Math.abs((DISTANCE * slope) / Math.sqrt(1 + slope * slope));
    }

    /**
     * Returns resultPoint unchanged when targetPoint is null or on the same latitude (no latitude
     * step to walk). Otherwise it returns the last point on the target–result line whose latitude
     * has not passed resultPoint's.
     */
    public static LatLng getSmoothPoint(LatLng targetPoint,LatLng resultPoint) {
        if (targetPoint != null && targetPoint.latitude != resultPoint.latitude) {
            LatLng latLng = null;
            // The slope is Double.MAX_VALUE when both points share a longitude, and the loop below
            // then keeps that longitude.
            double slope = getSlope(targetPoint, resultPoint);
            boolean isReverse = (targetPoint.latitude > resultPoint.latitude);
            double intercept = getInterception(slope, targetPoint);
            // The sign makes j = j - xMoveDistance head toward resultPoint: south when targetPoint
            // lies north, north otherwise.
            double xMoveDistance = isReverse ? getXMoveDistance(slope) : -1 * getXMoveDistance(slope);
            // step along the line from targetPoint until resultPoint's latitude is passed
            for (double j = targetPoint.latitude; !((j > resultPoint.latitude) ^ isReverse); j = j
                    - xMoveDistance) {
                // Longitude comes from the line equation, which is valid here because a slope of
                // zero is excluded by the latitude check above.
                if (slope != Double.MAX_VALUE) {
                    latLng = new LatLng(j, (j - intercept) / slope);
                } else {
                    latLng = new LatLng(j, targetPoint.longitude);
                }
            }
            // The loop runs at least once because targetPoint's own latitude meets its condition,
            // so latLng is set here.
            resultPoint = latLng;
        }
        return resultPoint;
    }

    /**
     * Builds one segment per break point, from that point to the next sample. A break on the last
     * sample yields a one-point list, and null or empty input gives an empty result.
     */
    public static List<List<LatLng>> getUnValidPathData(
            List<SportPoint> sportPoints) {

        List<List<LatLng>> sportPaths = new ArrayList<List<LatLng>>();
        int allPointLen = sportPoints == null ? 0 : sportPoints.size();
        for (int i = 0; i < allPointLen; i++) {
            SportPoint tempPoint = sportPoints.get(i);
            if (tempPoint.getIsBreak()) {
                List<LatLng> tempList = new ArrayList<LatLng>();

                tempList.add(new LatLng(tempPoint.latitude, tempPoint
                        .longitude));
                if (i < allPointLen - 1) {
                    SportPoint nextPoint = sportPoints.get(i + 1);
                    tempList.add(new LatLng(nextPoint.latitude, nextPoint
                            .longitude));
                }

                sportPaths.add(tempList);
            }
        }
        return sportPaths;
    }

    /**
     * Cuts samples into runs that each end at a break point, and the point after a break starts a
     * new run. The break-to-next hop is thus left to getUnValidPathData. E.g. five points with a
     * break at index 2 give [0,1,2] and [3,4].
     */
    public static List<List<LatLng>> getValidPathData(
            List<SportPoint> sportPoints) {

        List<List<LatLng>> sportPaths = new ArrayList<List<LatLng>>();
        int allPointLen = sportPoints == null ? 0 : sportPoints.size();
        List<LatLng> tempList = new ArrayList<LatLng>();
        for (int i = 0; i < allPointLen; i++) {
            SportPoint tempPoint = sportPoints.get(i);
            tempList.add(new LatLng(tempPoint.latitude, tempPoint
                    .longitude));
            if (tempPoint.getIsBreak()) {
                sportPaths.add(tempList);
                tempList = new ArrayList<LatLng>();
            }
        }
        // Keeps the trailing run, and a list ending on a break leaves no empty run behind.
        if (!tempList.isEmpty()) {
            sportPaths.add(tempList);
        }
        return sportPaths;
    }

    /**
     * True when either the GPS or the network provider is on; a null context gives false.
     */
    public static boolean isLocationEnable(Context context) {
        boolean isOpen = false;
        boolean isGpsEnable = false;
        boolean isNetworkEnable = false;
        if (context != null) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            isGpsEnable = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            isOpen = isGpsEnable || isNetworkEnable;
        }
        return isOpen;
    }

}
