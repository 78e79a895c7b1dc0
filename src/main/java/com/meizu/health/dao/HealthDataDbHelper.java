/*
 * Stores health data in one SQLite file through a single shared helper. There are fixed tables for
 * Bluetooth hardware, user body data and user settings, plus two tables per user: records_<userId>
 * holds every measurement and last_record_<userId> keeps one pointer to the latest record per
 * device, address and bizCode. getInstance must run before any other method, because it opens the
 * static read and write handles they all use, and createUserTable must run for a user before any
 * record method touches that user's tables. Each record carries a flag: insertRecord writes N,
 * queryUnSyncRecord pages N rows, updateSyncFlag sets S, markDeleteFlag sets D and resetFlag puts
 * every row back to N.
 */
package com.meizu.health.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthDataDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "health_data.db";

	private static final int DATABASE_VERSION = 1;

	private static SQLiteDatabase sReadDB;

	private static SQLiteDatabase sWriteDB;

	private static HealthDataDbHelper sInstance;

	/**
	 * Key names for the fixed fields of each record object built below; clientId carries the row's
	 * _id.
	 */
	private String KEY_CLIENT_ID = "clientId";

	private String KEY_TIMESTAMP = "timeStamp";

	private String KEY_DEVICE_ID = "deviceId";

	private String KEY_DEVICE_ADDRESS = "deviceAddress";

	private String KEY_DEVICE_BIZCODE = "bizCode";


	private HealthDataDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so that concurrent first calls build one helper, and the static field keeps the
	 * application context rather than the caller's. The first call opens both handles, which can
	 * run onCreate and does disk work on the calling thread.
	 */
	public synchronized static HealthDataDbHelper getInstance(Context context) {

		if (null == sInstance) {
			sInstance = new HealthDataDbHelper(context.getApplicationContext());
			sReadDB = sInstance.getReadableDatabase();
			sWriteDB = sInstance.getWritableDatabase();
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file is first made. deviceId and deviceCode are
		// each UNIQUE, which is what turns a repeated device in insertBleHardware into a
		// replacement.
		db.execSQL("CREATE TABLE IF NOT EXISTS ble_hardware(deviceId INTEGER UNIQUE, deviceCode TEXT UNIQUE, deviceName TEXT, pkgName TEXT, h5Url TEXT)");//蓝牙设备表;
		db.execSQL("CREATE TABLE IF NOT EXISTS user_body(userId INTEGER UNIQUE, height DOUBLE, weight DOUBLE, age INTEGER, sex TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS user_setting(userId INTEGER, key TEXT, value TEXT)");
	}

	/**
	 * With DATABASE_VERSION at 1 this is never called; raising the version while this stays empty
	 * leaves existing tables as they are, so schema changes in onCreate reach only new installs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void saveUserSetting(int userId,String key,String value){
		String selection = "userId = ? AND key = ?";
		String[] selectionArgs = { String.valueOf(userId),key };
		Cursor cursor = sWriteDB.query("user_setting", null, selection,selectionArgs, null, null, null);
		// user_setting has no unique key, so a match on userId and key updates value in place and
		// anything else inserts a new row; this keeps one row per pair as long as every write goes
		// through here.
		if(cursor.getCount() > 0){
			ContentValues values = new ContentValues();
			values.put("value", value);
			long updatedRows = sWriteDB.update("user_setting", values, selection, selectionArgs);
		}else{
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("key", key);
			values.put("value", value);
			sWriteDB.insert("user_setting", null, values);
		}
		cursor.close();
	}

	/**
	 * Returns an empty string when nothing matches; index 2 is value in user_setting's userId,
	 * key, value column order.
	 */
	public String getUserSetting(int userId,String key){
		String value = "";
		String selection = "userId = ? AND key = ?";
		String[] selectionArgs = { String.valueOf(userId),key };
		String limit = "1";
		Cursor cursor = sReadDB.query("user_setting", null, selection,selectionArgs, null, null, null,limit);
		if(cursor.getCount() > 0){
			while(cursor.moveToNext()){
				value = cursor.getString(2);
			}
		}
		cursor.close();

		return value;
	}

	/**
	 * 插入用户身材数据信息
	 * @param userId
	 * @param height
	 * @param weight
	 * @param age
	 * @param sex
	 */
	public void insertUserBody(int userId, float height, float weight, int age, String sex){
		// userId is UNIQUE in user_body, so a second call for the same user replaces all four
		// stored fields.
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		values.put("height", height);
		values.put("weight", weight);
		values.put("age", age);
		values.put("sex", sex);
		sWriteDB.insertWithOnConflict("user_body", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 查询用户的基本信息
	 * @param userId
	 * @return
	 */
	public JsonObject queryUserBody(int userId){
		// Returns an empty object, not null, when the user has no row, so callers must check for
		// missing properties; columns 1 to 4 follow the CREATE TABLE order.
		JsonObject json = new JsonObject();
		String selection = "userId = ?";
		String[] selectionArgs = {String.valueOf(userId)};
		String limit = "1";
		Cursor cursor = sReadDB.query("user_body",null,selection,selectionArgs,null,null,null,limit);
		while(cursor.moveToNext()){
			float height = cursor.getFloat(1);
			float weight = cursor.getFloat(2);
			int age = cursor.getInt(3);
			String sex = cursor.getString(4);

			json.addProperty("height",height);
			json.addProperty("weight",weight);
			json.addProperty("age",age);
			json.addProperty("sex",sex);
		}
		cursor.close();
		return json;
	}

	/**
	 * 插入硬件基础数据
	 * @param deviceId
	 * @param deviceCode
	 * @param deviceName
	 * @param pkgName
	 */
	public void insertBleHardware(int deviceId, String deviceCode, String deviceName, String pkgName){
		// REPLACE deletes any row clashing on deviceId or deviceCode before inserting, and h5Url
		// is not set here, so an h5Url saved by updateBleHardware is lost when the device is
		// inserted again.
		ContentValues values = new ContentValues();
		values.put("deviceId",deviceId);
		values.put("deviceCode", deviceCode);
		values.put("deviceName", deviceName);
		values.put("pkgName",pkgName);
		sWriteDB.insertWithOnConflict("ble_hardware", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 更新硬件片段信息
	 * @param deviceId
	 * @param h5Url
	 */
	public void updateBleHardware(int deviceId, String h5Url){
		// Changes only h5Url; when no row has this deviceId nothing is written, so
		// insertBleHardware has to come first.
		ContentValues values = new ContentValues();
		values.put("h5Url", h5Url);
		String selection = "deviceId = ?";
		String[] selectionArgs = { String.valueOf(deviceId) };
		long updatedRows = sWriteDB.update("ble_hardware", values, selection, selectionArgs);
	}

	/**
	 * 查询蓝牙设备
	 * @param deviceId
	 */
	public JsonObject queryBleHardware(int deviceId){
		// Returns null, not an empty object, when no device matches; deviceId in the result echoes
		// the argument.
		JsonObject obj = null;
		String selection = "deviceId = ?";
		String[] selectionArgs = { String.valueOf(deviceId) };
		String limit = "1";
		Cursor cursor = sReadDB.query("ble_hardware",null,selection,selectionArgs,null,null,null,limit);
		if(cursor.getCount() > 0){
			obj = new JsonObject();
			while(cursor.moveToNext()){
				String deviceCode = cursor.getString(1);
				String deviceName = cursor.getString(2);
				String pkgName = cursor.getString(3);
				String h5Url = cursor.getString(4);

				obj.addProperty("deviceId",deviceId);
				obj.addProperty("deviceCode",deviceCode);
				obj.addProperty("deviceName",deviceName);
				obj.addProperty("pkgName",pkgName);
				obj.addProperty("h5Url",h5Url);
			}
		}
		cursor.close();
		return obj;
	}

	/**
	 * 查询蓝牙设备
	 * @param pkgName
	 */
	public JsonObject queryBleHardware(String pkgName){
		// pkgName is not UNIQUE, so when several devices share one, LIMIT 1 with no ORDER BY
		// returns whichever row SQLite yields first.
		JsonObject obj = null;
		String selection = "pkgName = ?";
		String[] selectionArgs = { pkgName };
		String limit = "1";
		Cursor cursor = sReadDB.query("ble_hardware",null,selection,selectionArgs,null,null,null,limit);
		if(cursor.getCount() > 0){
			obj = new JsonObject();
			while(cursor.moveToNext()){
				int deviceId = cursor.getInt(0);
				String deviceCode = cursor.getString(1);
				String deviceName = cursor.getString(2);
				String h5Url = cursor.getString(4);

				obj.addProperty("deviceId",deviceId);
				obj.addProperty("deviceCode",deviceCode);
				obj.addProperty("deviceName",deviceName);
				obj.addProperty("pkgName",pkgName);
				obj.addProperty("h5Url",h5Url);
			}
		}
		cursor.close();
		return obj;
	}

	/**
	 * Table names are the prefix plus the id, so userId 42 gives records_42 and last_record_42,
	 * and IF NOT EXISTS turns repeat calls into no-ops. records_ uses AUTOINCREMENT, so a deleted
	 * _id is not handed out again.
	 */
	public void createUserTable(int userId) {
		sWriteDB.execSQL("CREATE TABLE IF NOT EXISTS records_" + userId
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId INTEGER, deviceAddress TEXT, timeStamp INTEGER, bizCode TEXT, value TEXT, flag TEXT)");
		sWriteDB.execSQL("CREATE TABLE IF NOT EXISTS last_record_" + userId
				+ "(deviceId INTEGER, deviceAddress TEXT, timeStamp INTEGER, bizCode TEXT, recordId TEXT)");

	}

	/**
	 * New rows start at flag N, the state queryUnSyncRecord selects. If the insert is refused,
	 * CONFLICT_IGNORE returns -1 and that -1 still becomes the pointer's recordId, which
	 * queryLastRecord then treats as no record because it needs a positive id.
	 */
	public void insertRecord(int userId, int deviceId, String deviceAddress, long timeStamp, String bizCode,
			String value) {
		ContentValues values = new ContentValues();
		values.put("deviceId", deviceId);
		values.put("deviceAddress", deviceAddress);
		values.put("timeStamp", timeStamp);
		values.put("bizCode", bizCode);
		values.put("value", value);
		values.put("flag", "N");
		long rowid = sWriteDB.insertWithOnConflict("records_" + userId, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		insertLastRecord(userId, deviceId, deviceAddress, timeStamp, bizCode, rowid);
	}

	/**
	 * Keeps one pointer row per deviceId, deviceAddress and bizCode: an existing row gets the new
	 * timeStamp and recordId, otherwise a row is added. The latest call wins even when its
	 * timeStamp is older than the stored one.
	 */
	private void insertLastRecord(int userId, int deviceId, String deviceAddress, long timeStamp, String bizCode,
			long recordId) {
		String selection = "deviceId = ? AND deviceAddress = ? AND bizCode = ?";
		String[] selectionArgs = { String.valueOf(deviceId), deviceAddress, bizCode };
		String limit = "1";
		Cursor cursor = sWriteDB.query("last_record_" + userId, null, selection, selectionArgs, null, null, null,
				limit);
		if (cursor.getCount() > 0) {
			ContentValues values = new ContentValues();
			values.put("timeStamp", timeStamp);
			values.put("recordId", recordId);
			long updatedRows = sWriteDB.update("last_record_" + userId, values, selection, selectionArgs);
		} else {
			ContentValues values = new ContentValues();
			values.put("deviceId", deviceId);
			values.put("deviceAddress", deviceAddress);
			values.put("timeStamp", timeStamp);
			values.put("bizCode", bizCode);
			values.put("recordId", recordId);
			sWriteDB.insertWithOnConflict("last_record_" + userId, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		cursor.close();

	}

	/**
	 * Filters by deviceId always, and by deviceAddress and bizCode only when they are non-empty.
	 * For example, deviceId 3, an empty address and bizCode "bp" give "deviceId = ? AND bizCode =
	 * ?" with {"3","bp"}. When a filter is left out, several pointers can match and one is taken
	 * without ordering. Null comes back when no pointer matches or its recordId is not positive;
	 * otherwise queryRecord loads the full record.
	 */
	public JsonObject queryLastRecord(int userId, int deviceId, String deviceAddress, String bizCode) {
		List<String> selectionList = new ArrayList<String>();
		List<String> selectionsArgsList = new ArrayList<String>();
		selectionList.add("deviceId = ?");
		selectionsArgsList.add(String.valueOf(deviceId));
		if (!TextUtils.isEmpty(deviceAddress)) {
			selectionList.add("deviceAddress = ?");
			selectionsArgsList.add(deviceAddress);
		}
		if (!TextUtils.isEmpty(bizCode)) {
			selectionList.add("bizCode = ?");
			selectionsArgsList.add(bizCode);
		}
		String selection = "";
		int i = 0;
		for (String e : selectionList) {
			if (i == selectionList.size() - 1) {
				selection += e;
			} else {
				selection += e + " AND ";
			}
			i++;
		}
		String[] selectionsArgs = new String[selectionsArgsList.size()];
		selectionsArgs = selectionsArgsList.toArray(selectionsArgs);
		String limit = "1";
		int recordId = 0;
		String orderBy = null;
		Cursor cursor = sReadDB.query("last_record_" + userId, null, selection, selectionsArgs, null, null, orderBy,
				limit);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// recordId is a TEXT column; getInt converts it, so "17" yields 17.
				recordId = cursor.getInt(4);
			}
		}
		cursor.close();

		return recordId > 0 ? queryRecord(userId, recordId) : null;
	}

	/**
	 * Returns up to 10 records, newest first, from _id upwards inclusive, leaving out D rows.
	 * bizCode in each object is the argument, not the stored column. Each value is a JSON object;
	 * its numbers (also written as text) come back as floats, other fields as stored.
	 */
	public JsonArray queryRecords(int userId, int _id, int deviceId, String bizCode){
		// An _id of 0 or less drops the lower bound and an empty bizCode drops its filter, while
		// deviceId and flag are always checked. For example, _id 5, an empty bizCode and deviceId
		// 2 give "_id >= ? AND deviceId = ? AND flag != ?" with {"5","2","D"}.
		JsonArray array = new JsonArray();
		List<String> selectionList = new ArrayList<>();
		List<String> selectionsArgsList = new ArrayList<>();
		if(_id > 0) {
			selectionList.add("_id >= ?");
			selectionsArgsList.add(String.valueOf(_id));
		}
		if(!TextUtils.isEmpty(bizCode)){
			selectionList.add("bizCode = ?");
			selectionsArgsList.add(bizCode);
		}
		selectionList.add("deviceId = ?");
		selectionsArgsList.add(String.valueOf(deviceId));
		selectionList.add("flag != ?");
		selectionsArgsList.add("D");
		String selection = "";
		int i = 0;
		for(String e: selectionList){
			if(i == selectionList.size() - 1){
				selection += e;
			}else{
				selection += e + " AND ";
			}
			i++;
		}

		String[] selectionsArgs = new String[selectionsArgsList.size()];
		selectionsArgs = selectionsArgsList.toArray(selectionsArgs);
		String orderBy = "_id DESC";
		String limit = "10";
		// DESC with LIMIT 10 keeps the ten highest ids, so when more rows match, the ones nearest
		// the _id bound are the ones dropped.
		Cursor cursor = sReadDB.query("records_" + userId, null, selection, selectionsArgs,null,null, orderBy,limit);
		while(cursor.moveToNext()){
			JsonObject obj = new JsonObject();
			int clientId = cursor.getInt(0);
			String deviceAddress = cursor.getString(2);
			long timeStamp = cursor.getLong(3);
			String value = cursor.getString(5);

			obj.addProperty(KEY_CLIENT_ID,clientId);
			obj.addProperty(KEY_DEVICE_ID,deviceId);
			obj.addProperty(KEY_DEVICE_ADDRESS,deviceAddress);
			obj.addProperty(KEY_TIMESTAMP,timeStamp);
			obj.addProperty(KEY_DEVICE_BIZCODE,bizCode);

			JsonParser parser = new JsonParser();
			// The stored value must be JSON object text; otherwise the parse or getAsJsonObject
			// throws out of this method.
			JsonObject jObject = parser.parse(value).getAsJsonObject();
			Set<Map.Entry<String, JsonElement>> entries = jObject.entrySet();
			for(Map.Entry<String,JsonElement> e: entries){
				// getAsFloat accepts numbers, numeric strings and one-element arrays, so
				// {"sys":"120"} yields 120.0 and [72] yields 72.0. Other values throw one of the
				// caught exceptions and are copied as they are. A value key equal to a fixed key
				// overwrites it.
				try {
					obj.addProperty(e.getKey(),e.getValue().getAsFloat());
				} catch (NumberFormatException | UnsupportedOperationException | IllegalStateException notNumber) {
					obj.add(e.getKey(), e.getValue());
				}
			}
			array.add(obj);
		}
		cursor.close();
		return array;
	}

	/**
	 * Copies value fields as parsed, without the float conversion queryRecords applies, and takes
	 * bizCode from the stored column. An _id of -1 drops the condition, so the newest row is
	 * returned; no match gives an empty object, not null.
	 */
	private JsonObject queryRecord(int userId, int _id) {
		JsonObject obj = new JsonObject();
		List<String> selectionList = new ArrayList<String>();
		List<String> selectionsArgsList = new ArrayList<String>();
		if(_id != -1) {
			selectionList.add("_id = ?");
			selectionsArgsList.add(String.valueOf(_id));
		}
		String selection = "";
		int i = 0;
		for (String e : selectionList) {
			if (i == selectionList.size() - 1) {
				selection += e;
			} else {
				selection += e + " AND ";
			}
			i++;
		}

		String[] selectionsArgs = new String[selectionsArgsList.size()];
		selectionsArgs = selectionsArgsList.toArray(selectionsArgs);
		String orderBy = "_id DESC";
		String limitClause = "1";
		Cursor cursor = sReadDB.query("records_" + userId, null, selection, selectionsArgs,null,null, orderBy,limitClause);
		while (cursor.moveToNext()) {
			int clientId = cursor.getInt(0);
			int deviceId = cursor.getInt(1);
			String deviceAddress = cursor.getString(2);
			long timeStamp = cursor.getLong(3);
			String bizCode = cursor.getString(4);
			String value = cursor.getString(5);

			obj.addProperty(KEY_CLIENT_ID, clientId);
			obj.addProperty(KEY_DEVICE_ID, deviceId);
			obj.addProperty(KEY_DEVICE_ADDRESS, deviceAddress);
			obj.addProperty(KEY_TIMESTAMP, timeStamp);
			obj.addProperty(KEY_DEVICE_BIZCODE, bizCode);

			JsonParser parser = new JsonParser();
			JsonObject jObject = parser.parse(value).getAsJsonObject();
			Set<Map.Entry<String, JsonElement>> entries = jObject.entrySet();

			for (Map.Entry<String, JsonElement> e : entries) {
				obj.add(e.getKey(), e.getValue());
			}
		}

		cursor.close();
		return obj;
	}

	/**
	 * Returns at most 20 flag-N rows with _id above localAnchor in ascending order, so the largest
	 * clientId of one page is the anchor for the next, and anchor 0 starts at the first N row.
	 * Rows marked S or D are never returned.
	 */
	public JSONArray queryUnSyncRecord(int userId, int localAnchor) {
		String selection = "flag = ? AND _id > ?";
		String[] selectionArgs = { "N", String.valueOf(localAnchor) };
		String orderBy = "_id ASC";
		String limit = "20";
		Cursor cursor = sReadDB
				.query("records_" + userId, null, selection, selectionArgs, null, null, orderBy, limit);
		JSONArray json = new JSONArray();
		while (cursor.moveToNext()) {
			JSONObject obj = new JSONObject();
			int clientId = cursor.getInt(0);
			int deviceId = cursor.getInt(1);
			String deviceAddress = cursor.getString(2);
			long timeStamp = cursor.getLong(3);
			String bizCode = cursor.getString(4);
			String value = cursor.getString(5);

			try {
				obj.put(KEY_CLIENT_ID, clientId);
				obj.put(KEY_DEVICE_ID, deviceId);
				obj.put(KEY_DEVICE_ADDRESS, deviceAddress);
				obj.put(KEY_TIMESTAMP, timeStamp);
				obj.put(KEY_DEVICE_BIZCODE, bizCode);

				JSONObject jObject = new JSONObject(value);
				Iterator<?> keys = jObject.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					obj.put(key, jObject.get(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json.put(obj);

		}
		cursor.close();
		return json;
	}

	/**
	 * One placeholder per id, joined with OR: [4, 7] gives "_id = ? OR _id = ?" with {"4","7"},
	 * and those rows become S so queryUnSyncRecord skips them. An empty list leaves the selection
	 * empty, which update treats as no WHERE clause, so every row is marked.
	 */
	public int updateSyncFlag(int userId, List<Integer> anchors) {
		ContentValues values = new ContentValues();
		values.put("flag", "S");
		String selection = "";
		String[] selectionArgs = new String[anchors.size()];

		for (int i = 0; i < anchors.size(); i++) {
			if (i == anchors.size() - 1) {
				selection += "_id = ?";
			} else {
				selection += "_id = ? OR ";
			}
			selectionArgs[i] = String.valueOf(anchors.get(i));
		}

		int updateRows = sWriteDB.update("records_" + userId, values, selection, selectionArgs);
		return updateRows;
	}

	/**
	 * A soft delete: queryRecords and queryUnSyncRecord stop returning the row, but the
	 * last_record pointer is unchanged, so queryLastRecord can still load it.
	 */
	public int markDeleteFlag(int userId, int _id) {
		ContentValues values = new ContentValues();
		values.put("flag", "D");

		String selection = "_id  = ?";
		String[] selectionArgs = { String.valueOf(_id) };

		int updateRows = sWriteDB.update("records_" + userId, values, selection, selectionArgs);
		return updateRows;
	}

	/**
	 * Removes the row itself; a last_record pointer to it stays, and queryLastRecord for that key
	 * then returns an empty object because queryRecord finds nothing.
	 */
	public int deleteRecord(int userId, int _id) {
		String selection = "_id  = ?";
		String[] selectionArgs = { String.valueOf(_id) };

		int deleteRows = sWriteDB.delete("records_" + userId, selection, selectionArgs);
		return deleteRows;
	}

	/**
	 * Sets every row, including those marked S or D, back to N, so all of them show in
	 * queryRecords again and queryUnSyncRecord returns them again.
	 */
	public int resetFlag(int userId) {
		ContentValues values = new ContentValues();
		values.put("flag", "N");

		int updateRows = sWriteDB.update("records_" + userId, values, null, null);
		return updateRows;
	}
}
