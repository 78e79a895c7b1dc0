/*
 * Drives the data sync a scale runs after a BLE connection. Saved hex strings are sorted by a
 * two-digit type into five chained SyncTask objects. When a CONNECTED response arrives, GATT setup
 * is started, and on its success a worker thread walks the chain: each task sleeps its delay, then
 * acts and calls the next. The last task fetches weight settings over HTTP on a new thread.
 * loginState keeps the chain to one run per connection, and devicesTimeReceived skips the time
 * request once the device has reported it; disconnect, failure, Bluetooth-off and scan-start
 * responses clear both, and so does reset.
 */
package com.fenvatia.blesdk.bluetooh;

import android.content.Context;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.common.BlePreference;
import com.fenvatia.blesdk.external.BleBussinessDataCallback;
import com.fenvatia.blesdk.external.BleResponse;
import com.fenvatia.blesdk.external.BleSyncDataListener;
import com.fenvatia.blesdk.external.HttpUtils;
import com.fenvatia.blesdk.framewrok.core.BleAdapter;
import com.fenvatia.blesdk.framewrok.core.BleFactory;
import com.fenvatia.blesdk.framewrok.core.BleGattcharacteristicRunable;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class BleBussinessDataSyncManager implements BleBussinessDataCallback {
    
    /** 连接后的初始化状态，0 为尚未初始化 */
    private int loginState;

    /**
     * Static, so every manager instance shares it. A type 1016 response sets it, and
     * deviceTimeTask reads it to skip its send.
     */
    private static boolean devicesTimeReceived = false;
    Context context;

    /**
     * 构造方法
     * @param context 
     */
    public BleBussinessDataSyncManager (Context context) {
        this.context = context;
        loginState = 0;
        // 设置内容
        userInfoTask = new SyncTask(101, 20);
        authTask = new SyncTask(100, 500);
        userInfoDelayTask = new SyncTask(101, 500);
        deviceTimeTask = new SyncTask(102, 1500);
        globalSettingTask = new SyncTask(103, 200);
        
        // The chain runs userInfoTask, then authTask, deviceTimeTask, userInfoDelayTask and
        // globalSettingTask. Their sleeps add up to 20 + 500 + 1500 + 500 + 200 = 2720 ms before
        // the weight settings fetch starts. globalSettingTask gets no next task because action 103
        // never calls one.
        userInfoTask.setNextTask(authTask);
        authTask.setNextTask(deviceTimeTask);
        deviceTimeTask.setNextTask(userInfoDelayTask);
        userInfoDelayTask.setNextTask(globalSettingTask);
    }
    
    /**
     * 同步蓝牙数据，保存同步内容的数据，如果无需同步直接跳过
     * @return 同步数据是否成功
     */
    public synchronized boolean saveSyncBleData(String[] dataList) {
        // Returns true once one entry of at least 8 characters has been handled, even if its type
        // matches no task. A list with fewer than 4 entries is ignored and returns false without a
        // log.
        boolean isSaved = false;
        if (null == dataList) {
            // 解析保存的内容
            dataList = BlePreference.getInstance(context).getSyncBleDataList();
        }
        if (null == dataList) {
            com.fenvatia.blesdk.log.Log.error("BleBussinessDataSyncManager", "saveSyncBleData is error ,data is null....");
        } else if (null != dataList && dataList.length >= 4) {
            for (int i = 0; i < dataList.length; i++) {
                String dataString = dataList[i];
                if (null != dataString && dataString.length() >= 8) {
                    // Characters 4 and 5 are read as a decimal type; for example, an entry with
                    // "13" there goes to authTask. Non-digits there throw NumberFormatException
                    // out of this method.
                    int dataType = Integer.valueOf(dataString.substring(4, 6));
                    com.fenvatia.blesdk.log.Log.debug("BleBussinessDataSyncManager", "startHandleData type =" + dataType + " bledata:" + dataString);
                    
                    byte[] data = ByteUtils.hexToBytes(dataString);
                    // Type 10 feeds both user-info tasks, so the early and the delayed send carry
                    // the same bytes. Type 11 goes to the global setting task, 13 to auth and 17
                    // to device time. A later entry of the same type replaces an earlier one.
                    if (dataType == 10) {
                        userInfoTask.setData(data);
                        userInfoDelayTask.setData(data);
                    }
                    if (dataType == 11) {
                        globalSettingTask.setData(data);
                    }
                    if (dataType == 13) {
                        authTask.setData(data);
                    }
                    if (dataType == 17) {
                        deviceTimeTask.setData(data);
                    }
                    isSaved = true;
                }
            }
        } 
        return isSaved;
    }
    
    /**
     * Starts over: the next CONNECTED runs the connect-time sync again, the device time is asked
     * again, and the tasks carry the given data (none when dataList is null).
     */
    public synchronized void reset(String[] dataList) {
        loginState = 0;
        devicesTimeReceived = false;
        userInfoTask.setData(null);
        userInfoDelayTask.setData(null);
        authTask.setData(null);
        deviceTimeTask.setData(null);
        globalSettingTask.setData(null);
        // Only a non-null list is passed on, so reset never falls back to the list kept in
        // BlePreference.
        if (null != dataList) {
            saveSyncBleData(dataList);
        }
    }

    /**
     * 开始同步蓝牙数据
     * @param dataList 同步数据
     */
    public synchronized void startSyncBleData(String[] dataList) {
        // The chain gets a new thread only when something was saved, because every task sleeps
        // before it acts.
        if (saveSyncBleData(dataList)) {
            Thread thread = new Thread(new LoginSyncRunnable(this));
            thread.start();
        }
    }
    /**
     * 获取需要同步的数据，并启动同步
     * 
     * @param dataList
     *            同步数据
     */
    public void syncBleDataAsync(final String[] dataList, final BleSyncDataListener listener) {
        // A null list starts nothing, and the listener is not called.
        if (null != dataList) {
            SyncDataRunnable command = new SyncDataRunnable(this, dataList, listener);
            new Thread(command).start();
        }
    }
    
    /** 同步蓝牙数据Task... */
    protected abstract class BaseSyncTask {
        
        /**
         * The task run after this one. SyncTask actions 100, 101 and 102 call it without a null
         * check, so those tasks need a next task set.
         */
        HandleData nextTask;
        
        public HandleData getNextTask() {
            return nextTask;
        }
        
        public void setNextTask(HandleData nextTask) {
            this.nextTask = nextTask;
        }
    }
    
    /** 
     * 同步数据的Task任务
     *  
     */
    protected interface HandleData {
        /** 蓝牙数据同步任务*/
        void doSync();
    }
    
   /**
    * This is the chain head, package-private so the login runnables can start it.
    */
   SyncTask userInfoTask;
   private SyncTask authTask;
   private SyncTask globalSettingTask;
   private SyncTask deviceTimeTask;
   private SyncTask userInfoDelayTask;
    
    /** 
     * 蓝牙数据上传Task
     *  
     */
    public class SyncTask extends BaseSyncTask implements HandleData {
        
        private int action;
        
        private int delayMillis;
        
        byte[] data;
        
       
        private boolean isFirst;
        
        public void setData(byte[] data) {
            this.data = data;
        }
        
        public SyncTask(int action, int delayMillis) {
            super();
            this.action = action;
            this.delayMillis = delayMillis;
        }
        
        @Override
        public void doSync() {
            // Sleeps on the calling worker thread, so the delays of the chained tasks add up. An
            // interrupt only cuts the current wait short.
            try {
                // 休眠再执行
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Sends are posted to the main handler, and the chain does not wait for them to run
            // before moving on.
            switch (action) {
                case 100:
                    // 同步鉴权
                    com.fenvatia.blesdk.log.Log.info("BleBussinessDataSyncManager", "ACTION_SYNC_AUTH.....");
                    sendAuth(data);
                    // 执行下一个Task
                    getNextTask().doSync();
                    break;
                case 101:
                    // 同步最新的用户信息
                    com.fenvatia.blesdk.log.Log.info("BleBussinessDataSyncManager", "ACTION_SYNC_USERINFO.....");
                    sendUserInfo(isFirst, data);
                    // 执行下一个Task
                    getNextTask().doSync();
                    break;
                case 103:
                    // 同步服务端的配置信息
                    com.fenvatia.blesdk.log.Log.info("BleBussinessDataSyncManager", "ACTION_SYNC_GLOBALSETTING.....");
                    // The settings fetch makes an HTTP call, so it runs on its own thread. This
                    // task ends the chain.
                    Thread thread = new Thread(new SyncTaskRunnable(BleBussinessDataSyncManager.this, this));
                    thread.start();
                    break;
                case 102:
                    // 同步设备时间
                    if (!devicesTimeReceived) {
                        com.fenvatia.blesdk.log.Log.info("BleBussinessDataSyncManager", "ACTION_SYNC_DEVICESTIME.....");
                        sendDevicesTime(data);
                    }
                    // 执行下一个Task
                    getNextTask().doSync();
                    break;
                // SyncDataRunnable creates action 200 tasks; they have no next task.
                case 200:
                    // 同步蓝牙发送的原始数据
                    BleFactory.getInstance().getMainHandler().post(new SyncTaskPostRunnable(BleBussinessDataSyncManager.this, this));
                    break;
                default:
                    break;
            }
        }
    }
    
    
    /**
     * 注册回调，注册前先取消已有的注册
     */
    public void register() {
        this.unregister();
        BleFactory.getInstance().addCallback(this);
    }
    
    /**
     * 取消注册回调支持
     */
    public void unregister() {
        BleFactory.getInstance().removeCallback(this);
    }
    
    /**
     * GattCallbackImpl calls this after GATT setup succeeds.
     */
    final void startLoginSync() {
        startSyncThread();
    }
    
    /**
     * Uses a new thread because doSync sleeps. A null userInfoTask makes the runnable do nothing.
     */
    private void startSyncThread() {
        Thread taskThread = new Thread(new FirstLoginSyncRunnable(this));
        taskThread.start();
    }
    
    /**
     * 同步重量偏移值
     * 
     * @param data
     *            同步内容
     */
    public void syncGlobalWeight(byte[] data) {
        // Runs on the thread SyncTaskRunnable starts, since doPost returns the reply directly. The
        // type 11 bytes are only handed on to WeightOffsetRunnable.
        String url = "https://api.scale-config.example/api/android//config/get.d";
        String params = "timeZoneId=Asia/Shanghai";
        String result = HttpUtils.doPost(url, params);
        if (null != result) {
            try {
                JSONObject json = new JSONObject(result);
                JSONObject subJson = json.optJSONObject("data");
                // A missing data object becomes empty, so both fields read as empty strings and
                // the defaults apply.
                if (null == subJson) {
                    subJson = new JSONObject();
                }
                
                String currentTimeStamp = subJson.optString("currentTimestamp");
                String waveRangeWeight = subJson.optString("waveRangeWeight");
                int timestamp = 0;
                // Both values count only when present and positive. For example, a
                // currentTimestamp of "0" or an empty waveRangeWeight sends the current second and
                // 20.0F instead.
                if (null != currentTimeStamp && currentTimeStamp.length() > 0) {
                    timestamp = Integer.valueOf(currentTimeStamp);
                }
                float weight = 0;
                if (null != waveRangeWeight && waveRangeWeight.length() > 0) {
                    weight = Float.valueOf(waveRangeWeight);
                }
                byte[] weightBytes;
                if (timestamp > 0 && weight > 0) {
                    weightBytes = ByteUtils.buildWeightCommand(timestamp, weight);
                } else {
                    weightBytes = ByteUtils.buildWeightCommand(getCurrentTimeSeconds(), 20.0F);
                }
                com.fenvatia.blesdk.log.Log.verbose("BleBussinessDataSyncManager", "set global weight offset:" + ByteUtils.toHexString(weightBytes));
                
                // WeightOffsetRunnable receives both the saved bytes and the built command, and
                // runs on the main handler.
                BleFactory.getInstance().getMainHandler().post(new WeightOffsetRunnable(this, data, weightBytes));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // 设置时间默认设置
            byte[] weightBytes = ByteUtils.buildWeightCommand(getCurrentTimeSeconds(), 20.0F);
            // With no reply, the default command is sent as action 4 and the saved bytes are not
            // used.
            BleFactory.getInstance().getMainHandler().post(new WeightRetryRunnable(this, weightBytes));
        }
    }
    
    /**
     * @return 获取当前时间戳
     */
    protected int getCurrentTimeSeconds() {
        // Scale 3 reads the milliseconds as seconds, then rounding half up gives whole seconds.
        // For example, 1500 ms becomes 1.500 and then 2, while 1499 ms becomes 1.
        BigDecimal second = BigDecimal.valueOf(new Date().getTime(), 3);
        second = second.setScale(0, BigDecimal.ROUND_HALF_UP);
        return second.intValue();
    }
   
    /**
     * @param data
     *            同步时间
     */
    private final void sendDevicesTime(final byte[] data) {
        // Posts a UserInfoRunnable, which sends the bytes as action 101 or, when there are none,
        // action 1.
        BleFactory.getInstance().getMainHandler().post(new UserInfoRunnable(this, data));
    }
    
    /**
     * @param isFirstSync
     *            标识
     * @param data
     *            同步内容
     */
    private final void sendUserInfo(boolean isFirstSync, final byte[] data) {
        // The bound user is looked up when the runnable runs, not here.
        BleFactory.getInstance().getMainHandler().post(new UserInfoFlagRunnable(this, data, isFirstSync));
    }
    
    /**
     * @param data
     *            同步校验
     */
    private final void sendAuth(final byte[] data) {
        // Null data makes AuthRunnable send action 0 instead of 100.
        BleFactory.getInstance().getMainHandler().post(new AuthRunnable(this, data));
    }
    
    /**
     * @param response
     *            蓝牙广播响应
     */
    @Override
    public final void onResponse(BleResponse response) {
        // Responses are dropped without a context, because the GATT setup and every later send are
        // built from it.
        if (null == context || null == response) {
            return;
        }
        if (response.getCode() == BleResponse.BleResponseCode.CONNECTED) {
            // 链接成功,初始化蓝牙数据
            synchronized (this) {
                // Checking and setting loginState under the monitor lets only the first CONNECTED
                // start GATT setup. Later ones do nothing until a disconnect-type response or
                // reset puts it back to 0.
                if (loginState == 0) {
                    loginState = 1;
                    initBleConnectData(response.getBean());
                }
            }
        } else if (response.getCode() == BleResponse.BleResponseCode.SUCCESS) {
            // 成功获得蓝牙设备发送过来的应答数据
            BleScanResult rst = response.getBean();
            if (null != rst) {
                String codestring = rst.getResult();
                if (null != codestring && codestring.length() > 0) {
                    // Only type 1016 is acted on. The eight hex digits at characters 8 to 15 are
                    // parsed just for the log, so the string needs at least 16 characters.
                    int type = ByteUtils.parseDeviceType(codestring);
                    switch (type) {
                        case 1016:
                            // 获取设备开机时间
                            devicesTimeReceived = true;
                            int time = Integer.parseInt(codestring.substring(8, 16), 16);
                            com.fenvatia.blesdk.log.Log.verbose("BleBussinessDataSyncManager", "get devices times success.......!" + time);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (response.getCode() == BleResponse.BleResponseCode.DISCONNECT || response.getCode() == BleResponse.BleResponseCode.FAIL) {
            // A drop or failure makes the next CONNECTED run the full sync again and ask for the
            // device time again. Bluetooth off and a new scan do the same below.
            loginState = 0;
            devicesTimeReceived = false;
        } else if (response.getCode() == BleResponse.BleResponseCode.BLEOFF) {
            loginState = 0;
            devicesTimeReceived = false;
        } else if (response.getCode() == BleResponse.BleResponseCode.STARTSCANNER) {
            loginState = 0;
            devicesTimeReceived = false;
        }
    }
    
    /**
     * 链接成功后，初始化蓝牙连接的缓存信息
     * 
     * @param rst
     *            已连接的设备
     */
    private void initBleConnectData(BleScanResult rst) {
        // rst must be non-null because its address is logged. The GATT runnable reports to
        // GattCallbackImpl, whose success path starts the sync chain.
        com.fenvatia.blesdk.log.Log.debug("BleBussinessDataSyncManager", "initBleConnectData ......." + rst.getBleAddr());
        BleAdapter bleAdapter = BleAdapter.getInstance(context);
        BleGattcharacteristicRunable gatRun = new BleGattcharacteristicRunable(new GattCallbackImpl(this), rst);
        bleAdapter.execute(gatRun);
    }
    
}
