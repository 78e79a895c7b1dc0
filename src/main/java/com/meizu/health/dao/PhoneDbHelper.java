/*
 * Stores raw step samples from the phone in a local SQLite table and turns them into per-hour step
 * counts. insertSteps appends one sample. It then finds the latest sample from before the current
 * hour, asks queryStepsPerHour for that hour's count, and hands the count to HealthDataDbHelper as
 * a STEP record, starting ProxyService to sync it. queryStepsPerHour treats currentSteps as a
 * running total: each hour's count is its last sample minus the last sample of the previous hour
 * that had data.
 */
package com.meizu.health.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;
import com.meizu.health.service.ProxyService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PhoneDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "phone_data.db";
    private static final int DATABASE_VERSION = 1;

    private Context mContext;

    private static PhoneDbHelper sInstance;
    private static SQLiteDatabase sReadDB;
    private static SQLiteDatabase sWriteDB;

    /**
     * Lazily creates the one helper from the application context and opens its database handles;
     * synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized PhoneDbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhoneDbHelper(context.getApplicationContext());
            sReadDB = sInstance.getReadableDatabase();
            sWriteDB = sInstance.getWritableDatabase();
        }

        return sInstance;
    }

    private PhoneDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The other methods read columns by position (0 _id, 4 timeStamp1, 5 timeStamp2, 6
        // currentSteps), so this column order must stay as it is; timeStamp1 holds local time as
        // text for day matching, and timeStamp2 holds epoch millis.
        db.execSQL("CREATE TABLE IF NOT EXISTS steps(_id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, deviceId INTEGER, deviceAddress TEXT, timeStamp1 TEXT, timeStamp2 INTEGER, currentSteps INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertSteps(int userId, int deviceId, String deviceAddress,
                            long timeStamp, int currentSteps) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        Date time = cal.getTime();
        // The pattern must begin with the same yyyy/MM/dd that queryStepsPerHour uses, because its
        // LIKE prefix match on timeStamp1 picks out a day's rows.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeString = sdf.format(time);

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("deviceId", deviceId);
        values.put("deviceAddress", deviceAddress);
        values.put("timeStamp1", timeString);
        values.put("timeStamp2", timeStamp);
        values.put("currentSteps", currentSteps);
        sWriteDB.insertWithOnConflict("steps", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);

        // 将上一小时的步数汇总写入健康记录
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH");
        try {
            // Formatting and then parsing with an hour-only pattern truncates to the start of the
            // local hour: a sample at 14:37:05 gives 14:00:00, so the query finds the user's rows
            // from before 14:00.
            long hourTimeStamp = sdf2.parse(sdf2.format(new Date(timeStamp))).getTime();
            String selection = "timeStamp2 < ? AND "
                    + "userId = ?";
            String[] selectionArgs = { String.valueOf(hourTimeStamp),
                    String.valueOf(userId) };

            String order = "_id ASC";

            Cursor cursor = sWriteDB.query("steps", null,
                    selection, selectionArgs, null, null, order);

            int id = -1;

            // Walks every match to keep only the highest _id; with no earlier rows, id stays -1,
            // the next query matches no row, and nothing is written.
            while (cursor.moveToNext()) {
                if (cursor.isLast()) {
                    id = cursor.getInt(0);
                }
            }
            cursor.close();

            // 查询上一小时最后一条步数记录
            selection = "_id = ? AND "
                    + "userId = ?";
            String[] selectionArgs2 = { String.valueOf(id),
                    String.valueOf(userId) };

            cursor = sWriteDB.query("steps", null, selection,
                    selectionArgs2, null, null, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    long _timestamp = cursor.getLong(5);
                    cal = Calendar.getInstance();
                    cal.setTimeInMillis(_timestamp);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);

                    // Counts the whole day of that earlier sample and picks its hour, so a sample
                    // at 13:50 yields the count for 13:00 to 14:00.
                    int[] steps = queryStepsPerHour(userId, cal.getTime());
                    int _steps = steps[hour];
                    // A zero count writes nothing; the cursor is closed here because the early
                    // return skips the close below.
                    if(_steps == 0){
                        cursor.close();
                        return;
                    }
                    HealthDataDbHelper healthDataDbHelper = HealthDataDbHelper.getInstance(mContext);
                    JsonObject record = healthDataDbHelper.queryLastRecord(userId,deviceId, deviceAddress, "STEP");
                    long old_timeStamp = 0;
                    if(record!=null && record.has("timeStamp")){
                        old_timeStamp = record.get("timeStamp").getAsLong();
                    }
                    // Truncated to the hour so it can be compared with the last STEP record's
                    // timeStamp; equal values mean that record already covers this hour, and
                    // nothing is written.
                    _timestamp = sdf2.parse(sdf2.format(new Date(_timestamp))).getTime();
                    if(old_timeStamp != _timestamp){
                        JsonObject _object = new JsonObject();
                        _object.addProperty("steps", _steps);
                        healthDataDbHelper.insertRecord(HealthDataPerf.getUid(mContext), deviceId, deviceAddress, _timestamp, "STEP", _object.toString());
                        Intent intent = new Intent(mContext, ProxyService.class);
                        intent.setAction("sync_health_record");
                        mContext.startService(intent);
                    }
                }
            }
            cursor.close();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins today's 24 hourly counts with '|' and no trailing separator, e.g. "0|0|...|120" when
     * hour 23 has 120 steps.
     */
    public String queryTodayStepsPerHour(int userId) {
        String retString = "";

        Date date = new Date();
        int[] results = queryStepsPerHour(userId, date);
        for (int i = 0; i < 24; i++) {
            if (i == 23) {
                retString += results[i];
            } else {
                retString += results[i] + "|";
            }
        }

        return retString;
    }

    /**
     * Returns 24 counts for the local day of date. Example: rows 5 (08:10, 100), 6 (08:50, 300)
     * and 9 (10:05, 450) give hour 8 = 300 - 0, since its baseline row 5 is also its own first
     * row; hour 9 = 0, since it has no rows; and hour 10 = 450 - 300 = 150, measured against row
     * 6. A day with no rows gives all zeros.
     */
    private int[] queryStepsPerHour(int userId, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = sdf.format(date);

        String selection = "timeStamp1 like ? AND "
                + "userId = ?";
        String[] selectionArgs = { dateString + "%",
                String.valueOf(userId) };

        String order = "_id ASC";

        Cursor cursor = sWriteDB.query("steps", null, selection,
                selectionArgs, null, null, order);

        // 0~23点的信息集合
        HashMap<Integer, ArrayList<Integer>> idMaps = new HashMap<Integer, ArrayList<Integer>>();
        for (int i = 0; i < 24; i++) {
            idMaps.put(i, new ArrayList<Integer>());
        }

        int idCollector = -1;
        int hourCollector = 0;
        int todayFirstId = -1;
        int todayLastId = -1;
        try {
            while (cursor.moveToNext()) {
                if (cursor.isFirst()) {
                    todayFirstId = cursor.getInt(0);
                }
                if (cursor.isLast()) {
                    todayLastId = cursor.getInt(0);
                }

                String timeString = cursor.getString(4);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH");
                Date time = null;
                try {
                    // The hour-only pattern parses the leading "yyyy/MM/dd HH" and ignores the
                    // ":mm:ss" that follows; a row whose text fails to parse is left out of every
                    // hour's list.
                    time = sdf2.parse(timeString);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(time);
                    hourCollector = cal.get(Calendar.HOUR_OF_DAY);

                    idCollector = cursor.getInt(0);
                    ArrayList<Integer> tmp_ids = idMaps.get(hourCollector);
                    // Rows arrive in _id order, so each hour's list is ascending and its first and
                    // last entries are the hour's first and last samples.
                    tmp_ids.add(idCollector);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(!cursor.isClosed()){
                cursor.close();
            }
        }

        // 得到hour点与hour-1点得id数据
        int _hour = 0;
        int[] results = new int[24];
        int prev_lastId = todayFirstId;
        while (_hour < 24) {
            int hour_firstId, hour_lastId;
            int pre_hour_lastId;

            ArrayList<Integer> tmp_ids = idMaps.get(_hour);
            if (tmp_ids.size() > 0) {
                hour_firstId = tmp_ids.get(0);
                hour_lastId = tmp_ids.get(tmp_ids.size() - 1);
            } else {
                hour_firstId = hour_lastId = -1;
            }

            // The baseline is this user's row just before this hour's first row. It is clamped to
            // the day's first row so that no earlier day is used.
            pre_hour_lastId = prev_lastId;
            if (pre_hour_lastId < todayFirstId) {
                pre_hour_lastId = todayFirstId;
            }

            // 根据找到的id，得到当前步数
            int prestep = 0;
            int laststep = 0;

            selection = "_id = ? OR "
                    + "_id = ?";
            String[] selectionArgs2 = {
                    String.valueOf(pre_hour_lastId),
                    String.valueOf(hour_lastId)
            };
            order = "_id ASC";

            cursor = sWriteDB.query("steps", null, selection,
                    selectionArgs2, null, null, order);
            while (cursor.moveToNext()) {
                // When the baseline row is this hour's own first row, prestep stays 0 and the hour
                // is credited with its full last reading; if the baseline equals hour_lastId, the
                // single row falls to the else branch and sets laststep.
                if (cursor.getInt(0) == pre_hour_lastId
                        && pre_hour_lastId != hour_firstId) {
                    prestep = cursor.getInt(6);
                } else if (cursor.getInt(0) == hour_lastId) {
                    laststep = cursor.getInt(6);
                }
            }
            cursor.close();

            if (laststep == 0) {
                results[_hour] = 0;
            } else {
                results[_hour] = laststep
                            - prestep;
            }

            // Empty hours leave the baseline unchanged, so the next hour with data is measured
            // against the last sample before the gap.
            if (hour_lastId != -1) {
                prev_lastId = hour_lastId;
            }
            _hour++;
        }

        return results;
    }
}
