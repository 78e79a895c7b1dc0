/*
 * Bridges the app's IBleDevice interface to the scale SDK singleton. The constructor loads this
 * device's id, code, name and page URL from the database by package name. init registers this
 * object as the SDK listener and sets the weight unit. scan, connect and disconnect then pass
 * straight to the SDK. onResponse turns SDK response codes into IBleCallback calls and JsonObject
 * messages. Stable weight readings are de-duplicated, forwarded, and, when every body-composition
 * value is non-zero, stored and followed by a sync request to ProxyService.
 */
package com.meizu.health.app.fenvatia;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.health.device.DeviceInfo;
import com.meizu.health.device.IBleCallback;
import com.meizu.health.device.IBleDevice;
import com.meizu.health.log.HLog;
import com.meizu.health.service.ProxyService;
import com.fenvatia.blesdk.external.BleBussinessDataCallback;
import com.fenvatia.blesdk.external.BleResponse;
import com.fenvatia.blesdk.external.BleUserBase;
import com.fenvatia.blesdk.external.ClientBleFactory;
import com.fenvatia.blesdk.external.WeightDetail;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Adapts the Fenvatia scale SDK to IBleDevice. Commands go to the ClientBleFactory singleton, and
 * SDK responses arrive in onResponse and are forwarded to the registered IBleCallback as
 * JsonObject messages.
 */
public class BleDeviceAdapter implements IBleDevice, BleBussinessDataCallback {
    private static String TAG = BleDeviceAdapter.class.getName();
    private String pkgName = null;
    private Context context = null;
    private IBleCallback iBleCallback;
    private String deviceCode;
    private String deviceName;
    private String h5Url;
    private int deviceId;
    private HealthDataDbHelper healthDataDbHelper;
    /**
     * Set only by connect. It must be non-empty for a reading to be stored in the database.
     */
    private String currConnectedAddress;
    /**
     * Holds the last accepted stable reading and its time, which onResponse uses to drop repeats.
     */
    private WeightDetail lastScaledWeightDetail;
    private long lastScaledTime;

