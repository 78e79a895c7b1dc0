package com.meizu.health.main.ui.message;

import com.meizu.health.log.HLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message pushed to the app: {"code": n, "title": "...", "data": text or JSON}. Codes 0–2 are notices,
 * 3–5 system messages kept for the message page (code 3 belongs to the signed-in user).
 */
public class PushMessage {
    private int code;
    private String title;
    private Object data;
    private int uid;
    private long time;

    public static PushMessage parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if (!obj.has("code")) {
                return null;
            }
            PushMessage msg = new PushMessage();
            msg.code = obj.getInt("code");
            msg.title = obj.optString("title");
            msg.data = obj.has("data") ? obj.get("data") : "";
            msg.time = System.currentTimeMillis();
            return msg;
        } catch (JSONException | NullPointerException e) {
            HLog.e("PushMessage", "not a push message: " + json);
            return null;
        }
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public Object getData() {
        return data;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getTime() {
        return time;
    }
}
