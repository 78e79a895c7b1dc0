/*
 * Reads a hybrid package config JSON into a bean holding name, version, package id and module id.
 * It can also pick one module's entry out of a JSON array by module name. It turns version strings
 * into integers so the update manager can compare the stored and bundled versions.
 */
package com.meizu.hybrid.update.bean;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFileBean {

    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_PACKAGE_ID = "id";
    private static final String JSON_KEY_APP_ID = "appId";
    private static final String JSON_KEY_MODULE_ID = "moduleId";
    private static final String JSON_KEY_MODULE_NAME = "moduleName";

    private String name;
    private String version;
    private int packageId;
    private int moduleId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * json格式转为ConfigFileBean对象
     * @throws JSONException
     */
    public static ConfigFileBean parseToObject(String json) throws JSONException {
        ConfigFileBean configFileBean = new ConfigFileBean();
        JSONObject jsonConfig = new JSONObject(json);
        configFileBean.setName(jsonConfig.optString(JSON_KEY_NAME));
        configFileBean.setVersion(jsonConfig.optString(JSON_KEY_VERSION));
        // "id" takes precedence over "appId". If neither key is present, packageId stays 0. A
        // missing name or version becomes an empty string.
        if (jsonConfig.has(JSON_KEY_PACKAGE_ID)) {
            configFileBean.setPackageId(jsonConfig.optInt(JSON_KEY_PACKAGE_ID));
        } else if (jsonConfig.has(JSON_KEY_APP_ID)) {
            configFileBean.setPackageId(jsonConfig.optInt(JSON_KEY_APP_ID));
        }
        // A missing or non-numeric moduleId becomes 0.
        configFileBean.setModuleId(jsonConfig.optInt(JSON_KEY_MODULE_ID));
        return configFileBean;
    }

    /**
     * 从JSONArray格式的配置中获取指定moduleName的配置JSONObject
     * @throws JSONException
     */
    public static JSONObject getSpecModuleConfigJSONObject(String json, String moduleName) throws JSONException {

        // Returns the first entry whose moduleName equals the argument, or null if none matches or
        // the argument is empty. An entry without moduleName throws and ends the search.
        JSONArray jsonModuleConfigArray = new JSONArray(json);
        int len = jsonModuleConfigArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonModuleConfigArray.getJSONObject(i);
            String tmpModuleName = jsonObject.getString(JSON_KEY_MODULE_NAME);
            if (!TextUtils.isEmpty(tmpModuleName) && !TextUtils.isEmpty(moduleName) && moduleName.equals(tmpModuleName)) {
                return jsonObject;
            }
        }

        return null;
    }

    /**
     * H5静态资源版本号转换整型辅助方法
     */
    public static int parseVersion2Code(String version) {

        // A plain integer is parsed as is. A dotted version weighs each part by 1000: "1.2.3"
        // becomes 1*1000000 + 2*1000 + 3 = 1002003. Empty input, a non-numeric part, or text
        // without dots gives 0.
        int code = 0;
        if (!TextUtils.isEmpty(version)) {
            try {
                code = Integer.parseInt(version);
            } catch (NumberFormatException e) {
                if (version.contains(".")) {
                    String[] temps = version.split("\\.");
                    int len = temps.length;
                    if (len > 0) {
                        try {
                            for (int i = 0; i < len; i++) {
                                // The number of parts changes the scale: "1.2" gives 1002 but
                                // "1.2.0" gives 1002000, and "1.1000" gives 2000, the same as
                                // "2.0".
                                code = (int) (code + Integer.parseInt(temps[i]) * Math.pow(1000, (len - 1 - i)));
                            }
                        } catch (NumberFormatException exc) {
                            return 0;
                        }
                    }
                }
            }
        }
        return code;
    }
}