    public BleDeviceAdapter(final Context context, final String pkgName) {
        this.context = context;
        this.pkgName = pkgName;
        healthDataDbHelper = HealthDataDbHelper.getInstance(context);

        JsonObject jsonObject = healthDataDbHelper.queryBleHardware(pkgName);
        // Gson's getAs* calls throw UnsupportedOperationException for elements that are not
        // primitives. The catch then leaves this field and the ones after it at null or 0.
        try {
            deviceId = jsonObject.get("deviceId").getAsInt();
            deviceCode = jsonObject.get("deviceCode").getAsString();
            deviceName = jsonObject.get("deviceName").getAsString();
            h5Url = jsonObject.get("h5Url").getAsString();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(boolean clearCurrentDevice) {
        HLog.d(TAG, "init");
        ClientBleFactory.getInstance().init(context.getApplicationContext());
        ClientBleFactory.getInstance().addBleBusinessListener(this);
        BleUserBase currentuser = new BleUserBase();
        short unit = 1;
        try {
            // If the setting is missing or not numeric, unit stays 1 (kg). A stored "2" gives unit
            // 2.
            unit = (short)Integer.parseInt(healthDataDbHelper.getUserSetting(HealthDataPerf.getUid(context), "weightStandard")); // 设置单位，1：kg；0：斤；2：lb
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentuser.setUnit(unit);
        ClientBleFactory.getInstance().setCurrentuser(currentuser);
        // Resets the failure counter that onResponse increments on DISCONNECT or FAIL.
        retryCount = 0;
    }

    @Override
    public void destroy() {
        HLog.d(TAG, "destroy");
        ClientBleFactory.getInstance().startdissConnTimer(1);  //断开连接
        ClientBleFactory.getInstance().Logout();  //退出
        // Once unregistered, this adapter gets no more onResponse calls from the SDK.
        ClientBleFactory.getInstance().removeBleBusinessListener(this);
    }

    @Override
    public void scan() {
        HLog.d(TAG, "scan");
        ClientBleFactory.getInstance().startConnTimer(context);
    }

    @Override
    public void stopScan() {
        HLog.d(TAG, "stopScan");
    }

    @Override
    public void connect(String Mac) {
        HLog.d(TAG, "connect, mac: " + Mac);
        currConnectedAddress = Mac;
        ClientBleFactory.getInstance().startConnAssignBle(Mac);
    }

    @Override
    public void disconnect() {
        HLog.d(TAG, "disconnect");
        ClientBleFactory.getInstance().startdissConnTimer(1); //断开连接
    }

    @Override
    public void setBind() {
        HLog.d(TAG, "setBind");
    }

    @Override
    public void setUnBind() {
        HLog.d(TAG, "setUnBind");
    }

    @Override
    public void send(String key, String value) {
        HLog.d(TAG, "send, cmd:" + key + ", param:" + value);
        // Only setWeightStandard is handled; other keys are only logged. The saved value is read
        // only in init, so a new unit reaches the SDK at the next init.
        if ( !TextUtils.isEmpty(key) && key.equals("setWeightStandard")) {
            if (value.equals("jin")) {
                healthDataDbHelper.saveUserSetting( HealthDataPerf.getUid(context), "weightStandard", "0");
            } else if(value.equals("kg")){
                healthDataDbHelper.saveUserSetting( HealthDataPerf.getUid(context), "weightStandard", "1");
            } else if(value.equals("lb")){
                healthDataDbHelper.saveUserSetting( HealthDataPerf.getUid(context), "weightStandard", "2");
            }
            
            // 设置成功后回调
            JsonObject alarm = new JsonObject();
            alarm.addProperty("data_key", "setAlarm");
            JsonObject data = new JsonObject();
            data.addProperty("id", 1);
            data.addProperty("status", 1);
            alarm.add("value", data);
            callbackReceive(alarm);            
        }
    }

    @Override
    public void ota(String url) {

    }
    
    private void callbackReceive(JsonObject msg) {
        // Messages are dropped while no callback has been set.
        if (iBleCallback != null) {
            iBleCallback.receive(msg);
        }
    }
    

    @Override
    public void setCallback(IBleCallback iBleCallback) {
        this.iBleCallback = iBleCallback;
    }

    int retryCount;

    @Override
    public void onResponse(BleResponse bleResponse) {
        HLog.d(TAG, "####### bleResponse.getCode(): " + bleResponse.getCode());
        if (bleResponse == null) {
            return;
        }
        // 处理连接和断开连接的code
        if (bleResponse.getCode() == BleResponse.BleResponseCode.BLEGATTSUCCESS) {
            if (iBleCallback != null) iBleCallback.onConnectDevice();
            // Reset on each successful GATT connection, so retryCount counts failures since the
            // last connection.
            retryCount = 0;
        } else if (bleResponse.getCode() == BleResponse.BleResponseCode.SUCCESS) {
            // 处理业务委托的code
            String str = bleResponse.getResult();// 解析的结果
            if (str == null || str.length() <= 0) {
                return;
            }
            // Replies to a user sync are handled by the manager's own listener and produce no
            // message here.
            if (bleResponse.hasSyncUser()) {
                return;
            } else if (bleResponse.hasScaleingData()) {
                if (iBleCallback != null) {
                    JsonObject scaling = new JsonObject();
                    scaling.addProperty("state", "scaling");
                    JsonObject weight = new JsonObject();
                    weight.addProperty("weight", bleResponse.getWeight());
                    scaling.add("value", weight);
                    iBleCallback.receive(scaling);
                }
            } else if (bleResponse.hasScaleStableData()) {// 秤端有数据
                BleResponse.BleResponseDataCode dataCode = bleResponse.getDataCode();
                if ((dataCode == BleResponse.BleResponseDataCode.USER_STABLE_DATA)) {
                    HLog.d(TAG, "####### USER_STABLE_DATA");
                    // 5秒内重复收到同一体重时忽略
                    if (lastScaledWeightDetail != null
                            && lastScaledWeightDetail.getWeight() == bleResponse
                            .getWeightDetail().getWeight()
                            && (System.currentTimeMillis() - lastScaledTime) < 5000) {
                        HLog.d(TAG, "####### USER_STABLE_DATA, retransmit data");
                        return;
                    }
                    lastScaledWeightDetail = bleResponse.getWeightDetail();
                    lastScaledTime = System.currentTimeMillis();
                    receiveScaledData(bleResponse);
                } else if (dataCode == BleResponse.BleResponseDataCode.USER_HISTORY_DATA) {
                    HLog.d(TAG, "####### USER_HISTORY_DATA");
                } else if (dataCode == BleResponse.BleResponseDataCode.OTHER_HISTORY_DATA) {
                    // History data from other users skips the de-duplication check and does not
                    // update the last-reading state.
                    HLog.d(TAG, "####### OTHER_HISTORY_DATA");

                    receiveScaledData(bleResponse);
                }
                return;
            }
        } else if (bleResponse.getCode() == BleResponse.BleResponseCode.DISCONNECT
                || bleResponse.getCode() == BleResponse.BleResponseCode.FAIL) {
            if (iBleCallback != null) {
                HLog.d(TAG, "onConnectError");
                iBleCallback.onConnectError("");
                // Incremented only while a callback is set.
                retryCount++;
                if (retryCount > 3) {
                    return;
                }
            }
        } else if (bleResponse.getCode() == BleResponse.BleResponseCode.FOUNDDEVICES) { // 扫描回调事件, 搜索到设备
            if (iBleCallback != null) {
                // Pairs the identity loaded in the constructor with the address and RSSI of the
                // device the scan found.
                final DeviceInfo deviceInfo = new DeviceInfo(deviceId, deviceCode, deviceName, bleResponse.getBleaddress(), bleResponse.getBleRssi());
                iBleCallback.onFindDevice(deviceInfo);
            }
        } else if (bleResponse.getCode() == BleResponse.BleResponseCode.STARTSCANNER) {
            if (iBleCallback != null) iBleCallback.onScan();
        }
    }

    private void receiveScaledData(BleResponse bleResponse) {
        JsonObject stable = new JsonObject();
        float weight = bleResponse.getWeightDetail().getWeight();  // 体重。
        // "#.0" keeps one decimal, so 60.46 becomes "60.5". Weight is stored as a string, while
        // the composition values stay numbers.
        DecimalFormat df = new DecimalFormat("#.0");
        stable.addProperty("weight", df.format((double)weight));
        float fat = bleResponse.getWeightDetail().getFat();// 脂肪。
        float visfat = bleResponse.getWeightDetail().getVisceralFat();// 内脂
        float protein = bleResponse.getWeightDetail().getProtein();// 蛋白质
        float water = bleResponse.getWeightDetail().getWater();// 水分
        float muscle = bleResponse.getWeightDetail().getMuscle(); // 肌肉
        float bone = bleResponse.getWeightDetail().getBone();    // 骨量
        float bmr = bleResponse.getWeightDetail().getBmr();     // 基础代谢
        float bodyAge = bleResponse.getWeightDetail().getSomaAge();// 身体年龄
        stable.addProperty("fat", fat);
        stable.addProperty("visfat", visfat);
        stable.addProperty("protein", protein);
        stable.addProperty("water", water);
        stable.addProperty("muscle", muscle);
        stable.addProperty("bone", bone);
        stable.addProperty("bmr", bmr);
        stable.addProperty("bodyAge", bodyAge);
        // One timestamp, taken at receipt, is used for the database row.
        final long timestamp = System.currentTimeMillis();

        // The UI gets the reading even when the zero check below keeps it out of the database.
        if (iBleCallback != null) {
            JsonObject record = new JsonObject();
            record.addProperty("state", "scaled");
            record.add("value", stable);
            iBleCallback.receive(record);
        }

        // 任一身体成分为0时不入库
        if ((fat == 0) || (visfat == 0) || (protein == 0)
                || (water == 0) || (muscle == 0) || (bone == 0)
                || (bmr == 0) || (bodyAge == 0)) {
            return;
        }

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Needs a logged-in uid and a connected address. The sync service below is started even if
        // this insert is skipped.
        if (HealthDataPerf.getUid(context) > 0 && !TextUtils.isEmpty(currConnectedAddress)) {
            healthDataDbHelper.insertRecord(HealthDataPerf.getUid(context), deviceId, currConnectedAddress, timestamp, "WEIGHT", stable.toString());
        }                    
        // 有新的数据时，立即触发同步操作
        final Intent mIntent = new Intent(context, ProxyService.class);
        mIntent.setAction("sync_health_record");
        context.startService(mIntent);
    }    
}
