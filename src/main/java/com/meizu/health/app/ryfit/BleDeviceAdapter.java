/*
 * Drives a Bluetooth LE body-fat scale behind the IBleDevice interface. init creates two library
 * operation objects: one for scanning and one for the connection, and the connection one reports
 * to BOcallback. scan passes each found device to the registered IBleCallback and keeps it by MAC
 * address so connect can look it up. After connecting, the handler sends pure-guest mode and then
 * a fixed user profile; live weights then reach the callback as "scaling" objects, and a finished
 * measurement arrives as "scaled". A finished measurement is also stored as a WEIGHT record and a
 * sync service is started, and init must run before scan, connect, disconnect or any connection
 * event, since it creates the handler and both operation objects.
 */
package com.meizu.health.app.ryfit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.raldenex.ryfibluetoothlibrary.BluetoothDeviceOpration;
import com.raldenex.ryfibluetoothlibrary.BluetoothOperation2;
import com.raldenex.ryfibluetoothlibrary.entity.TestDataInfo;
import com.raldenex.ryfibluetoothlibrary.entity.User;
import com.raldenex.ryfibluetoothlibrary.listener.BlueScaleCallBack;
import com.raldenex.ryfibluetoothlibrary.listener.BluetoothOprationCallback;
import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.health.device.DeviceInfo;
import com.meizu.health.device.IBleCallback;
import com.meizu.health.device.IBleDevice;
import com.meizu.health.service.ProxyService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class BleDeviceAdapter implements IBleDevice {

    private static String TAG = BleDeviceAdapter.class.getName();
    private Context context;
    private Handler mHandler;
    private boolean mScanning;
    private Runnable mScanTimeout;
    /**
     * Milliseconds, so a scan runs for 10 seconds unless stopScan or a newer scan call ends it
     * first.
     */
    private static final long SCAN_PERIOD = 10000;
    private BluetoothDeviceOpration mDeviceOpration = null;

    private IBleCallback iBleCallback;
    /**
     * MAC passed to the latest connect call; onTestDataInfo stores it with each measurement
     * record.
     */
    private String connectedAddress;

    private HealthDataDbHelper healthDataDbHelper;
    /**
     * Key for the hardware row in the local database, whose values fill deviceId, deviceName and
     * h5Url in the constructor.
     */
    private String pkgName = "com.meizu.health.app.ryfit";
    private int deviceId;
    private String deviceName;
    private String deviceCode;
    private String h5Url;
    private DeviceInfo deviceInfo;

    /**
     * Scan results keyed by MAC address; a repeated advertisement from the same device replaces
     * its earlier entry, and connect reads the device back from here.
     */
    private HashMap<String,BluetoothDevice> deviceHashMap;

    public BleDeviceAdapter(Context context) {
        this.context = context;

        healthDataDbHelper =  HealthDataDbHelper.getInstance(this.context);
        // deviceId and deviceName read here are copied into every DeviceInfo reported during
        // scanning, and deviceId also goes into every stored record.
        JsonObject hardwareObj = healthDataDbHelper.queryBleHardware(pkgName);
        try {
            this.deviceId = hardwareObj.get("deviceId").getAsInt();
            this.deviceName = hardwareObj.get("deviceName").getAsString();
            this.h5Url = hardwareObj.get("h5Url").getAsString();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        deviceHashMap = new HashMap<String,BluetoothDevice>();
    }

    @Override
    public void init(boolean clearCurrentDevice) {
        Log.d(TAG, "init");
        // Bound to the main looper, so the scan timeout and the delayed steps after a connection
        // run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        // When BLE or the adapter is missing, only a toast is shown. The operation objects stay
        // null, and destroy and scan are the only later methods that check for that.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this.context, "您的设备不支持BLE", Toast.LENGTH_SHORT).show();
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(this.context, "BLE不支持", Toast.LENGTH_SHORT).show();
            } else {
                // The scanning object and the connection object are separate, and only the
                // connection object gets BOcallback.
                mDeviceOpration = new BluetoothDeviceOpration(this.context);
                _BluetoothOpration =
                        new BluetoothOperation2(this.context);
                _BluetoothOpration.addBluetoothOprationCallback(BOcallback);
            }
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy");
        // Only the connection object is torn down: its callback is removed first, then it is
        // disconnected and released by the library.
        if (_BluetoothOpration != null) {
            _BluetoothOpration.removeBluetoothOprationCallback(BOcallback);
            _BluetoothOpration.disconnect();
            _BluetoothOpration.onDestroy();
        }
    }

    @Override
    public void scan() {
        if (mDeviceOpration == null) {
            return;
        }
        // Stops scanning after a pre-defined scan period.
        mHandler.removeCallbacks(mScanTimeout);
        // Because removeCallbacks above drops the earlier timeout, calling scan again restarts the
        // full 10-second window instead of letting an older timer end the new scan early.
        mScanTimeout = new Runnable() {
            @Override
            public void run() {
                // The flag check keeps stopScan from being sent twice when stopScan() has already
                // ended this scan.
                if (mScanning) {
                    mScanning = false;
                    mDeviceOpration.stopScan();
                }
            }
        };
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);

        mScanning = true;
        mDeviceOpration.startScan(mBlueScaleCallBack);
    }
    BlueScaleCallBack mBlueScaleCallBack = new BlueScaleCallBack() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            device.getUuids();
            // Devices are reported and kept in the map only while a callback is set, so connect
            // can look up only addresses seen after setCallback.
            if(iBleCallback != null) {
                // The same device may be reported many times as its advertisements repeat, each
                // time with its current signal strength.
                DeviceInfo deviceInfo = new DeviceInfo(deviceId, deviceCode, deviceName, device.getAddress(), rssi);
                iBleCallback.onFindDevice(deviceInfo);
                deviceHashMap.put(device.getAddress(), device);
            }
        }
    };

    @Override
    public void stopScan() {
        // The pending timeout stays posted; when it fires it finds mScanning false and does
        // nothing.
        if (mScanning) {
            mScanning = false;
            mDeviceOpration.stopScan();
        }
    }

    @Override
    public void setBind() {

    }

    @Override
    public void setUnBind() {
        Log.d(TAG, "setUnBind");
    }

    @Override
    public void ota(String url) {

    }

    @Override
    public void connect(String address) {
        Log.d(TAG, "connect, mac: " + address);
        // Stored before connecting so a later measurement record carries this address.
        connectedAddress = address;
        this._BluetoothOpration.connect(deviceHashMap.get(address));
    }

    @Override
    public void disconnect() {
        this._BluetoothOpration.disconnect();
    }

    @Override
    public void send(String action, String command) {

    }

    @Override
    public void setCallback(IBleCallback callback) {
        this.iBleCallback = callback;
    }

    private BluetoothOperation2 _BluetoothOpration;
    /**
     * Receives the library's events; only connect, disconnect, live weight and finished
     * measurement do real work, and a few others just log.
     */
    BluetoothOprationCallback BOcallback = new BluetoothOprationCallback() {

        /**
         * 连接成功
         */
        @Override
        public void onConnectSuccess(Context mContext, Intent mIntent) {
            if(iBleCallback != null) {
                iBleCallback.onConnectDevice();
            }

            // The two posts space out the commands: pure-guest mode goes out one second after
            // connecting, and the user profile goes out two seconds after that.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _BluetoothOpration.pureGestMode();
                }
            }, 1000);

            // Select a default user profile to start body fat measuring
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "scaling more...");
                    // Every connection sends these same constant strings, passed to
                    // selectUserScale in the order activity level, height, age, sex, unit.
                    String height = "170";
                    String age = "30";
                    String sex = "01";
                    String activityLevel = "09";
                    String unit = "999";
                    _BluetoothOpration.selectUserScale(activityLevel, height,
                            age, sex, unit);
                }
            }, 3000);
        }

        /**
         * 读取蓝牙设备mac地址
         */
        @Override
        public void onReadMacAddress(String macAddress) {

        }


        /**
         * 获取用户体脂数据
         */
        @Override
        public void onTestDataInfo(TestDataInfo dataInfo) {
            // Built before the callback check because the same values are also stored below
            // whether or not a callback is set; fat comes from getBf and visfat from getInfat.
            JsonObject valueObj = new JsonObject();
            valueObj.addProperty("weight", dataInfo.getWeight()); //体重
            valueObj.addProperty("fat", dataInfo.getBf()); //脂肪
            valueObj.addProperty("water", dataInfo.getWatrer()); //水分
            valueObj.addProperty("muscle", dataInfo.getMuscle()); //肌肉
            valueObj.addProperty("bone", dataInfo.getBone());
            valueObj.addProperty("bmr", dataInfo.getBmr());
            valueObj.addProperty("sfat", dataInfo.getSfat()); //皮下脂肪
            valueObj.addProperty("visfat", dataInfo.getInfat()); //内脏脂肪
            valueObj.addProperty("bodyAge", dataInfo.getBodyage());
            if (null != iBleCallback) {
                JsonObject ret = new JsonObject();
                // The callback receives {"state":"scaled","value":{...}} with the nine measurement
                // fields.
                ret.addProperty("state", "scaled");
                ret.add("value", valueObj);
                iBleCallback.receive(ret);
            }

            // If the time string fails to parse, time stays 0 and the record is still inserted
            // with that timestamp; the pattern is parsed in the device's default time zone.
            long time = 0;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                time = df.parse(dataInfo.getTime()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Stored under the current user id with type WEIGHT and the measurement JSON as text,
            // so it matches what the callback just received.
            healthDataDbHelper.insertRecord(HealthDataPerf.getUid(context), deviceId, connectedAddress, time, "WEIGHT", valueObj.toString());

            // A sync request goes to the service after every inserted measurement.
            Intent intent = new Intent(context, ProxyService.class);
            intent.setAction("sync_health_record");
            context.startService(intent);
        }

        /**
         * 连接不成功
         */
        @Override
        public void onDisconnected(Context mContext, Intent mIntent) {
            // Only forwarded; the device map and connectedAddress keep their values for a later
            // connect.
            if(iBleCallback != null) {
                iBleCallback.onDisconnectDevice();
            }
        }

        /**
         * 体重已经回零
         */
        @Override
        public void onZero(int zero) {

        }

        /**
         * 更新用户信息
         */
        @Override
        public void onUpdateUser(int staut) {

        }

        /**
         * 创建用户
         */
        @Override
        public void onCreateNewUser(int staut) {

        }

        /**
         * 删除用户
         */
        @Override
        public void onDeleteUser(int staut) {

        }

        /**
         * 获取单个用户信息
         */
        @Override
        public void onGetUserInfo(User user) {

        }

        /**
         * 获取所有用户信息
         */
        @Override
        public void onSelectAllUser(Context context, Intent intent,
                                    List<User> listUser) {

        }
        /**
         * 响应发现用户
         */
        @Override
        public void onSelectUserScale(int staut) {
            Log.d(TAG, "onSelectUserScale, staut: " + staut);
        }



        /**
         * 测量中
         */
        @Override
        public void onWeight(int codeId, double weight) {
            // A live reading is only forwarded, never stored, and codeId is not used; for example,
            // a weight of 65.3 becomes {"state":"scaling","value":{"weight":65.3}}.
            JsonObject valueObj = new JsonObject();
            valueObj.addProperty("weight", weight);
            if (null != iBleCallback) {
                JsonObject ret = new JsonObject();
                ret.addProperty("state", "scaling");
                ret.add("value", valueObj);
                iBleCallback.receive(ret);
            }
        }


        @Override
        public void onWriteNumber(int staut) {

        }

        /**
         * 读取设备号(ICODE)
         */
        @Override
        public void onReadNumber(String number) {

        }

        /**
         * 获取多个用户体脂数据
         */
        @Override
        public void onSelectUserScale(List<TestDataInfo> listDataInfo) {

        }

        /**
         * 删除用户
         */
        @Override
        public void onDeleteUserScale(int staut) {

        }

        /**
         * 判断该设备是否有该用户
         */
        @Override
        public void onUserIsExist(int staut) {

        }

        @Override
        public void onResetScaleParam(int staut) {

        }
        /**
         * 进入纯称量模式
         */
        @Override
        public void onPureGuestMode(int code) {
            // Only logged; the delayed profile selection is sent on its timer whether or not this
            // confirmation arrives.
            Log.d(TAG, "onPureGuestMode, staut: " + code);
        }

        /**
         * 退出纯称量模式
         */
        @Override
        public void onQuitPureGuestMode(int code) {
            Log.d(TAG, "onQuitPureGuestMode, staut: " + code);
        }


    };

}
