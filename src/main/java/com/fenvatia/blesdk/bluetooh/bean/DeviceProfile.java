/*
 * Holds a device's configuration read from a JSON object: its name, product details, and the UUIDs
 * of the read and write services and characteristics used to reach it. The constructor reads every
 * field, but toJson writes back only the name and product details, so the UUIDs are lost on a
 * round trip through toJson.
 */
package com.fenvatia.blesdk.bluetooh.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备配置信息.
 */

public class DeviceProfile {

    private String deviceName;
    private String readFeaturesUuid;
    private String readServiceUuid;
    private String writeFeaturesUuid;
    private String writeServiceUuid;
    private String productName;
    private String description;
    private String imageUrl;
    private String buyUrl;

    /**
     * Filled from the all-lowercase keys and kept apart from the camel-case values above.
     */
    private String  readFeaturesUuidAlt;
    private String  readServiceUuidAlt;
    private String  writeFeaturesUuidAlt;
    private String  writeServiceUuidAlt;
    public String getReadFeaturesUuid() {
        return readFeaturesUuid;
    }

    public String getReadServiceUuid() {
        return readServiceUuid;
    }

    public String getWriteFeaturesUuid() {
        return writeFeaturesUuid;
    }

    public String getWriteServiceUuid() {
        return writeServiceUuid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * optString gives an empty string for a missing key, so absent fields are empty rather than
     * null. Each UUID is read under a camel-case key and an all-lowercase key into separate
     * fields, and neither overrides the other.
     */
    public DeviceProfile(JSONObject json) {
        this.deviceName = json.optString("deviceName");
        this.buyUrl = json.optString("productBuyUrl");
        this.description = json.optString("productDescription");
        this.imageUrl = json.optString("productImageUrl");
        this.productName = json.optString("productName");
        this.readFeaturesUuid = json.optString("readFeaturesUUID");
        this.readServiceUuid = json.optString("readServiceUUID");
        this.readFeaturesUuidAlt = json.optString("readfeaturesuuid");
        this.readServiceUuidAlt = json.optString("readserviceuuid");
        this.writeFeaturesUuid = json.optString("writeFeaturesUUID");
        this.writeServiceUuid = json.optString("writeServiceUUID");
        this.writeFeaturesUuidAlt = json.optString("writefeaturesuuid");
        this.writeServiceUuidAlt = json.optString("writeserviceuuid");
    }

    public String toJson() {
        JSONObject obj = new JSONObject();
        // If a put throws, the fields put before it are still serialized.
        try {
            obj.put("deviceName", this.deviceName);
            obj.put("productBuyUrl", this.buyUrl);
            obj.put("productDescription", this.description);
            obj.put("productImageUrl", this.imageUrl);
            obj.put("productName", this.productName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

}
