/*
 * Keeps pushed messages in a local SQLite table and serves them as Gson JSON, newest first. init
 * must run before any other method, since each one uses sHelper. Queries hand their results to the
 * listener straight away, on the calling thread. Every read adds userClause, bound to the
 * signed-in user's id, so a code-3 row is seen only by its own uid. Other codes are seen by
 * everyone.
 */
package com.meizu.health.main.ui.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.meizu.health.ucenter.UCenterMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored push messages (codes 3–5) behind the message page (web_push): save, the unread ones, pages of
 * previews by codes, one message's detail (which marks it read) and the unread count. A code-3 message is
 * only shown to the user it was stored for. Newest first.
 */
public class PushMessageDao {
    /**
     * A preview page holds 10 rows; start 20 gives the SQLite limit "20,10", the 21st to 30th
     * newest rows.
     */
    private static final int PAGE_SIZE = 10;
    private static final String TABLE = "push_message";
    /**
     * Set once by init; later init calls keep the first helper.
     */
    private static DbHelper sHelper;

    public interface QueryMsgListener {
        void onResult(List<JsonElement> result);
    }

    /**
     * Opens the store; the app does it at start (HPushManager.register).
     */
    public static synchronized void init(Context context) {
        if (sHelper == null) {
            // The application context is kept, so the helper does not hold on to the caller's
            // activity.
            sHelper = new DbHelper(context.getApplicationContext());
        }
    }

    public static void savePushMsg(PushMessage msg) {
        // Rows start unread. The uid comes from the message, so callers must set it before saving
        // a code-3 message.
        ContentValues values = new ContentValues();
        values.put("code", msg.getCode());
        values.put("uid", msg.getUid());
        values.put("title", msg.getTitle());
        // The data is stored as text, so a JSON object is saved as its JSON string and rebuilt by
        // toJson on reading.
        values.put("data", String.valueOf(msg.getData()));
        values.put("time", msg.getTime());
        values.put("read", 0);
        sHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The result holds one JsonArray: every unread message.
     */
    public static void getUnreadMsgArray(QueryMsgListener listener) {
        JsonArray array = new JsonArray();
        // No limit: every unread message visible to the current user is returned.
        for (JsonElement msg : query("read = 0 AND " + userClause(), new String[]{uid()}, null)) {
            array.add(msg);
        }
        List<JsonElement> result = new ArrayList<>();
        // The listener receives a one-element list whose element is the whole array.
        result.add(array);
        listener.onResult(result);
    }

    /**
     * A page of the messages with these codes, from position start.
     */
    public static void getPreviewMsg(int[] codes, Integer start, QueryMsgListener listener) {
        // A null or negative start reads from the first, newest row.
        int from = start == null || start < 0 ? 0 : start;
        listener.onResult(query(codeClause(codes), codeArgs(codes), from + "," + PAGE_SIZE));
    }

    /**
     * The result holds the message at this position among those with these codes (JsonNull if none); it is
     * marked read.
     */
    public static void getMsgDetail(int[] codes, Integer index, QueryMsgListener listener) {
        int at = index == null || index < 0 ? 0 : index;
        // "at,1" picks one row; index 3 gives the fourth newest message with these codes.
        List<JsonElement> found = query(codeClause(codes), codeArgs(codes), at + ",1");
        List<JsonElement> result = new ArrayList<>();
        if (found.isEmpty()) {
            result.add(JsonNull.INSTANCE);
        } else {
            JsonObject msg = found.get(0).getAsJsonObject();
            ContentValues values = new ContentValues();
            values.put("read", 1);
            // Marks the row read by its _id, which query exposed as "id".
            sHelper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{msg.get("id").getAsString()});
            // The returned copy shows the new state without a second query.
            msg.addProperty("read", true);
            result.add(msg);
        }
        listener.onResult(result);
    }

    public static int getUnreadMsgCount() {
        Cursor c = sHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE read = 0 AND " + userClause(),
                new String[]{uid()});
        try {
            // An empty result counts as 0; the cursor is closed either way.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static String uid() {
        return String.valueOf(UCenterMgr.get().getUserId());
    }

    private static String userClause() {
        // Rows with other codes pass for any user; code 3 passes only when its uid equals the
        // bound id.
        return "(code != 3 OR uid = ?)";
    }

    /**
     * Codes {4,5} give "code IN (?,?) AND (code != 3 OR uid = ?)".
     */
    private static String codeClause(int[] codes) {
        StringBuilder sb = new StringBuilder("code IN (");
        for (int i = 0; i < codes.length; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(") AND ").append(userClause()).toString();
    }

    private static String[] codeArgs(int[] codes) {
        // The arguments follow the placeholders' order: codes first, then the user id as the last
        // one.
        String[] args = new String[codes.length + 1];
        for (int i = 0; i < codes.length; i++) {
            args[i] = String.valueOf(codes[i]);
        }
        args[codes.length] = uid();
        return args;
    }

    private static List<JsonElement> query(String where, String[] args, String limit) {
        List<JsonElement> list = new ArrayList<>();
        // Rows with equal time fall back to the later insert first.
        Cursor c = sHelper.getReadableDatabase().query(TABLE, null, where, args, null, null, "time DESC, _id DESC", limit);
        try {
            while (c.moveToNext()) {
                JsonObject msg = new JsonObject();
                msg.addProperty("id", c.getLong(c.getColumnIndexOrThrow("_id")));
                msg.addProperty("code", c.getInt(c.getColumnIndexOrThrow("code")));
                msg.addProperty("title", c.getString(c.getColumnIndexOrThrow("title")));
                msg.add("data", toJson(c.getString(c.getColumnIndexOrThrow("data"))));
                msg.addProperty("time", c.getLong(c.getColumnIndexOrThrow("time")));
                // The stored 0/1 flag comes back as a boolean.
                msg.addProperty("read", c.getInt(c.getColumnIndexOrThrow("read")) != 0);
                list.add(msg);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Data stored as JSON text comes back as JSON, any other text as a string.
     */
    private static JsonElement toJson(String data) {
        // Only text starting with "{" or "[" is tried, so "42" stays a string.
        if (data != null && (data.startsWith("{") || data.startsWith("["))) {
            try {
                return new JsonParser().parse(data);
            } catch (RuntimeException e) {
                // plain text that only looks like JSON
            }
        }
        // A stored SQL NULL becomes JsonNull.
        return data == null ? JsonNull.INSTANCE : new JsonPrimitive(data);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "push_message.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // read defaults to 0, the unread state that savePushMsg also sets.
            db.execSQL("CREATE TABLE " + TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, code INTEGER, uid INTEGER, title TEXT, data TEXT, time INTEGER, read INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
