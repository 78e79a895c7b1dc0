/*
 * Parses the update server's JSON answer into a status code plus an optional version, url and md5.
 * Only the code is required; a missing value object leaves the other three fields null.
 */
package com.meizu.hybrid.update.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update server's answer to a check: {"code":200,"message":"","value":{"version":..,"url":..,"md5":..}}.
 * A url is given only when a newer package is published.
 */
public class UpdateBean {

    private int code;
    private String version;
    private String url;
    private String md5;

    public static UpdateBean parseToObject(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        UpdateBean updateBean = new UpdateBean();
        // getInt throws JSONException when "code" is absent or not a number, so the whole parse
        // fails.
        updateBean.code = jsonObject.getInt("code");
        // optJSONObject returns null when "value" is missing or is not an object.
        JSONObject value = jsonObject.optJSONObject("value");
        if (value != null) {
            // optString yields an empty string for an absent key. Inside a value object, missing
            // fields therefore become empty strings rather than null.
            updateBean.version = value.optString("version");
            updateBean.url = value.optString("url");
            updateBean.md5 = value.optString("md5");
        }
        return updateBean;
    }

    public int getCode() {
        return code;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
