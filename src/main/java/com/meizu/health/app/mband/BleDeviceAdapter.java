/*
 * Drives a bonded fitness band over Bluetooth LE for the hybrid pages. send() turns page commands
 * into DsBluetoothConnector calls; the connector's callbacks (OnCallBack, OnStateCallBack and the
 * data callbacks) turn band replies into JSON objects with a data_key and a value, which go to the
 * IBleCallback through callbackReceive. Scanning, rescans, forced disconnects and the sync
 * watchdog are all timed messages on one BleHandler, and each starter removes its pending message
 * before posting, so at most one of each is queued. currUseAddress, isOTA and keepDisconnect
 * together decide whether a dropped link is rescanned and reconnected. init() must run before
 * send() or connect(), because it creates the connector and reads userId.
 */
package com.meizu.health.app.mband;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.text.TextUtils;
import android.util.Log;

import com.desay.corn.blelab.DesayLog;
import com.desay.corn.blelab.DsBluetoothConnector;
import com.desay.corn.blelab.HeartRateData;
import com.desay.corn.blelab.SleepBuilder;
import com.desay.corn.blelab.SleepData;
import com.desay.corn.blelab.SportsData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.health.device.DeviceInfo;
import com.meizu.health.device.IBleCallback;
import com.meizu.health.device.IBleDevice;
import com.meizu.health.log.HLog;
import com.meizu.health.service.ProxyService;
import com.meizu.health.stepcount.StepService;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BleDeviceAdapter implements IBleDevice, DsBluetoothConnector.OnBLECallBackListener {

    private static String TAG = BleDeviceAdapter.class.getName();
    private Context context;
    private HealthDataDbHelper healthDataDbHelper;
    private BandDbHelper bandDbHelper;
    private BleHandler mBleHandler;
    private IBleCallback iBleCallback;
    /**
     * deviceCode, deviceName and deviceId come from the hardware table in the constructor and
     * label every DeviceInfo and stored record; deviceModel is the advertised name of the last
     * accepted device.
     */
    private String deviceCode;
    private String deviceName;
    private String deviceModel;
    private int deviceId;
    /**
     * Address of the band in use: set by connection callbacks, used for reconnects, record keys,
     * step write-back and ota(), and cleared by init(true) and setUnBind.
     */
    private String currUseAddress;
    private DsBluetoothConnector mDsBluetoothConnector;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Uid read in init(); it keys every saved setting and record, and records are only written
     * while it is positive.
     */
    private int userId;
    /**
     * Message codes for BleHandler; code removes a pending message before re-posting it, so timers
     * replace each other instead of stacking.
     */
    private int START_SCAN = 1;
    private int STOP_SCAN = 2;
    private int DISCONNECT = 3;
    private int SYNC_DATA_TIMEOUT = 4;

    /**
     * Set when the band accepts OTA mode (event 1028) and cleared by the outOTA command; while
     * set, connection callbacks neither track the address nor schedule rescans.
     */
    private boolean isOTA = false;
    /**
     * Set by disconnect() and cleared by connect(), so a link the user dropped is neither
     * rescanned nor allowed to overwrite currUseAddress.
     */
    private boolean keepDisconnect = false;

    /**
     * sitSetting, sportsAimSetting and heightAndWeightSetting hold what the last command sent;
     * each is saved to user settings only when the band confirms it (events 1010, 1013 and 1024).
     */
    private String sitSetting;

    private int sportsAimSetting;

    /**
     * Last alarm as id,enable,cycleTime,alarmTime, merged into the stored alarms list by setAlarm.
     */
    private String alarmSetting;

    private JsonObject heightAndWeightSetting;

    /**
     * -100 matches no BluetoothProfile state, so until the first connection callback setAlarm
     * treats the band as not connected.
     */
    private int connState = -100;

    /**
     * Sleep pieces gathered between a syncData command and event 999: cleared when a sync starts
     * and turned into sessions when it ends.
     */
    private List<SleepData> sleepChips = new ArrayList<SleepData>();

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                HLog.d(TAG, "name = " + device.getName() + ",address = " + device.getAddress());
                // Only devices whose advertised name matches one of the accepted models, or whose
                // address equals the one fixed address, are reported and can trigger a reconnect.
                if (device.getName() != null && (device.getName().startsWith("B521") || device.getName().equals("R23") || device.getName().equals("Meizu H1")) || device.getAddress().equals("D1:C9:A7:3A:A3:BE")) {
                    deviceModel = device.getName();
                    if (iBleCallback != null) {
                        DeviceInfo deviceInfo = new DeviceInfo(deviceId, deviceCode, deviceName, deviceModel, device.getAddress(), rssi);
                        iBleCallback.onFindDevice(deviceInfo);
                    }
                    // With a remembered address, each accepted advertisement calls connect() on
                    // that remembered address, not on the device just seen; this is how a dropped
                    // band is reconnected after a rescan.
                    if (currUseAddress != null) {
                        connect(currUseAddress);
                    }
                }
            }

        }
    };

    /**
     * Routes the connector library's own log lines into HLog.
     */
    private DesayLog.OnLogCallBackListener logCallBackListener=new DesayLog.OnLogCallBackListener() {
        @Override
        public void OnCallBack(String s) {
            HLog.d("DesayLog", s);
        }
    };

    /**
     * Looks up the hardware row for this package. If a field is not a plain value, the exception
     * is caught, and that field and the ones after it keep their defaults.
     */
    public BleDeviceAdapter(Context context, String packageName) {
        this.context = context;
        healthDataDbHelper = HealthDataDbHelper.getInstance(this.context);
        bandDbHelper = BandDbHelper.getInstance(this.context);
        JsonObject object = healthDataDbHelper.queryBleHardware(packageName);
        try {
            this.deviceId = object.get("deviceId").getAsInt();
            this.deviceCode = object.get("deviceCode").getAsString();
            this.deviceName = object.get("deviceName").getAsString();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // every timed step runs on that thread.
        mBleHandler = new BleHandler();
    }

    /**
     * Starting: if the adapter refuses the scan, it is retried after 5 s; if the scan starts, it
     * is stopped after 30 s. Stopping cancels both pending messages, stops the scan and tells the
     * callback through onStopScan. The adapter is fetched again on every call.
     */
    private void scanLeDevice(boolean enable) {
        HLog.d(TAG, "scanLeDevice, " + enable);
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (enable) {
            boolean scanned = mBluetoothAdapter.startLeScan(mLeScanCallback);
            if (!scanned) {
                mBleHandler.removeMessages(START_SCAN);
                mBleHandler.sendEmptyMessageDelayed(START_SCAN, 5 * 1000);
            } else {
                mBleHandler.removeMessages(STOP_SCAN);
                mBleHandler.sendEmptyMessageDelayed(STOP_SCAN, 30 * 1000);
            }
        } else {
            mBleHandler.removeMessages(START_SCAN);
            mBleHandler.removeMessages(STOP_SCAN);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (iBleCallback != null) {
                iBleCallback.onStopScan();
            }
        }
    }

    /**
     * Registers this object as the connector's listener and reads the uid; call it again after a
     * user change. clearCurrentDevice forgets the remembered address, so no automatic reconnect
     * happens until a new connection.
     */
    @Override
    public void init(boolean clearCurrentDevice) {
        mDsBluetoothConnector = DsBluetoothConnector.getInstance(context);
        mDsBluetoothConnector.setOnBLECallBackListener(this);
        mDsBluetoothConnector.setDEBUG(false);
        DesayLog.setOnLogCallBackListener(logCallBackListener);
        userId = HealthDataPerf.getUid(context);
        if (clearCurrentDevice) {
            currUseAddress = null;
        }
    }

    /**
     * Stops scanning and drops every pending timed message so nothing fires after teardown; the
     * link itself is left as it is.
     */
    public void destroy() {
        scanLeDevice(false);
        mBleHandler.removeMessages(START_SCAN);
        mBleHandler.removeMessages(STOP_SCAN);
        mBleHandler.removeMessages(DISCONNECT);
        mBleHandler.removeMessages(SYNC_DATA_TIMEOUT);
    }

    /**
     * With a remembered address, the page is told after 1 s that this device was found (rssi -1),
     * even if it is not advertising, and a real scan starts at once.
     */
    public void scan() {
        if (currUseAddress != null) {
            mBleHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo deviceInfo = new DeviceInfo(deviceId, deviceCode, deviceName, deviceModel, currUseAddress, -1);
                    if (iBleCallback != null) {
                        iBleCallback.onFindDevice(deviceInfo);
                    }
                }
            }, 1 * 1000);
        }
        scanLeDevice(true);
    }

    public void stopScan() {
        scanLeDevice(false);
    }

    public void connect(String address) {
        HLog.d(TAG, "connect:" + address);
        mDsBluetoothConnector.connect(address);
        // Clearing keepDisconnect turns address tracking and automatic rescans back on in
        // OnConnectCallBack.
        keepDisconnect = false;
    }

    public void disconnect() {
        HLog.d(TAG, "disconnect");
        // Pending rescans and forced disconnects are cancelled, and keepDisconnect is set before
        // the link drops, so the coming DISCONNECTED callback neither rescans nor replaces
        // currUseAddress.
        mBleHandler.removeMessages(START_SCAN);
        mBleHandler.removeMessages(DISCONNECT);
        scanLeDevice(false);
        keepDisconnect = true;
        if (mDsBluetoothConnector != null) {
            mDsBluetoothConnector.disconnect();
        }
    }

    /**
     * Asks the band to bind and arms a 10 s forced disconnect; event 1004 success cancels it, and
     * failure replaces it with a 1 s one.
     */
    public void setBind() {
        HLog.d(TAG, "########## setBind");
        mDsBluetoothConnector.bindMyBand();
        mBleHandler.removeMessages(DISCONNECT);
        mBleHandler.sendEmptyMessageDelayed(DISCONNECT, 10 * 1000);
    }

    /**
     * Writes an empty bound address, drops and forgets the link, then asks StepService to start
     * again; a successful bind (event 1004) is what stops it.
     */
    public void setUnBind() {
        HLog.d(TAG, "########## setUnBind");
        setBindBand("");
        disconnect();
        currUseAddress = null;
        Intent intent = new Intent();
        intent.setAction("com.meizu.health.start_step_service");
        intent.setClass(context, StepService.class);
        context.startService(intent);
    }

    /**
     * Dispatches one page command by name; most commands only start a band request, and the answer
     * arrives later through OnCallBack or OnStateCallBack under a data_key. An empty or unknown
     * cmd does nothing, and param is read per command as a number, JSON or "0"/"1".
     */
    public void send(String cmd, String param) {
        HLog.d(TAG, "send, cmd:" + cmd + ", param:" + param);
        if (!TextUtils.isEmpty(cmd)) {
            if (cmd.equals("checkBattery")) {
                mDsBluetoothConnector.checkBandBattry();
            } else if (cmd.equals("currentSportsData")) {
                mDsBluetoothConnector.getBandTotalSteps(0);
            } else if (cmd.equals("setSportsAim")) {
                // Kept so that event 1013 can save it once the band accepts it; a non-numeric
                // param throws NumberFormatException.
                sportsAimSetting = Integer.valueOf(param);
                mDsBluetoothConnector.setBandSportsAim(sportsAimSetting);
            } else if (cmd.equals("setAlarm")) {
                // Not connected: it replies at once with status 0 and id 1, whatever id was asked
                // for, and changes nothing.
                if (connState != BluetoothProfile.STATE_CONNECTED) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "setAlarm");
                    JsonObject object = new JsonObject();
                    object.addProperty("id", 1);
                    object.addProperty("status", 0);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                } else {
                    JsonParser parser = new JsonParser();
                    JsonObject o = parser.parse(param).getAsJsonObject();
                    int id = o.get("id").getAsInt();
                    int enable = o.get("enable").getAsInt();
                    String cycleTime = o.get("cycleTime").getAsString();
                    String alarmTime = o.get("alarmTime").getAsString();
                    alarmSetting = id + "," + enable + "," + cycleTime + "," + alarmTime;

                    // Merges the new alarm into the stored ';'-separated list of
                    // id,enable,cycleTime,alarmTime entries. Entries with a different id and
                    // exactly four fields are kept, then the new alarm is appended, so each id
                    // appears once. Example: stored "1,1,a,b;2,0,c,d" and new id 2 give "1,1,a,b;"
                    // followed by the new entry.
                    String alarms = healthDataDbHelper.getUserSetting(userId, "alarms");
                    String[] alarmArray = alarms.split(";");
                    String out = "";
                    for (int i = 0; i < alarmArray.length; i++) {
                        final String[] setting = alarmArray[i].split(",");
                        if (setting.length == 4 && !setting[0].equals(String.valueOf(id))) {
                            out += (alarmArray[i] + ";");
                        }
                    }
                    out += alarmSetting;

                    // Every merged alarm is resent, not only the changed one; entries without four
                    // fields are skipped.
                    final String[] outArray = out.split(";");
                    for (int i = 0; i < outArray.length; i++) {
                        final String[] setting = outArray[i].split(",");
                        if (setting.length == 4) {
                            int ids = Integer.parseInt(setting[0]);
                            int enables = Integer.parseInt(setting[1]);
                            String cycleTimes = setting[2];
                            String alarmTimes = setting[3];
                            mDsBluetoothConnector.setBandAlarm(ids, enables, cycleTimes, alarmTimes);
                        }
                    }

                    // Success is reported and the list saved as soon as the commands are sent; the
                    // band's own confirmation, event 1006, is only logged.
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "setAlarm");
                    JsonObject object = new JsonObject();
                    object.addProperty("id", id);
                    object.addProperty("status", 1);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);

                    healthDataDbHelper.saveUserSetting(userId, "alarms", out);
                }
            } else if (cmd.equals("measureHeartBeatRate")) {
                mDsBluetoothConnector.startCheckHeartRate();
            } else if (cmd.equals("syncTime")) {
                // The band takes the phone's local time as yyyyMMddHHmmss.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String str = formatter.format(curDate);
                mDsBluetoothConnector.synBandTime(str);
            } else if (cmd.equals("syncData")) {
                // Starts a sync: old sleep pieces are dropped and a 10 s watchdog is armed.
                // OnDataNumberCallBack rearms the watchdog on each chunk and event 999 cancels it;
                // if it fires, BleHandler reports syncData status 0.
                sleepChips.clear();
                mDsBluetoothConnector.synData();
                mBleHandler.removeMessages(SYNC_DATA_TIMEOUT);
                mBleHandler.sendEmptyMessageDelayed(SYNC_DATA_TIMEOUT, 10 * 1000);
            } else if (cmd.equals("timelyStepSync")) {
                // Only "0" and "1" are acted on; the band answers with event 1015.
                if (param.equals("0")) {
                    mDsBluetoothConnector.enableSynTimelySteps(false);
                } else if (param.equals("1")) {
                    mDsBluetoothConnector.enableSynTimelySteps(true);
                }
            } else if (cmd.equals("setUserHeightAndWeight")) {
                JsonParser parser = new JsonParser();
                // Kept so that event 1024 can save it; height and weight are cut to whole numbers
                // for the band, so 172.8 is sent as 172.
                heightAndWeightSetting = parser.parse(param).getAsJsonObject();
                float height = heightAndWeightSetting.get("height").getAsFloat();
                float weight = heightAndWeightSetting.get("weight").getAsFloat();
                mDsBluetoothConnector.synUserInfo(new Float(height).intValue(), new Float(weight).intValue());
            } else if (cmd.equals("callDisplay")) {
                if (param.equals("0")) {
                    // Only stored here; notifyPhoneCall reads it to decide whether calls are shown
                    // on the band.
                    healthDataDbHelper.saveUserSetting(userId, "callDisplay", "0");
                } else if (param.equals("1")) {
                    healthDataDbHelper.saveUserSetting(userId, "callDisplay", "1");
                }
            } else if (cmd.equals("notifyPhoneCall")) {
                String callDisplay = healthDataDbHelper.getUserSetting(userId, "callDisplay");
                if (callDisplay.equals("1")) {
                    String phone = param;
                    if (phone.contains(" ")) {
                        phone = phone.replace(" ", "");
                    }
                    Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
                    Matcher m = p.matcher(phone);
                    if (m.find()) {
                        phone = phone.replaceAll("[^\\u4e00-\\u9fa5\\da-zA-Z]", "");
                        if (mDsBluetoothConnector != null) {
                            mDsBluetoothConnector.massageRemind(1, phone, 0);
                            mDsBluetoothConnector.setPhoneCallState(true);
                        }
                    } else {
                        Pattern t = Pattern.compile("[\\da-zA-Z]");
                        Matcher n = t.matcher(phone);
                        if (n.find()) {
                            phone = phone.replaceAll("[^\\da-zA-Z]", "");
                        }
                        if (mDsBluetoothConnector != null) {
                            mDsBluetoothConnector.massageRemind(0, phone, 0);
                            mDsBluetoothConnector.setPhoneCallState(true);
                        }
                    }
                }
            } else if (cmd.equals("notifyPhoneCallEnd")) {
                if (mDsBluetoothConnector != null) {
                    mDsBluetoothConnector.setPhoneCallState(false);
                }
            } else if (cmd.equals("notifyPhoneCallEnd")) {
                if (mDsBluetoothConnector != null) {
                    mDsBluetoothConnector.setPhoneCallState(false);
                }
            } else if (cmd.equals("checkVersion")) {
                // The band answers with event 1003, which starts the server lookup in
                // onGetBandVersion.
                mDsBluetoothConnector.checkBandVersion();
            } else if (cmd.equals("inOTA")) {
                // The band answers with event 1028, which sets isOTA.
                mDsBluetoothConnector.checkDeviceOTAPre();
            } else if (cmd.equals("outOTA")) {
                // Leaving OTA clears isOTA and rescans after 5 s, so the band is found and
                // reconnected.
                isOTA = false;
                mBleHandler.removeMessages(START_SCAN);
                mBleHandler.removeMessages(STOP_SCAN);
                mBleHandler.removeMessages(DISCONNECT);
                mBleHandler.sendEmptyMessageDelayed(START_SCAN, 5 * 1000);
            } else if (cmd.equals("sit")) {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(param).getAsJsonObject();
                int enable = object.get("enable").getAsInt();
                String startTime = object.get("startTime").getAsString();
                String endTime = object.get("endTime").getAsString();
                int howLong = object.get("howLong").getAsInt();
                // Saved by event 1010 on success; an enable other than 0 or 1 sends nothing to the
                // band.
                sitSetting = enable + "," + startTime + "," + endTime + "," + howLong;
                if (enable == 0) {
                    mDsBluetoothConnector.setSedentary(howLong, startTime, endTime, 0);
                } else if (enable == 1) {
                    mDsBluetoothConnector.setSedentary(howLong, startTime, endTime, 1);
                }
            } else if (cmd.equals("findPhone")) {
                // The setting is saved before the band answers; event 1022 only passes the band's
                // result to the page (event 1030 does the same for findBand).
                if (param.equals("0")) {
                    mDsBluetoothConnector.enableFindPhoneFunction(false);
                    healthDataDbHelper.saveUserSetting(userId, "findPhone", "0");
                } else if (param.equals("1")) {
                    mDsBluetoothConnector.enableFindPhoneFunction(true);
                    healthDataDbHelper.saveUserSetting(userId, "findPhone", "1");
                }
            } else if (cmd.equals("findBand")) {
                if (param.equals("0")) {
                    mDsBluetoothConnector.enableAntLostFunction(false);
                    healthDataDbHelper.saveUserSetting(userId, "findBand", "0");
                } else if (param.equals("1")) {
                    mDsBluetoothConnector.enableAntLostFunction(true);
                    healthDataDbHelper.saveUserSetting(userId, "findBand", "1");
                }
            }
        }
    }

    /**
     * Shared with the thread started by event 1003: localVersion is set before that thread starts,
     * and serverVersion and downloadUrl are filled in by onGetBandVersion for the download
     * callback.
     */
    String localVersion = null;
    String serverVersion = null;
    String downloadUrl = null;

    /**
     * Blocking HTTP lookup, so it runs on its own thread. Outcomes: code "200" with data downloads
     * the firmware; "200" without data reports needUpgrade 0; another code, unparsable JSON or an
     * I/O error reports a checkVersion error; an unsuccessful HTTP status only closes the body and
     * reports nothing.
     */
    private void onGetBandVersion() {
        OkHttpClient okHttpClient = new OkHttpClient();

        String url = "https://health-service.example/device/v1/queryDeviceFirmware";
        StringBuffer urlBuilder = new StringBuffer();
        // Query parameters are the user's iottoken and the firmware version the band reported.
        urlBuilder.append(url).append("?").
                append("iottoken=").append(HealthDataPerf.getIotToken(context)).
                append("&firmversion=").append(localVersion).
                append("&deviceId=1");

        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .build();

        // Set only on a usable answer; the download is started from the finally block, after the
        // response has been handled.
        boolean needDownload = false;
        try {
            // execute() blocks until the response arrives, which is why event 1003 calls this
            // method from a new thread.
            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                try {
                    JSONObject result = new JSONObject(response.body().string());
                    String responseCode = result.getString("code");
                    HLog.d("### responseCode: " + responseCode);
                    if (responseCode.equals("200")) {
                        if(result.has("data")) {
                            JSONObject data = result.getJSONObject("data");
                            HLog.d("### response data: " + data.toString());
                            serverVersion = data.getString("version");
                            downloadUrl = data.getString("downloadUrl");
                            needDownload = true;
                        } else {
                            // No data means there is nothing newer, so the local version is
                            // reported as current.
                            serverVersion = localVersion;
                            //无需升级
                            notifyCheckVersion(serverVersion, 0);
                        }
                    } else {
                        HLog.e("### error code: " + responseCode + ", message: " + result.getString("message"));
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("data_key", "checkVersion");
                        JsonObject object = new JsonObject();
                        object.addProperty("error", "检查版本失败");
                        jsonObject.add("value", object);
                        callbackReceive(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "checkVersion");
                    JsonObject object = new JsonObject();
                    object.addProperty("error", "检查版本失败");
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                }
            } else {
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            HLog.e( e.getMessage());
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("data_key", "checkVersion");
            JsonObject object = new JsonObject();
            object.addProperty("error", "检查版本失败");
            jsonObject.add("value", object);
            callbackReceive(jsonObject);
        } finally {
            // Downloads asynchronously on OkHttp's thread into the app's files dir, under the
            // fixed name that ota() later passes to the OTA screen; needUpgrade 1 is reported only
            // after the whole file has been written.
            if (needDownload) {
                OkHttpClient dlHttpClient = new OkHttpClient();
                final Request dlRequest = new Request.Builder()
                        .url(downloadUrl)
                        .build();
                dlHttpClient.newCall(dlRequest).enqueue(new Callback() {

                    @Override
                    public void onFailure(Request arg0, IOException arg1) {
                        HLog.d("h_bl", "onFailure");
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("data_key", "checkVersion");
                        JsonObject object = new JsonObject();
                        object.addProperty("error", "固件文件下载失败");
                        jsonObject.add("value", object);
                        callbackReceive(jsonObject);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;
                        // 储存下载文件的目录
                        String SDPath = context.getFilesDir().getAbsolutePath();
                        try {
                            is = response.body().byteStream();
                            // The body stream is taken before the status check, so the finally
                            // block also closes it on an error status.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            long total = response.body().contentLength();

                            File file = new File(SDPath, "B52_LOCAL_2.zip");
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                // Progress is only logged, never sent to the page.
                                int progress = (int) (sum * 1.0f / total * 100);
                                // 下载中
                                Log.d("h_bl", "progress=" + progress);
                            }
                            fos.flush();
                            // 下载完成
                            HLog.d("h_bl", "文件下载成功");
                            // The page learns of the new version only at this point, with the file
                            // ready for ota().
                            notifyCheckVersion(serverVersion, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            HLog.d("h_bl", "文件下载失败");
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("data_key", "checkVersion");
                            JsonObject object = new JsonObject();
                            object.addProperty("error", "固件文件下载失败");
                            jsonObject.add("value", object);
                            callbackReceive(jsonObject);
                        } finally {
                            try {
                                if (is != null)
                                    is.close();
                            } catch (IOException e) {
                            }
                            try {
                                if (fos != null)
                                    fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports the version with needUpgrade 0 (nothing newer) or 1 (firmware downloaded).
     */
    private void notifyCheckVersion(String version, int needUpdate) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("data_key", "checkVersion");
        JsonObject object = new JsonObject();
        object.addProperty("version", version);
        object.addProperty("needUpgrade", needUpdate);
        jsonObject.add("value", object);
        callbackReceive(jsonObject);
    }

    @Override
    public void setCallback(IBleCallback iBleCallback) {
        this.iBleCallback = iBleCallback;
    }

    /**
     * Opens the OTA screen with the firmware file and an address one above the band's. The
     * colon-free hex is read as a number, incremented and printed as 12 upper-case hex digits.
     * Example: 00:11:22:33:44:55 becomes 00:11:22:33:44:56, and ...:44:FF carries to ...:45:00.
     * currUseAddress must be set.
     */
    public void ota(String h5Url) {
        Intent intent = new Intent();
        intent.setAction("com.meizu.health.plugin.mband_ota");
        intent.putExtra("h5Url", h5Url);
        intent.putExtra("device_name", "meizu_shouhuan");
        String otaAddress = String.format("%012X", Long.parseLong(currUseAddress.replaceAll(":", ""), 16) + 1);
        otaAddress = otaAddress.toUpperCase();
        // Puts colons back from right to left at every second position; each insert lies to the
        // right of the next i, so the indexes stay valid: 001122334456, then 0011223344:56, and on
        // to 00:11:22:33:44:56.
        for (int i = otaAddress.length() - 2; i > 0; i -= 2) {
            String s1 = otaAddress.substring(0, i);
            String s2 = otaAddress.substring(i, otaAddress.length());
            otaAddress = s1 + ":" + s2;
        }
        intent.putExtra("device_mac", otaAddress);
        intent.putExtra("filepath", new File(context.getFilesDir(), "B52_LOCAL_2.zip").getAbsolutePath());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void OnConnectCallBack(int type, int state, String address) {
        connState = state;
        // The address is tracked only outside OTA and unless the user disconnected, so neither an
        // OTA-mode link nor a manual drop replaces the remembered band.
        if (!isOTA && !keepDisconnect) {
            currUseAddress = address;
        }
        HLog.d(TAG, "connectState: " + state + "," + currUseAddress);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            // Once connected, scanning stops, which also cancels its pending 30 s stop and any
            // retry.
            scanLeDevice(false);
            if (iBleCallback != null) {
                iBleCallback.onConnectDevice();
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTING) {
            // Both disconnecting and disconnected schedule a rescan after 5 s that reconnects
            // through the scan callback; the pending rescan is replaced, so only one is queued.
            if (!isOTA && !keepDisconnect) {
                mBleHandler.removeMessages(START_SCAN);
                mBleHandler.sendEmptyMessageDelayed(START_SCAN, 5 * 1000);
                HLog.d(TAG, "5秒后重新扫描重连");
            }
            if (iBleCallback != null) {
                iBleCallback.onConnectError("");
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            if (!isOTA && !keepDisconnect) {
                mBleHandler.removeMessages(START_SCAN);
                mBleHandler.sendEmptyMessageDelayed(START_SCAN, 5 * 1000);
                HLog.d(TAG, "5秒后重新扫描重连");
            }
            if (iBleCallback != null) {
                iBleCallback.onDisconnectDevice();
            }
        }
    }

    /**
     * Every band reply to the page goes out here as {data_key, value}; replies are dropped while
     * no callback is set.
     */
    private void callbackReceive(JsonObject object) {
        if (iBleCallback != null) {
            iBleCallback.receive(object);
        }
    }

    /**
     * Handles the events that carry a string value: the bind result (1004), the firmware version
     * (1003) and the OTA-mode result (1028).
     */
    @Override
    public void OnCallBack(int event, boolean status, String value) {
        HLog.d(TAG, "########## OnCallBack, event:" + event + ",status:" + status + ",value:" + value);
        if (event == 1004) {//绑定手环
            if (status) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("data_key", "setBind");
                JsonObject object = new JsonObject();
                object.addProperty("status", 1);
                // On success the value is the bound band's address: it is reported to the page,
                // saved as currentBindBand for BandDataHandler, and the forced disconnect from
                // setBind is cancelled.
                String deviceAddress = value;
                object.addProperty("address", deviceAddress);
                jsonObject.add("value", object);
                callbackReceive(jsonObject);

                mBleHandler.removeMessages(DISCONNECT);
                this.setBindBand(deviceAddress);
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("data_key", "setBind");
                JsonObject object = new JsonObject();
                object.addProperty("status", 0);
                jsonObject.add("value", object);
                callbackReceive(jsonObject);
                mBleHandler.removeMessages(DISCONNECT);
                // A failed bind drops the link after 1 s instead of after the 10 s armed by
                // setBind.
                mBleHandler.sendEmptyMessageDelayed(DISCONNECT, 1 * 1000);
            }
            // After a successful bind, the phone's step service is stopped; every bind result,
            // success or not, is broadcast with its status.
            if (status) {
                Intent intent = new Intent();
                intent.setAction("com.meizu.health.stop_step_service");
                intent.setClass(context, StepService.class);
                context.startService(intent);
            }
            Intent bcIntent = new Intent();
            bcIntent.setAction("com.meizu.health.action.stepchange.band");
            bcIntent.putExtra("status", status);
            context.sendBroadcast(bcIntent);
        } else if (event == 1003) {//读取手环固件版本号
            if (status) {
                HLog.d(TAG, "### 获取手环固件版本成功: " + value);
                // Kept for the server lookup, which blocks and so runs on a new thread.
                localVersion = value;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onGetBandVersion();
                    }
                }).start();
            } else {
                HLog.d(TAG, "### 获取手环固件版本失败");
            }
        } else if (event == 1028 && !isOTA) {//设置手环OTA模式
            if (status) {
                HLog.d(TAG, "### 设置手环OTA模式成功");
                isOTA = true;
                mBleHandler.removeMessages(START_SCAN);
                mBleHandler.removeMessages(STOP_SCAN);
                mBleHandler.removeMessages(DISCONNECT);
                mBleHandler.removeMessages(SYNC_DATA_TIMEOUT);

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("data_key", "inOTA");
                JsonObject object = new JsonObject();
                object.addProperty("result", 1);
                jsonObject.add("value", object);
                callbackReceive(jsonObject);
            } else {
                HLog.d(TAG, "### 设置手环OTA模式失败");
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("data_key", "inOTA");
                JsonObject object = new JsonObject();
                object.addProperty("result", 0);
                jsonObject.add("value", object);
                callbackReceive(jsonObject);
            }
        }
    }

    /**
     * start and end are band times in seconds and become millisecond timestamps through
     * correctYear. The session goes to the sleep table and, as JSON, to the shared health records,
     * both only when an address and a positive userId are known.
     */
    private void saveSleep(long start, long end, int lightSleep, int deepSleep) {
        long startTime = correctYear(start);
        long endTime = correctYear(end);
        HLog.d(TAG, "### saveSleep: startTime = " + printDateFriendly(startTime) + ",End_time = " + printDateFriendly(endTime) + ",lightSleep = " + lightSleep + ",deepSleep = " + deepSleep);
        if (currUseAddress != null && userId > 0) {
            bandDbHelper.insertSleep(userId, deviceId, currUseAddress, startTime, endTime, deepSleep, lightSleep);
        }
        JsonObject object = new JsonObject();
        object.addProperty("startTime", startTime);
        object.addProperty("endTime", endTime);
        object.addProperty("deepSleep", deepSleep);
        object.addProperty("lightSleep", lightSleep);
        if (currUseAddress != null && userId > 0) {
            healthDataDbHelper.insertRecord(userId, deviceId, currUseAddress, startTime, "SLEEP", object.toString());
        }
    }

    /**
     * Handles the events that carry an int value; most answer a send() command and are passed to
     * the page, and some also save the setting kept when that command was sent.
     */
    @Override
    public void OnStateCallBack(int event, boolean status, int value) {
        HLog.d(TAG, "########## OnStateCallBack, event:" + event + "," + "status:" + status + "," + "value:" + value);
        switch (event) {
            case 1005: {//同步手环时间
                HLog.d(TAG, "###### 同步时间结果 " + status);
            }
            break;
            case 1006: {
                HLog.d(TAG, "###### 设置闹钟结果 " + status);
            }
            break;
            case 1008: {//查询当前电量
                if (status) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "battery");
                    JsonObject object = new JsonObject();
                    object.addProperty("battery", value);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                    HLog.d(TAG, "###### 查询到当前电量 " + jsonObject);
                } else {
                    HLog.d(TAG, "###### 查询到当前电量失败");
                }
            }
            break;
            case 1009: {
                if (status) {
                    HLog.d("查询当前步数成功");
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "currentSportsData");
                    JsonObject object = new JsonObject();
                    int steps = value;
                    //查询数据库是否有当天记录,有的话回写
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    String today = sdf.format(new Date());
                    // currentStep is saved as date,address,steps. If it is from today, for the
                    // same band, and the band reports fewer steps, the saved count is written back
                    // to the band; the same call with 0 is how currentSportsData queries. Example:
                    // saved 5000 today and the band reports 1200, so 5000 is sent.
                    String savedCurrentStep = healthDataDbHelper.getUserSetting(HealthDataPerf.getUid(context), "currentStep");
                    //get format=date,address,currentSteps
                    if (savedCurrentStep.split(",").length == 3) {
                        String dateString = savedCurrentStep.split(",")[0];
                        String address = savedCurrentStep.split(",")[1];
                        int savedSteps = 0;
                        if (today.equals(dateString) && address.equals(currUseAddress)) {
                            try {
                                savedSteps = Integer.parseInt(savedCurrentStep.split(",")[2]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (steps < savedSteps) {
                            HLog.d(TAG, "### 回写步数");
                            mDsBluetoothConnector.getBandTotalSteps(savedSteps);
                        }
                    }
                    //save format=date,address,currentSteps
                    healthDataDbHelper.saveUserSetting(userId, "currentStep", today + "," + currUseAddress + "," + steps);
                    object.addProperty("steps", steps);
                    try {
                        // Distance and kcal come from the stored height and weight; if none are
                        // stored or a field is missing, the exception skips both and only steps
                        // are sent.
                        JsonObject o = getHeightAndWeight();
                        int height = o.get("height").getAsInt();
                        int weight = o.get("weight").getAsInt();
                        float distance = getDistanceByStep(steps, height);
                        float cal = getCalorie(weight, distance);
                        object.addProperty("distance", distance);
                        object.addProperty("kcal", cal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                    HLog.d(TAG, "###### 查询到当前步数距离卡路里 " + jsonObject);

                    // Broadcast with the band's count for other step listeners.
                    Intent bcIntent = new Intent();
                    bcIntent.setAction("com.meizu.health.action.stepchange.band");
                    bcIntent.putExtra("status", status);
                    bcIntent.putExtra("steps", steps);
                    context.sendBroadcast(bcIntent);
                }
            }
            break;
            case 1010: {//设置久坐闲置
                HLog.d(TAG, "###### 设置久坐提醒 " + status);
                if (status) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "sit");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 1);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                    // Saves the sitSetting kept by the sit command; on failure the saved setting
                    // is cleared to "".
                    healthDataDbHelper.saveUserSetting(userId, "sit", this.sitSetting);
                } else {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "sit");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 0);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                    healthDataDbHelper.saveUserSetting(userId, "sit", "");
                }
            }
            break;
            case 1013: {//设置目标步数
                if (status) {
                    // Saves the aim kept by setSportsAim only after the band accepts it.
                    healthDataDbHelper.saveUserSetting(userId, "sportsAim", String.valueOf(this.sportsAimSetting));
                    HLog.d(TAG, "###### 设置目标步数成功 " + this.sportsAimSetting);
                } else {
                    HLog.d(TAG, "###### 设置目标步数失败");
                }
            }
            break;
            case 1015: {//设置实时步数更新是否成功
                if (status) {
                    HLog.d("设置实时步数更新成功，当前功能" + (value == 1 ? "打开" : "关闭"));
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "timelyStepSync");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 1);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                } else {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "timelyStepSync");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 0);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                }
            }
            break;
            case 1018: {//测量心率
                HLog.d(TAG, "###### 测量心率结果 " + status);
                if (status) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "heartBeatRate");
                    JsonObject valueJson = new JsonObject();
                    Date testTime = new Date();
                    int rate = value;
                    // The time stamp is the phone's time when the result arrived, not a time from
                    // the band.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    valueJson.addProperty("testTime", df.format(testTime));
                    valueJson.addProperty("heartBeatRate", rate);
                    jsonObject.add("value", valueJson);
                    callbackReceive(jsonObject);
                    // Only the latest measurement is kept, as JSON, under measureHeartBeat.
                    healthDataDbHelper.saveUserSetting(userId, "measureHeartBeat", valueJson.toString());
                }
            }
            break;
            case 1022: {//设置查找手机
                HLog.d(TAG, "###### 设置查找手机 " + status);
                if (status) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "findPhone");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 1);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                } else {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "findPhone");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 0);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                }
            }
            break;
            case 1024: {
                HLog.d(TAG, "###### 设置身高体重结果 " + status);
                if (status) {
                    // Saves the JSON parsed by setUserHeightAndWeight; step reports (event 1009)
                    // read it back for distance and kcal.
                    setHeightAndWeight(heightAndWeightSetting);
                }
            }
            break;
            case 1030: {//设置智能防丢
                HLog.d(TAG, "###### 设置智能防丢 " + status);
                if (status) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "findBand");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 1);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                } else {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "findBand");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 0);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                }
            }
            break;
            // End of sync: the watchdog is cancelled, and on success SleepBuilder merges the
            // gathered pieces into comma-separated strings, each read as a start time in seconds,
            // per-slot codes, and an end time.
            case 999: {//同步数据
                mBleHandler.removeMessages(SYNC_DATA_TIMEOUT);
                if (status) {
                    HLog.d(TAG, "sleepChips size: " + sleepChips.size());
                    String[] slpList = SleepBuilder.buildSleepData(sleepChips);
                    for (String slp : slpList) {
                        HLog.d(TAG, "slp: " + slp);
                        String[] sleepDetail = slp.split(",");
                        // A string with fewer than three fields ends the handler at once, skipping
                        // the success report, the record upload and the band time sync.
                        if (sleepDetail.length >= 3) {
                            long Start_time = Integer.parseInt(sleepDetail[0]);
                            long End_time = Integer.parseInt(sleepDetail[sleepDetail.length - 1]);
                            long start = 0;
                            int lightSleep = 0;
                            int deepSleep = 0;
                            final int STAY = 0;
                            final int START = 1;
                            final int ENDING = 2;
                            int flag = STAY;
                            // Each middle field is a 10-minute slot starting at Start_time + (i -
                            // 1) * 600 s. A "11" opens a session or adds 600 s of light sleep; a
                            // "12" adds 600 s of deep sleep and is ignored until a session is
                            // open; a "11" after a "12" closes the session at that slot and opens
                            // a new one. Example S,11,11,12,E gives light 1200, deep 600, saved
                            // from S to E.
                            for (int i = 1; i < sleepDetail.length - 1; i++) {
                                if (sleepDetail[i].equals("11")) {
                                    if (flag == STAY) {
                                        flag = START;
                                        lightSleep = 10 * 60;
                                        deepSleep = 0;
                                        start = Start_time + (i - 1) * 10 * 60;

                                    } else if (flag == START) {
                                        lightSleep += (10 * 60);
                                    } else if (flag == ENDING) {
                                        long end = Start_time + (i - 1) * 10 * 60;
                                        saveSleep(start, end, lightSleep, deepSleep);
                                        flag = START;
                                        lightSleep = 10 * 60;
                                        deepSleep = 0;
                                        start = Start_time + (i - 1) * 10 * 60;
                                    }

                                } else if (sleepDetail[i].equals("12") && flag != STAY) {
                                    if (flag == START) {
                                        flag = ENDING;
                                        deepSleep = 10 * 60;
                                    } else if (flag == ENDING) {
                                        deepSleep += (10 * 60);
                                    }
                                }
                            }
                            // The last open session ends at the string's end time.
                            if (flag != STAY) {
                                saveSleep(start, End_time, lightSleep, deepSleep);
                            }
                        } else {
                            //没有数据，直接返回
                            return;
                        }
                    }
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "syncData");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 1);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                    // Asks ProxyService to upload the newly written health records.
                    Intent intent = new Intent(context, ProxyService.class);
                    intent.setAction("sync_health_record");
                    context.startService(intent);
                } else {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("data_key", "syncData");
                    JsonObject object = new JsonObject();
                    object.addProperty("status", 0);
                    jsonObject.add("value", object);
                    callbackReceive(jsonObject);
                }
                // After every finished sync, success or failure, the band clock is set to the
                // phone's time.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String str = formatter.format(curDate);
                mDsBluetoothConnector.synBandTime(str);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Stride is a third of the height in cm, taken as metres, times the steps, rounded to 0.1 m.
     * Example: 170 cm and 3000 steps give 0.5667 m * 3000 = 1700.0 m.
     */
    public static float getDistanceByStep(long step, int height) {  //根据步数和身高计算走过的路程函数
        return Math.round((float) (height / 3.0 / 100.0 * step) * 10) / 10.0f; //计算结果并转型为浮点数
    }

    /**
     * kcal = 2.21 * weight * 0.708 * km, rounded to 0.1. Example: 60 kg over 1700 m gives 132.6 *
     * 0.708 * 1.7 = 159.597, so 159.6.
     */
    public static float getCalorie(double weight, float dis) {//根据体重和路程计算卡路里函数
        return Math.round((float) (2.21 * weight * 0.708 * (dis / 1000.0)) * 10) / 10.0f;
    }

    @Override
    public void OnHeartRateDataCallBack(int count, List<HeartRateData> list) {
        // Each reading's seconds go through correctYear to a millisecond timestamp; rows are
        // stored only with a known address and a positive userId, otherwise they are only logged.
        for (HeartRateData heartRateData : list) {
            HLog.d(TAG, "Test_Time = " + heartRateData.Test_Time + ",Heart_Rate = " + heartRateData.Heart_Rate);
            long timeStamp = correctYear(heartRateData.Test_Time);
            if (currUseAddress != null && userId > 0) {
                bandDbHelper.insertHBR(userId, deviceId, currUseAddress, timeStamp, heartRateData.Heart_Rate);
            }
        }
    }

    @Override
    public void OnSportsDataCallBack(int count, List<SportsData> list) {
        for (SportsData spt : list) {
            HLog.d(TAG, "startTime = " + spt.startTime + ",steps = " + spt.steps + ",sportsLong = " + spt.sportsLong);
            // Same conversion and storage rule as the heart-rate readings, one row per sports
            // record.
            long timeStamp = correctYear(spt.startTime);
            if (currUseAddress != null && userId > 0) {
                bandDbHelper.insertSteps(userId, deviceId, currUseAddress, timeStamp, spt.steps, spt.sportsLong);
            }
        }
    }

    @Override
    public void OnSleepChipsDataCallBack(SleepData sleepChip) {
        HLog.d(TAG, "sleepChip = " + sleepChip.Start_Time + "," + sleepChip.Sleep_Type + "," + sleepChip.Sleep_Long);
        // Only collected here; sessions are built when event 999 ends the sync.
        sleepChips.add(sleepChip);
    }

    @Override
    public void OnCameraShotCallBack(int i) {

    }

    @Override
    public void OnMusicCtrolCallBack(int i, int i1) {

    }

    @Override
    public void OnFindPhoneCallBack(int i) {
        // A find-phone request from the band vibrates once for 1 s.
        vibrate(1);
    }

    @Override
    public void OnDataNumberCallBack(int num, int total) {
        HLog.d(TAG, "OnDataNumberCallBack, num:" + num + ",total:" + total);
        // Each data chunk rearms the 10 s sync watchdog, so a long sync times out only after 10 s
        // without progress.
        mBleHandler.removeMessages(SYNC_DATA_TIMEOUT);
        mBleHandler.sendEmptyMessageDelayed(SYNC_DATA_TIMEOUT, 10 * 1000);
    }

    /**
     * On a background thread, vibrates for 1 s and then waits 3 s, the given number of times.
     */
    private void vibrate(final int times) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < times; i++) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Takes seconds and returns milliseconds. The year is replaced by the current one; if that
     * puts the time more than a day after now, one year is taken off, so a reading from late last
     * year seen early in the new year stays in the past.
     */
    private long correctYear(long time) {
        Date date = new Date(time * 1000);
        Calendar cal = Calendar.getInstance(); //获取当前日期
        cal.setTime(date);
        // Date.getYear() counts from 1900, hence the addition.
        cal.set(Calendar.YEAR, new Date().getYear() + 1900);
        if (cal.getTimeInMillis() > System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS) {
            cal.add(Calendar.YEAR, -1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Used only to make log lines readable.
     */
    private static String printDateFriendly(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * 字节数组转成16进制表示格式的字符串
     *
     * @param byteArray 需要转换的字节数组
     * @return 16进制表示格式的字符串
     **/
    public static String bytesToHexString(byte[] byteArray) {
        // Null or empty input gives null. Each byte is masked to 0-255 and written as two
        // lower-case hex digits, padding single digits: 0x0A gives "0a", and -1 gives "ff".
        if (byteArray == null) {
            return null;
        }
        if (byteArray.length <= 0) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = 0; i < byteArray.length; i++) {
            int v = (byteArray[i] & 0xff);
            String hv = Integer.toHexString(v);

            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }

        return stringBuilder.toString();
    }

    // 取09ff标记之后的一段十六进制数据，格式化为MAC地址形式
    protected String getTargetString(String str) {
        // Looks for the lower-case marker "09ff", skips it and the next four characters (index +
        // 8), and formats the following 12 characters as six colon-separated pairs; null when the
        // marker is absent. At least 20 characters must follow from the marker, or substring
        // throws.
        String check = "09FF".toLowerCase();

        int index = str.indexOf(check);
        String result = null;
        if (index != -1) {
            String target = str.substring(index + 8, index + 20);
            result = "" + target.charAt(0) + target.charAt(1) + ":" + target.charAt(2) + target.charAt(3)
                    + ":" + target.charAt(4) + target.charAt(5) + ":" + target.charAt(6) + target.charAt(7)
                    + ":" + target.charAt(8) + target.charAt(9) + ":" + target.charAt(10) + target.charAt(11);
        }
        return result;
    }

    /**
     * Walks length-prefixed entries: records[pos] is the entry length counting the type byte, and
     * records[pos + 1] is the type. For the first entry of type 9, the len - 1 bytes after the
     * type are the name; otherwise pos moves by len + 1. Example: 05 09 41 42 43 44 gives "ABCD".
     * Empty when no such entry exists.
     */
    private String parseBroasdcastRecordForName(byte[] records) {
        int pos = 0;
        String strDevName = "";
        int len;

        Log.i("wxf_debug", "begin to find device name + records.size = " + records.length);

        while (pos + 1 < records.length && records.length != 0) {
            len = records[pos];
            if (records[pos + 1] == 9) {
                strDevName = new String(records, pos + 2, len - 1);// 计算长度，是根据一开始数据长度段的长度值，然后从3，个字节开始获取长度值（减去数据类型的长度）
                break;
            }
            // 移动到下一个长度标注的位置，是在字节流第二个，位置加上这个数据长度值类似这样
            pos += len + 1;
        }

        Log.i("wxf_debug", "end to find device name + result = " + strDevName);

        return strDevName;
    }

    /**
     * Same walk; for the first entry of type 10, the following byte is returned as a signed
     * decimal string, or "0" when there is no such entry.
     */
    private String parseBroasdcastRecordForMode(byte[] records) {
        int pos = 0;
        String strDevMode = "0";
        int len;

        Log.i("wxf_debug", "begin to find device name + records.size = " + records.length);

        while (pos + 1 < records.length && records.length != 0) {
            len = records[pos];
            if (records[pos + 1] == 10) {
                strDevMode = String.valueOf(records[pos+2]);
                break;
            }
            // 移动到下一个长度标注的位置，是在字节流第二个，位置加上这个数据长度值类似这样
            pos += len + 1;
        }

        Log.i("wxf_debug", "end to find device name + result = " + strDevMode);

        return strDevMode;
    }

    /**
     * The stored address that BandDataHandler uses to select this band's records.
     */
    private String getBindBand() {
        return healthDataDbHelper.getUserSetting(userId, "currentBindBand");
    }

    private void setBindBand(String deviceAddress) {
        healthDataDbHelper.saveUserSetting(userId, "currentBindBand", deviceAddress);
    }

    /**
     * Null when nothing is stored or the JSON does not parse; the step report then leaves out
     * distance and kcal.
     */
    private JsonObject getHeightAndWeight() {
        String heightAndWeight = healthDataDbHelper.getUserSetting(userId, "heightAndWeight");
        if (!TextUtils.isEmpty(heightAndWeight)) {
            try {
                JsonParser parser = new JsonParser();
                return parser.parse(heightAndWeight).getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void setHeightAndWeight(JsonObject heightAndWeight) {
        // Stored as JSON text so getHeightAndWeight can parse it back.
        healthDataDbHelper.saveUserSetting(userId, "heightAndWeight", heightAndWeight.toString());
    }

    /**
     * Runs the timed steps on the Handler's looper: scan start or retry, scan stop, the forced
     * disconnect, and the sync timeout, which reports syncData status 0.
     */
    private class BleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            HLog.d(TAG, "BleHandler, handleMessage, " + msg);
            super.handleMessage(msg);
            if (msg.what == START_SCAN) {
                scanLeDevice(true);
            } else if (msg.what == STOP_SCAN) {
                scanLeDevice(false);
            } else if (msg.what == DISCONNECT) {
                disconnect();
            } else if (msg.what == SYNC_DATA_TIMEOUT) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("data_key", "syncData");
                JsonObject object = new JsonObject();
                object.addProperty("status", 0);
                jsonObject.add("value", object);
                if (iBleCallback != null) {
                    iBleCallback.receive(jsonObject);
                }
            }
        }
    }
}
