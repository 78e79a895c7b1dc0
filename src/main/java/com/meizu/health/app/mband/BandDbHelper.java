/*
 * Stores band step, sleep and heart-rate readings in a local SQLite database and forwards some of
 * them to the shared health store through HealthDataDbHelper. insertSteps writes a raw steps row,
 * folds it into that hour's running total in steps_per_hour, then calls extractPreHourSteps to
 * copy finished hours into the health store as STEP records. insertHBR forwards each stored
 * reading as an H_RATE record, while insertSleep only stores locally. The query methods read
 * today's rows for one user and device address and shape them into a pipe-separated string or
 * JSON. Every method uses the two static database handles that getInstance opens, so getInstance
 * must run before any of them.
 */
package com.meizu.health.app.mband;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BandDbHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "mband_data.db";
    private final static int DATABASE_VERSION = 1;
    /**
     * Single shared helper; created once in getInstance, and the static database handles below
     * belong to it.
     */
    private static BandDbHelper sInstance;
    /**
     * Application context when built through getInstance; used to reach HealthDataDbHelper and
     * HealthDataPerf.getUid.
     */
    private Context mContext;

    /**
     * Opened once in getInstance and shared by every query method; stays null if only the public
     * constructor is used.
     */
    private static SQLiteDatabase sReadDB;
    private static SQLiteDatabase sWriteDB;


    /**
     * Synchronized so that concurrent first calls create one helper and one pair of handles; the
     * application context is stored so no activity is kept alive by the static instance.
     */
    public synchronized static BandDbHelper getInstance(Context context){
        if(sInstance == null){
            sInstance = new BandDbHelper(context.getApplicationContext());
            sReadDB = sInstance.getReadableDatabase();
            sWriteDB = sInstance.getWritableDatabase();
        }
        return sInstance;
    }

    public BandDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table declares a key or unique constraint, so the CONFLICT_IGNORE inserts below never
        // skip a row and repeated identical readings are stored again. All times are stored as
        // local-time text in "yyyy/MM/dd HH:mm:ss" form, which the queries prefix-match with LIKE.
        db.execSQL("CREATE TABLE IF NOT EXISTS steps(userId INTEGER, deviceId INTEGER, deviceAddress TEXT, startTime TEXT, steps INTEGER, sportsLong INTEGER)");
        // One row per user, address and hour ("yyyy/MM/dd HH"); the insert uses the key "extra",
        // which matches the EXTRA column because SQLite column names are case-insensitive.
        db.execSQL("CREATE TABLE IF NOT EXISTS steps_per_hour(userId INTEGER, deviceId INTEGER, deviceAddress TEXT, dateHour TEXT, steps INTEGER, EXTRA TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sleep(userId INTEGER, deviceId INTEGER, deviceAddress TEXT, startTime TEXT, endTime TEXT, deepSleep INTEGER, lightSleep INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS hbr(userId INTEGER, deviceId INTEGER, deviceAddress TEXT, testTime TEXT, rate INTEGER)");
    }

    /**
     * Empty because the schema is still at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Records one step reading, then adds it to the hourly total and pushes completed hours to the
     * health store; the hourly steps only run when the raw insert returns a row id above zero (it
     * returns -1 on failure).
     */
    public void insertSteps(int userId, int deviceId, String deviceAddress, long startTime, int steps, int sportsLong) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        Date current = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String startTimeString = sdf.format(current);

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("deviceId", deviceId);
        values.put("deviceAddress", deviceAddress);
        values.put("startTime", startTimeString);
        values.put("steps", steps);
        values.put("sportsLong", sportsLong);
        long rowid = sWriteDB.insertWithOnConflict("steps", null, values, SQLiteDatabase.CONFLICT_IGNORE);


        if(rowid > 0) {  // 表示当前插入的数据与表里原有的数据无冲突
            //表示插入新提交的数据到表里，找到已经存在表里的数据
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH");
            String dateHourString = sdf2.format(current);
            String selection2 = "userId = ? and dateHour = ? and deviceAddress = ?";
            String[] selectionArgs2 = {String.valueOf(userId), dateHourString, deviceAddress};
            Cursor cursor2 = sWriteDB.query("steps_per_hour", null, selection2, selectionArgs2, null, null, null);
            // No row for this user, address and hour yet, so a new one starts with this reading's
            // steps.
            if (cursor2.getCount() == 0) { // 说明这个时间段是首次插入数据
                ContentValues values2 = new ContentValues();
                values2.put("userId", userId);
                values2.put("deviceId", deviceId);
                values2.put("deviceAddress", deviceAddress);
                values2.put("dateHour", dateHourString);
                values2.put("steps", steps);
                // Extra keeps one "[minute|steps]" entry per reading, e.g. "[37|120]".
                values2.put("extra", "[" + cal.get(Calendar.MINUTE) + "|" + steps + "]");

                long rowid2 = sWriteDB.insertWithOnConflict("steps_per_hour", null, values2, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowid2 > 0) {
                    //提取steps_per_hour里的步数放入healthdata中
                    extractPreHourSteps(userId, deviceId, deviceAddress, dateHourString);
                }
            } else {  // 表示该时间段已经存在数据
                // Reads the existing row by column position (4 is steps, 5 is EXTRA). Example: 120
                // steps with "[37|120]" plus 80 steps at minute 52 becomes 200 with
                // "[37|120],[52|80]".
                cursor2.moveToNext();
                ContentValues values2 = new ContentValues();
                int _steps = cursor2.getInt(4);
                String _extra = cursor2.getString(5);
                values2.put("steps", _steps + steps);
                values2.put("extra", _extra + ",[" + cal.get(Calendar.MINUTE) + "|" + steps + "]");
                // update returns the number of rows changed, so a positive value means the hourly
                // row was written.
                long rowid2 = sWriteDB.update("steps_per_hour", values2, selection2, selectionArgs2);
                if (rowid2 > 0) {
                    //需要提取表里的数据放入healthdata中
                    //提取steps_per_hour里的步数放入healthdata中
                    extractPreHourSteps(userId, deviceId, deviceAddress, dateHourString);
                }
            }
            cursor2.close();
        }
    }

    /**
     * 提取小时的步数放入到healthdata中
     */
    public void extractPreHourSteps(int userId, int deviceId, String deviceAddress, String dateHourString){
        // end is the start of the hour just written; if parsing fails it stays 0, and the end
        // bound below rejects every hour after 1970.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH");
        long end = 0;
        try {
            end = sdf.parse(dateHourString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long lastTimeStamp = 0;
        HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mContext);
        // Hours at or before the newest STEP record already in the health store are skipped, so
        // each finished hour is forwarded once.
        JsonObject lastRecord =  helper.queryLastRecord(userId, deviceId, deviceAddress, "STEP");
        if(lastRecord != null && lastRecord.has("timeStamp")){
            lastTimeStamp = lastRecord.get("timeStamp").getAsLong();
        }

        String selection3 = "userId = ? AND deviceId = ? AND deviceAddress = ?";
        String[] selectionArgs3 = {String.valueOf(userId), String.valueOf(deviceId), deviceAddress};
        // Filters by deviceId as well, whereas insertSteps matches hourly rows by userId, hour and
        // address only.
        Cursor cursor3 = sWriteDB.query("steps_per_hour", null, selection3, selectionArgs3, null, null, null);
        while (cursor3.moveToNext()){
            int _deviceId = cursor3.getInt(1);
            String _deviceAddress = cursor3.getString(2);
            String _dateHour = cursor3.getString(3);
            int _steps = cursor3.getInt(4);
            String _extra = cursor3.getString(5);
            Date d = null;
            try {
                d = sdf.parse(_dateHour);
                // Both bounds are strict: the current hour is still accumulating and is left out.
                // Example: last record at 10:00 and end 13:00 forwards only the 11:00 and 12:00
                // rows.
                if(d.getTime() < end && d.getTime() > lastTimeStamp){
                    JsonObject _object = new JsonObject();
                    _object.addProperty("steps", _steps);
                    _object.addProperty("extraData", _extra);
                    // howLong is the number of comma-separated extra entries times 5;
                    // "[5|30],[10|40]" gives 10.
                    _object.addProperty("howLong", _extra.split(",").length * 5);
                    long _timeStamp = d.getTime();
                    // Stored under HealthDataPerf.getUid rather than the userId passed in, with
                    // the hour start as timestamp.
                    helper.insertRecord(HealthDataPerf.getUid(mContext), _deviceId, _deviceAddress, _timeStamp, "STEP", _object.toString());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cursor3.close();
    }

    /**
     * 返回今天每小时的步数，以|分隔
     */
    public String queryTodayStepsPerHour(int userId, String deviceAddress){
        Date current = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = sdf.format(current);
        String selection = "dateHour like ? AND userId = ? AND deviceAddress = ?";
        // The trailing % makes the day prefix match every hour row of today.
        String[] selectionArgs = {dateString + "%", String.valueOf(userId), deviceAddress};
        Cursor cursor = sReadDB.query("steps_per_hour",null,selection,selectionArgs,null,null,null);
        int[] array = new int[24];
        while (cursor.moveToNext()){
            String dateHour = cursor.getString(3);
            // The hour is the text after the space in the hour key, e.g. "14", so it always lands
            // in slots 0 to 23.
            int hour = Integer.parseInt(dateHour.split(" ")[1]);
            array[hour] = cursor.getInt(4);

        }
        cursor.close();

        int currentHour = cal.get(Calendar.HOUR_OF_DAY);//获取当前时间是多少点
        try {
            long time0000 = sdf.parse(dateString).getTime(); // 本地时间的0点时间戳
            long l = time0000 + currentHour * 3600 * 1000 + 3600000; // 加上当前小时数计算一个小时后的时间

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH");
            String hourString = sdf2.format(current);
            // Sums every raw steps row whose start time falls in the current hour; only the date
            // parse can throw, and then the current slot keeps its steps_per_hour value.
            String selection2 = "startTime like ? AND userId = ? AND deviceAddress = ?";
            String[] selectionArgs2 = {hourString + "%",  String.valueOf(userId), deviceAddress};
            Cursor cursor2 = sReadDB.query("steps",null,selection2,selectionArgs2,null,null,null);
            int _steps = 0;
            while (cursor2.moveToNext()){
                _steps += cursor2.getInt(4);
            }
            cursor2.close();
            array[currentHour] = _steps;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Joins the 24 slots with "|" and no trailing separator, e.g. "0|0|…|350".
        String retString = "";
        for(int i = 0; i < 24; i++){
            if(i < 23)
                retString += String.valueOf(array[i]) + "|";
            else
                retString += String.valueOf(array[i]);
        }
        return retString;
    }

    /**
     * 插入睡眠数据
     */
    public void insertSleep(int userId, int deviceId, String deviceAddress, long startTime, long endTime,int deepSleep, int lightSleep){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        Date start = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String startTimeString = sdf.format(start);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(endTime);
        Date end = cal2.getTime();
        String endTimeString = sdf.format(end);

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("deviceId", deviceId);
        values.put("deviceAddress", deviceAddress);
        values.put("startTime", startTimeString);
        values.put("endTime", endTimeString);
        values.put("deepSleep", deepSleep);
        values.put("lightSleep", lightSleep);

        sWriteDB.insertWithOnConflict("sleep", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }


    /**
     * 查询最近一次的睡眠数据，返回睡眠时间段
     */
    public JsonArray queryTodaySleep(int userId, String deviceAddress){
        JsonArray array = new JsonArray();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = cal.getTime();
        String yesterdayString = sdf.format(yesterday);
        String selection = "startTime like ? AND userId = ? AND deviceAddress = ?";
        String[] selectionArgs = {yesterdayString + "%", String.valueOf(userId), deviceAddress};
        Cursor cursor = sReadDB.query("sleep",null,selection,selectionArgs,null,null,null);

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        while (cursor.moveToNext()){
            int _userId = cursor.getInt(0);
            if(_userId == userId) { // 确保是当前用户的数据
                JsonObject object = new JsonObject();
                String startTime = cursor.getString(3);
                String endTime = cursor.getString(4);
                try {
                    Date date1 = sdf2.parse(startTime);
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(date1);
                    Calendar cal20 = Calendar.getInstance();
                    cal20.setTime(date1);
                    // 20:00:00 on the segment's start day; parsed times have zero milliseconds, so
                    // the comparison with cal2 is exact.
                    cal20.set(Calendar.HOUR_OF_DAY, 20);
                    cal20.set(Calendar.MINUTE, 0);
                    cal20.set(Calendar.SECOND, 0);

                    Date date2 = sdf2.parse(endTime);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(date2);

                    if(cal1.get(Calendar.HOUR_OF_DAY) >= 20) { // 当入睡时间在20点后
                        object.addProperty("startTime", cursor.getString(3));
                        object.addProperty("endTime", cursor.getString(4));
                        object.addProperty("deepSleep", cursor.getLong(5));
                        object.addProperty("lightSleep", cursor.getLong(6));
                        array.add(object);
                    }else if(cal1.get(Calendar.HOUR_OF_DAY) < 20 && cal20.compareTo(cal2) != 1){// 当入睡时间在20点前，起床时间在20点之后
                        long deepSleep = cursor.getLong(5);
                        long lightSleep = cursor.getLong(6);
                        // Seconds between falling asleep and 20:00, removed from light sleep first
                        // and then from deep sleep, floored at zero; sleep values are treated as
                        // seconds. Example: start 19:30 gives 1800, light 1200, deep 5000 → light
                        // 0, deep 4400.
                        long temp = (cal20.getTimeInMillis() - cal1.getTimeInMillis())/1000;
                        if(temp < lightSleep){
                            lightSleep = lightSleep - temp;
                        }else {
                            temp = temp - lightSleep;
                            lightSleep = 0;
                            deepSleep = deepSleep - temp;
                            if(deepSleep < 0) {
                                deepSleep = 0;
                            }
                        }
                        object.addProperty("startTime", sdf2.format(cal20.getTime()));
                        object.addProperty("endTime", cursor.getString(4));
                        object.addProperty("deepSleep", deepSleep);
                        object.addProperty("lightSleep", lightSleep);
                        array.add(object);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();

        String dateString = sdf.format(date);
        String selection2 = "startTime like ? AND userId = ? AND deviceAddress = ?";
        String[] selectionArgs2 = {dateString + "%", String.valueOf(userId), deviceAddress};
        Cursor cursor2 = sReadDB.query("sleep",null,selection2,selectionArgs2,null,null,null);

        while (cursor2.moveToNext()){
            int _userId = cursor2.getInt(0);
            if(_userId == userId) { // 确保是当前用户的数据
                JsonObject object = new JsonObject();
                String startTime = cursor2.getString(3);
                cursor2.getString(4);
                try {
                    Date date2 = sdf2.parse(startTime);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(date2);
                    // HOUR_OF_DAY <= 12 keeps start times up to 12:59.
                    if (cal2.get(Calendar.HOUR_OF_DAY) <= 12) { // 当入睡时间在中午12点及以前
                        object.addProperty("startTime", cursor2.getString(3));
                        object.addProperty("endTime", cursor2.getString(4));
                        object.addProperty("deepSleep", cursor2.getLong(5));
                        object.addProperty("lightSleep", cursor2.getLong(6));
                        array.add(object);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        cursor2.close();

        // Only the first segment can be removed: it counts as a nap when its total is under 20
        // minutes (integer division, so under 1200 s) and shorter than the gap from its end to the
        // next start. After a removal i drops back so the new first segment is tested; the loop
        // stops at the first non-nap or the last segment. Example: 600 s starting 21:00, next at
        // 23:00, gap 7200 − 600 = 6600 → removed.
        for(int i = 0; i < array.size(); i++){
            boolean needContinue = false;
            if( i != array.size() - 1){
                long totalSleep = array.get(i).getAsJsonObject().get("deepSleep").getAsLong() + array.get(i).getAsJsonObject().get("lightSleep").getAsLong();
                String startTime1 = array.get(i).getAsJsonObject().get("startTime").getAsString();
                String startTime2 = array.get(i + 1).getAsJsonObject().get("startTime").getAsString();
                try {
                    long nextAsleep = (sdf2.parse(startTime2).getTime() - sdf2.parse(startTime1).getTime())/1000 - totalSleep;
                        if(totalSleep/60 < 20 && totalSleep < nextAsleep ) { // 当前段的睡眠时间小于20分钟，而且小于距离下一次入睡的时间，就认定当前段为小睡
                            if(i == 0) {
                                array.remove(i);
                                i--;
                                needContinue = true; // 需要继续再判断一次
                            }
                        }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if(!needContinue)
                break;
        }
        return array;
    }

    /**
     * Stores one heart-rate reading and, when the row id shows success, forwards it to the health
     * store as H_RATE.
     */
    public void insertHBR(int userId, int deviceId, String deviceAddress, long testTime, int rate){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(testTime);
        Date current = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String testTimeString = sdf.format(current);

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("deviceId", deviceId);
        values.put("deviceAddress", deviceAddress);
        values.put("testTime", testTimeString);
        values.put("rate", rate);
        long rowid = sWriteDB.insertWithOnConflict("hbr", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // 存入healthdata
        if(rowid > 0){
            JsonObject object = new JsonObject();
            object.addProperty("rate", rate);
            // The health record keeps the epoch milliseconds, while the hbr table keeps the
            // formatted string.
            object.addProperty("testTime", testTime);
            HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mContext);
            helper.insertRecord(HealthDataPerf.getUid(mContext), deviceId, deviceAddress, testTime, "H_RATE", object.toString());
        }
    }


    /**
     * 提取今日最新的心率
     */
    public JsonObject queryTodayHBR(int userId, String deviceAddress){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = sdf.format(date);
        String selection = "testTime like ? AND userId = ? AND deviceAddress = ?";
        String[] selectionArgs = {dateString + "%", String.valueOf(userId), deviceAddress};
        Cursor cursor = sReadDB.query("hbr",null,selection,selectionArgs,null,null,null);
        ArrayList<JsonObject> rateList = new ArrayList<>();
        while (cursor.moveToNext()){
            int _userId = cursor.getInt(0);
            if(_userId == userId) {// 确保是当前用户的数据
                JsonObject object = new JsonObject();
                object.addProperty("testTime", cursor.getString(3));
                object.addProperty("rate", cursor.getInt(4));
                rateList.add(object);
            }
        }
        cursor.close();
        JsonObject ret = null;
        if(rateList.size() == 0){
            ret = null;
        }else {
            ret = rateList.get(rateList.size()- 1);
        }

        HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mContext);
        String valueJson = helper.getUserSetting(userId, "measureHeartBeat");
        if(!TextUtils.isEmpty(valueJson)){
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The setting is read as JSON with testTime in "yyyy/MM/dd HH:mm:ss" form and
            // heartBeatRate; its testTime is not limited to today.
            JsonObject objectJson =  new JsonParser().parse(valueJson).getAsJsonObject();

            if(ret == null){
                ret = new JsonObject();
                ret.addProperty("testTime", objectJson.get("testTime").getAsString());
                ret.addProperty("rate", objectJson.get("heartBeatRate").getAsInt());
            }else {
                try {
                    long timeStamp1 = sdf2.parse(ret.get("testTime").getAsString()).getTime();
                    long timeStamp2 = sdf2.parse(objectJson.get("testTime").getAsString()).getTime();
                    if (timeStamp1 < timeStamp2) {
                        ret.addProperty("testTime", objectJson.get("testTime").getAsString());
                        ret.addProperty("rate", objectJson.get("heartBeatRate").getAsInt());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

}
