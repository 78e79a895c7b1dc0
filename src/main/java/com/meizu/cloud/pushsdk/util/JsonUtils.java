/*
 * Turns a notification's JSON extras into a NotifyExtra. getNotifyExtra reads the "ctl" and
 * "statics" objects and flattens each with getParamsMap into a string map. It then copies
 * pushType, taskId and time from those maps.
 */
package com.meizu.cloud.pushsdk.util;

import com.meizu.cloud.pushsdk.notification.NotifyExtra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * A JSONException, such as a missing "ctl" or "statics", is printed and returns the
     * NotifyExtra with nothing set. Keys absent from the maps are passed as null.
     */
    public static NotifyExtra getNotifyExtra(String jsonString) {
        NotifyExtra notifyExtra = new NotifyExtra();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject ctl = jsonObject.getJSONObject("ctl");
            JSONObject statics = jsonObject.getJSONObject("statics");
            Map<String, String> ctlParams = getParamsMap(ctl);
            Map<String, String> staticsParams = getParamsMap(statics);
            notifyExtra.setPushType(ctlParams.get("pushType"));
            notifyExtra.setTaskId(staticsParams.get("taskId"));
            notifyExtra.setPushTimestamp(staticsParams.get("time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notifyExtra;
    }

    /**
     * Returns null when the key is missing or its value is not an object.
     */
    public static JSONObject getJsonObjectByKey(String key, JSONObject jsonObject) {
        JSONObject params = null;
        try {
            params = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public static Map<String, String> getParamsMap(JSONObject jsonObject) {
        Map<String, String> resultParms = new HashMap<>();
        try {
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
                String key = iterator.next();
                // getString turns non-string values into text. A failing key ends the loop, and
                // the entries read so far are returned.
                resultParms.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultParms;
    }
}
