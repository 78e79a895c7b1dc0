/*
 * Drives a Bluetooth body-composition scale through BluetoothAgent. Public methods write hex
 * command strings, and a broadcast receiver parses the scale's space-separated hex replies and
 * passes the results to every registered BluetoothOprationCallback. The constructor initializes
 * the agent and registers the receiver, and onDestroy unregisters it, so the two calls must be
 * paired. Measurement and user-list replies arrive over several frames, so the parser keeps shared
 * state between them (the current TestDataInfo, the data and user lists, and the last frame seen)
 * and acknowledges frames with an "FA" write. Age and height stored by the selectUserScale
 * overloads are used when the matching measurement frames arrive.
 */
package com.raldenex.ryfibluetoothlibrary;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.raldenex.ryfibluetoothlibrary.entity.TestDataInfo;
import com.raldenex.ryfibluetoothlibrary.entity.User;
import com.raldenex.ryfibluetoothlibrary.listener.BluetoothOprationCallback;
import com.raldenex.ryfibluetoothlibrary.receiver.RyfitBroadcastReceiver;
import com.raldenex.ryfibluetoothlibrary.service.BluetoothAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BluetoothOperation2 {
    private final static String TAG = BluetoothOperation2.class.getSimpleName();

    private Context context;
    //==================================================================================
    //蓝牙Agent变量
    private BluetoothAgent bluetoothAgent;
    private BluetoothDevice device;
    /**
     * Set only when BluetoothAgent.initialize succeeds; connect checks it before using the agent.
     */
    private boolean isInitSuccess = false;
    /**
     * Text of the last D0 or B5 frame handled, so an identical repeated frame is skipped.
     * selectAllUser resets it to "" so a new user listing starts unfiltered.
     */
    private String lastData = "";

    //用户、数据集合
    private List<User> listUser = new ArrayList<User>();
    /**
     * Measurement records built from D0 or D1 frames. The history request clears this list, and
     * each D0 frame replaces it with a new list.
     */
    private List<TestDataInfo> listDataInfo = new ArrayList<TestDataInfo>();
    /**
     * Record built across two frames. The first frame creates it and fills time, weight, BMI, bf
     * and water; the second frame fills the remaining fields, so the second frame depends on the
     * first having arrived.
     */
    private TestDataInfo datainfo;

    /**
     * Age and height passed to the five-argument selectUserScale. setD0 uses them for BMI and the
     * index and resets them to 0 after reporting the result.
     */
    private int scaleAge = 0;
    private int scaleHeight = 0;
    private String scaleOpenId = "";

    /**
     * Same role as scaleAge and scaleHeight, but for history records read by setD1. Set by the
     * three-argument selectUserScale.
     */
    private int histroyAge = 0;
    private int histroyHeight = 0;

    //==================================================================================
    //蓝牙操作回调变量
    private List<BluetoothOprationCallback> BOcallbackList;
    //==================================================================================
    private DecimalFormat df;
    public BluetoothOperation2(Context context) {
        this.context = context;
        BOcallbackList = new ArrayList<BluetoothOprationCallback>();
        // "#.#" keeps at most one decimal place and is used to format BMI, so 24.913 becomes
        // "24.9".
        df = new DecimalFormat("#.#");

        bluetoothAgent = new BluetoothAgent(context);
        // When initialize fails, the receiver is still registered below but isInitSuccess stays
        // false, so connect does nothing.
        if (!bluetoothAgent.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
        } else {
            isInitSuccess = true;

            if (null != device) {
                bluetoothAgent.connect(device.getAddress());
            }
                Log.e(TAG, "mBluetoothLeService is okay");
            }

        // Field initializers run before the constructor body, so receiver is already non-null
        // here. onDestroy must be called to unregister it.
        this.context.registerReceiver(receiver, makeGattUpdateIntentFilter());
    }
    //==================================================================================
    /**写入编号
     * 将编号提交给秤
     * @param number
     */
    public void writeNumber(String number) {
        // Sends "A1A5" followed by the number. The reply comes back as an A1 frame with status 4
        // and is reported through onWriteNumber.
        bluetoothAgent.WriteValue("A1" + "A5" + number);
    }
    /**读取编号
     * 向秤发送读取编号的指令
     */
    public void ReadNumber() {
        // The reply is an A1 frame with status 5; its next three tokens are joined and passed to
        // onReadNumber.
        bluetoothAgent.WriteValue("A15A");
    }

    //==================================================================================

    /**校正
     *
     */
    public void zero(){
        // The reply is parsed by setE5 and reported through onZero as a hex status.
        bluetoothAgent.WriteValue("AA01E5");
    }
    /**恢复出厂设置
     * 恢复出厂设置
     */
    public void resetScaleParam(){
        // The reply arrives as an E4 frame handled by setE4.
        bluetoothAgent.WriteValue("E45345" + "54");
    }

    /**读取MAC地址
     * 获取蓝牙模块的MAC地址
     */
    public void readMacAddress(){
        // The reply carries six address tokens, which setE3 reverses into colon-separated form.
        bluetoothAgent.WriteValue("E34D4143");
    }

    /**退出游客模式
     * 退出秤的游客模式
     */
    public void quitPureGuestMode(){
        // The reply is handled by setE2 and reported through onQuitPureGuestMode.
        bluetoothAgent.WriteValue("E2");
    }
    /**游客模式
     * 切换到游客模式
     */
    public void pureGestMode(){
        // The reply is handled by setE1 and reported through onPureGuestMode.
        bluetoothAgent.WriteValue("E1");
    }

    /**添加BluetoothOprationCallback
     * 添加蓝牙操作回调实例
     * @param BOcallback
     */
    public void addBluetoothOprationCallback(BluetoothOprationCallback BOcallback){
        // There is no duplicate check, so adding the same callback twice makes it receive every
        // event twice.
        BOcallbackList.add(BOcallback);
    }

    /**移除BluetoothOprationCallback
     * 移除蓝牙操作回调实例
     * @param BOcallback
     */
    public void removeBluetoothOprationCallback(BluetoothOprationCallback BOcallback){
        // List.remove drops only the first match, so a callback added twice stays registered once.
        if (BOcallbackList.contains(BOcallback)){
            BOcallbackList.remove(BOcallback);
        }
    }

    /**onDestroy
     * 销毁
     */
    public void onDestroy(){
        // Nulling the receiver makes a second call a no-op instead of a second unregister.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
    //==================================================================================

    /**发送查询所有用户数据的指令给秤
     * 注册APP 获取User时提交给秤
     */
    public void selectAllUser(){
        if (bluetoothAgent == null) {
            Log.e(TAG,"bluetoothLService is null!");
        } else {
            // Clearing lastData and the user list before the B5 frames arrive lets the first
            // listing frame pass the duplicate check and starts the list empty.
            lastData = "";
            bluetoothAgent.WriteValue("A5");
            listUser.clear();
        }
    }

    /**创建一个新用户
     * 注册APP 添加用户时提交给秤
     * @param number
     * @param height
     * @param age
     * @param sex
     */
    public void createNewUser(String number, String height ,String age, String sex){
        // Height must be a whole-number string and is sent offset by 200, e.g. "170" becomes 170 -
        // 200.0 = -30 and is written as "-30". The reply is an A1 frame handled by setA1.
        Integer heightN = (int)(Integer.parseInt(height) - 200.0);
        bluetoothAgent.WriteValue(new String[]{"A1", number, String.valueOf(heightN), age, sex});
    }

    /**删除用户
     * 删除用户
     * @param number
     */
    public void deleteUser(String number){
        bluetoothAgent.WriteValue("A2" + number);
    }

    /**更新用户
     * 将更新的用户信息提交给秤
     * @param number
     * @param height
     * @param age
     * @param sex
     */
    public void updateUser(String number, String height ,String age, String sex){
        // Uses the same 200 offset as createNewUser; the A3 reply is reported by setA3 as 1, 0 or
        // -1.
        Integer heightN = (int)(Integer.parseInt(height) - 200.0);
        bluetoothAgent.WriteValue(new String[]{"A3", number, String.valueOf(heightN), age, sex});
    }

    /**用户是否存在
     * 在删除用户之前检查当前用户是否存在
     * @param number
     */
    public void userIsExist(String number){
        // The reply is handled by setA0, which reports 1, 0 or -1 through onUserIsExist.
        bluetoothAgent.WriteValue("A0" + number);
    }

    /**获取用户数据信息
     * 注册APP 获取User时提交给秤
     * @param number
     */
    public void getUserInfoByNumber(String number){
        // The reply is handled by setA4, which reports null when the status token is 1 and a User
        // otherwise.
        bluetoothAgent.WriteValue("A4" + number);
    }

    /**选择用户
     * 使用秤的时候，选择用户
     * @param number
     * @param height
     * @param age
     * @param sex
     * @param openId
     */
    public void selectUserScale(String number, String height ,String age, String sex, String openId){
        // Age and height are saved before writing so that setD0 can compute BMI and the index when
        // the measurement frames arrive. The int cast drops fractions, but height must also parse
        // as an integer at the offset step below.
        scaleAge = (int) Double.parseDouble(age);
        scaleHeight = (int)  Double.parseDouble(height);
        scaleOpenId = openId;
        Integer heightN = (int)(Integer.parseInt(height) - 200.0);
        bluetoothAgent.WriteValue(new String[]{"C0", number, String.valueOf(heightN), age, sex});
    }

    /**获取历史秤数据
     * 获取历史秤数据
     * @param number
     */
    public void selectUserScale(String number, String age ,String height){
        // Here age comes before height in the parameter list. The values feed setD1, and the data
        // list is cleared so the coming D1 frames start a fresh list.
        histroyAge = (int) Double.parseDouble(age);
        histroyHeight = (int)  Double.parseDouble(height);
        listDataInfo.clear();
        bluetoothAgent.WriteValue("C1" + number);
    }

    /**用户删除用户秤数据
     * 用户删除用户秤数据
     * @param number
     */
    public void deleteUserScale(String number){
        // The reply is handled by setC2 and reported through onDeleteUserScale.
        bluetoothAgent.WriteValue("C2" + number);
    }
    //==================================================================================

    /**
     * Handles various events fired by the Service.
     * ACTION_GATT_CONNECTED: connected to a GATT server.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_DATA_AVAILABLE: received data from the device.  This can be a
     * result of read or notification operations.
     */
    RyfitBroadcastReceiver receiver = new RyfitBroadcastReceiver(new RyfitBroadcastReceiver.BluetoothListening() {

        @Override
        public void actionGattServicesDiscovered(Context context, Intent intent) {

        }

        @Override
        public void actionGattDisconnected(Context context, Intent intent) {
            // Every registered callback receives the disconnect intent unchanged.
            Log.e(TAG, "断开蓝牙连接");
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onDisconnected(context, intent);
            }
        }

        @Override
        public void actionGattConnected(Context context, Intent intent) {
        }

        @Override
        public void actionDataAvailable(Context context, Intent intent) {
            // The extra holds one frame as space-separated hex tokens, such as "D2 01 02 D0"; a
            // null extra is ignored.
            String data = intent
                    .getStringExtra("com.raldenex.ryfibluetoothlibrary.le.EXTRA_DATA");

            if (null != data) {
                String[] das = data.split(" ");

                // A lone "F8", or any frame starting with F8, is answered by setF8. This check
                // comes before the length test so that one-token F8 frames are handled.
                if (data.trim().equals("F8") || das[0].trim().equals("F8")) {
                    setF8();
                } else if (das.length >= 2) {
                    // The first chain tests das[0] before das[1]-based branches, so a frame
                    // starting with FB, D2, D0 or B5 never reaches the A1 to A0 checks below.
                    if (das[0].equals("FB") && das[1].equals("F8")) {
                        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                            BOcallback.onConnectSuccess(context, intent);
                        }
                    } else if (das[0].equals("D2")) {
                        setD2(das);
                    } else if (das[0].equals("D0")
                            && !lastData.equals(data)) {
                        lastData = data;
                        setD0(das);
                    } else if (das[0].equals("FB") && das[1].equals("A5")) {
                        // FB A5 frames need at least three tokens. A third token of 1 clears the
                        // list and delivers it empty at once.
                        Integer index = Integer.parseInt(das[2], 16);
                        if (index == 1) {
                            listUser.clear();
                            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                                BOcallback.onSelectAllUser(context, intent, listUser);
                            }
                        }
                    } else if (das[0].equals("B5") && !lastData.equals(data)) {
                        lastData = data;
                        setUserData(das);
                        // Each B5 frame carries one user and is acknowledged with "FAB5" plus its
                        // second and third tokens. When those two tokens are equal strings the
                        // listing is complete and delivered, e.g. "B5 03 03 ..." ends a
                        // three-frame listing.
                        bluetoothAgent.WriteValue("FA" + "B5" + das[1] + das[2]);
                        if (das[1].equals(das[2])) {
                            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                                BOcallback.onSelectAllUser(context, intent, listUser);
                            }
                        }
                    } else if (das[1].equals("A1")) {
                        setA1(das);
                    } else if (das[1].equals("C1")) {
                        setC1(das);
                    } else if (das[0].equals("D1")) {
                        setD1(das);
                    } else if (das[1].equals("C2")) {
                        setC2(das);
                    } else if (das[1].equals("A2")) {
                        setA2(das);
                    } else if (das[1].equals("A3")) {
                        setA3(das);
                    } else if (das[1].equals("A0")) {
                        setA0(das);
                    }

                    // This second chain runs independently of the first, so a frame whose das[1]
                    // is A4, C0 or E1 to E5 is handled here even after a branch above has run.
                    if (das[1].equals("A4")) {
                        setA4(das);
                    } else if (das[1].equals("C0")) {
                        setC0(das);
                    } else if (das[1].equals("E1")) {
                        setE1(das);
                    } else if (das[1].equals("E2")) {
                        setE2(das);
                    } else if (das[1].equals("E4")) {
                        setE4(das);
                    } else if (das[1].equals("E3")) {
                        setE3(das);
                    } else if (das[1].equals("E5")) {
                        setE5(das);
                    }
                }
            }
        }
    });

    //==================================================================================
    //对蓝牙返回的数据对象进行解析
//=================================================================
//****************************校正
    private void setE5(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            // das[2] is parsed as hex and forwarded unchanged as the result code.
            BOcallback.onZero(Integer.parseInt(das[2], 16));
        }
    }
//=================================================================
//****************************获取MAC地址
    private void setE3(String[] das) {
        // Six address tokens are read from das[7] down to das[2], so "E3 xx 11 22 33 44 55 66"
        // yields "66:55:44:33:22:11". The frame needs at least eight tokens.
        String mac = das[7]+":"+das[6]+":"+das[5]+":"+das[4]+":"+das[3]+":"+das[2];
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onReadMacAddress(mac);
        }
    }
//=================================================================
//****************************恢复出厂设置
    private void setE4(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            // As in the E1, E2 and E5 handlers, status token das[2] is forwarded as an int.
            BOcallback.onResetScaleParam(Integer.parseInt(das[2], 16));
        }
    }
//=================================================================
//****************************退出游客模式
    private void setE2(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onQuitPureGuestMode(Integer.parseInt(das[2], 16));
        }
    }
//=================================================================
//****************************游客模式
    private void setE1(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onPureGuestMode(Integer.parseInt(das[2], 16));
        }
    }
//=================================================================
//****************************秤返回数据D1
    private void setD1(String[] das) {
        // History frames come in pairs. An odd das[2] starts a record and fills the first fields;
        // an even das[2] completes the record and appends it to listDataInfo.
        if (Integer.parseInt(das[2], 16) % 2 != 0) {
            datainfo = new TestDataInfo();
            // The four time tokens are little-endian, so das[7] is the high byte: tokens 4D 3C 2B
            // 1A at das[4..7] give 0x1A2B3C4D. Values above 7FFFFFFF make parseInt throw.
            Integer time = Integer.parseInt(das[7] + das[6] + das[5] + das[4],
                    16);
            // The fixed offset 946656000 is added. The sum, in seconds, is then scaled by 1000L in
            // long arithmetic because Date takes milliseconds and is formatted in the device's
            // default time zone.
            time = time + 946656000;
            Date date = new Date(time * 1000L);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String da = format.format(date);
            Log.i("info", "time:" + da);
            datainfo.setTime(da);

            // Two tokens form a big-endian value in tenths: "02" "D0" gives 0x02D0 = 720, so
            // weight is 72.0.
            double weight = Integer.parseInt(das[8] + das[9], 16) / 10.0;
            datainfo.setWeight(String.valueOf(weight));

            if(histroyHeight>0){
                // BMI is weight over height in centimetres squared, times 10000: 72.0 / (170*170)
                // * 10000 ≈ 24.913, formatted as "24.9". Without a stored height, BMI stays unset.
                datainfo.setBmi(df.format(weight / (histroyHeight * histroyHeight) * 10000.0));
            }

            double bf = Integer.parseInt(das[10] + das[11], 16) / 10.0;
            datainfo.setBf(String.valueOf(bf));

            double watrer = Integer.parseInt(das[12] + das[13], 16) / 10.0;
            datainfo.setWatrer(String.valueOf(watrer));
        } else {
            // The second frame's fields start at das[4]. Muscle, bone and sfat are tenths, BMR is
            // a plain integer, and infat and body age are single tokens.
            double muscle = Integer.parseInt(das[4] + das[5], 16) / 10.0;
            datainfo.setMuscle(String.valueOf(muscle));

            double bone = Integer.parseInt(das[6] + das[7], 16) / 10.0;
            datainfo.setBone(String.valueOf(bone));

            Integer bmr = Integer.parseInt(das[8] + das[9], 16);
            datainfo.setBmr(String.valueOf(bmr));

            double sfat = Integer.parseInt(das[10] + das[11], 16) / 10.0;
            datainfo.setSfat(String.valueOf(sfat));

            double infat = Integer.parseInt(das[12], 16);
            datainfo.setInfat(String.valueOf(infat));

            Integer bodyage =  Integer.parseInt(das[13], 16);
            datainfo.setBodyage(String.valueOf(bodyage));

            if(0<histroyHeight){
                // The index reuses the BMI string set by the first frame, parsed back to a double,
                // so it is computed only when a history height was stored.
                datainfo.setRyfitIndex(String.valueOf(getRyfitIndex(infat, Double.parseDouble(datainfo.getBmi()), bodyage, histroyAge)));
            }

            listDataInfo.add(datainfo);
        }

        if (null != bluetoothAgent) {
            // Every D1 frame is acknowledged with "FA" plus its first three tokens, e.g.
            // "FAD10301".
            bluetoothAgent.WriteValue("FA" + das[0] + das[1] + das[2]);
            // das[1] and das[2] are compared as hex numbers, and equality marks the last frame.
            // The collected list then goes to each callback, and the history age and height are
            // reset inside that loop.
            if (Integer.parseInt(das[1], 16) == Integer.parseInt(das[2], 16)) {
                for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                    BOcallback.onSelectUserScale(listDataInfo);
                    histroyAge = 0;
                    histroyHeight = 0;
                }
            }
        }
    }
//=================================================================
//****************************判断是否有该用户有数据
    private void setC1(String[] das) {
        // A zero status reports null to onSelectUserScale; any other value reports nothing here.
        if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onSelectUserScale(null);
            }
        }
    }
//=================================================================
//****************************删除用户数据
    private void setC2(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onDeleteUserScale(Integer.parseInt(das[2], 16));
        }
    }
//=================================================================
//****************************秤返回重量
    private void setD2(String[] das) {
        // das[1] is passed as an int, and das[2]+das[3] as a big-endian value in tenths, so "D2 01
        // 02 D0" reports 1 and 72.0.
        String num = das[2] + das[3];
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onWeight(Integer.parseInt(das[1], 16),
                    (Integer.parseInt(num, 16) / 10.0));
        }
    }
//=================================================================
//****************************秤返回数据
    private void setD0(String[] das) {
        // Every D0 frame replaces the list, so only the record completed by the latest pair can
        // end up in it.
        listDataInfo = new ArrayList<TestDataInfo>();

        // A third token of 1 marks the first frame of a live measurement. Any other value is
        // treated as the second frame and needs the datainfo created by the first.
        if (Integer.parseInt(das[2], 16) == 1) {
            datainfo = new TestDataInfo();
            Integer time = Integer.parseInt(das[7] + das[6] + das[5] + das[4],
                    16);
            time = time + 946656000;
            Date date = new Date(time * 1000L);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String da = format.format(date);
            Log.i("info", "time:" + da);
            datainfo.setTime(da);

            double weight = Integer.parseInt(das[8] + das[9], 16) / 10.0;
            datainfo.setWeight(String.valueOf(weight));

            if(scaleHeight>0){
                // Same formula as setD1, but using the height from the five-argument
                // selectUserScale.
                datainfo.setBmi(df.format(weight / (scaleHeight * scaleHeight) * 10000.0));
            }

            double bf = Integer.parseInt(das[10] + das[11], 16) / 10.0;
            datainfo.setBf(String.valueOf(bf));

            double watrer = Integer.parseInt(das[12] + das[13], 16) / 10.0;
            datainfo.setWatrer(String.valueOf(watrer));
        } else {
            double muscle = Integer.parseInt(das[4] + das[5], 16) / 10.0;
            datainfo.setMuscle(String.valueOf(muscle));

            double bone = Integer.parseInt(das[6] + das[7], 16) / 10.0;
            datainfo.setBone(String.valueOf(bone));

            Integer bmr = Integer.parseInt(das[8] + das[9], 16);
            datainfo.setBmr(String.valueOf(bmr));

            double sfat = Integer.parseInt(das[10] + das[11], 16) / 10.0;
            datainfo.setSfat(String.valueOf(sfat));

            double infat = Integer.parseInt(das[12], 16);
            datainfo.setInfat(String.valueOf(infat));

            Integer bodyage =  Integer.parseInt(das[13], 16);
            datainfo.setBodyage(String.valueOf(bodyage));

            // The record is added and the index computed only when an age was stored. BMI must
            // already have been set by the first frame for parseDouble to succeed.
            if(0<scaleAge){
                listDataInfo.add(datainfo);
                datainfo.setRyfitIndex(String.valueOf(getRyfitIndex(infat, Double.parseDouble(datainfo.getBmi()), bodyage, scaleAge)));
            }
            // The record is delivered even when no age was stored. scaleAge and scaleHeight are
            // reset inside this loop, so the reset happens only when at least one callback is
            // registered.
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onTestDataInfo(datainfo);
                scaleAge = 0;
                scaleHeight = 0;
            }
        }

        if (null != bluetoothAgent) {
            // Both D0 frames of a pair are acknowledged with "FA" plus their first three tokens.
            bluetoothAgent.WriteValue("FA" + das[0] + das[1] + das[2]);
        }
    }
//=================================================================
//****************************选择用户
    private void setC0(String[] das) {
        // Status 1 and 0 pass through as is; any other value is reported as -1.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onSelectUserScale(1);
            }
        } else if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onSelectUserScale(0);
            }
        } else {
            for (BluetoothOprationCallback callback : BOcallbackList) {

                callback.onSelectUserScale(-1);
            }
        }
    }
//=================================================================
//****************************获取用户信息
    private void setA4(String[] das) {
        // Status 1 reports null. Otherwise das[3] gives height as 100 plus half its value (0x8C =
        // 140 gives 100 + 70 = 170), and das[4] and das[5] give age and sex as decimal text.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onGetUserInfo(null);
            }
        } else {
            Integer height1 = (int) (100.0 + Integer.parseInt(das[3], 16) * 0.5);

            User user = new User();
            user.setAge(String.valueOf(Integer.parseInt(das[4], 16)));
            user.setHeight(String.valueOf(height1));
            user.setSex(String.valueOf(Integer.parseInt(das[5], 16)));
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onGetUserInfo(user);
            }
        }
    }
//=================================================================
//****************************判断用户是否存在
    private void setA0(String[] das) {
        // As in setC0, 1 and 0 pass through and anything else becomes -1.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onUserIsExist(1);
            }
        } else if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onUserIsExist(0);
            }
        } else {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onUserIsExist(-1);
            }
        }
    }
//=================================================================
//****************************更新用户
    private void setA3(String[] das) {
        // Same three-way mapping as setA0, reported through onUpdateUser.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onUpdateUser(1);
            }
        } else if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onUpdateUser(0);
            }
        } else {

            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onUpdateUser(-1);
            }
        }
    }
//=================================================================
//****************************删除用户
    private void setA2(String[] das) {
        // Same three-way mapping as setA0, reported through onDeleteUser.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onDeleteUser(1);
            }
        } else if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onDeleteUser(0);
            }
        } else {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onDeleteUser(-1);
            }
        }
    }
//=================================================================
//****************************创建一个新用户
    private void setA1(String[] das) {
        // A1 replies serve createNewUser, writeNumber and ReadNumber alike. Statuses 0 to 3 go to
        // onCreateNewUser, 4 goes to onWriteNumber, 5 goes to onReadNumber, and other values
        // notify nobody.
        if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback callback : BOcallbackList) {
                callback.onCreateNewUser(0);
            }
        } else if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onCreateNewUser(1);
            }
        } else if (Integer.parseInt(das[2], 16) == 2) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onCreateNewUser(2);
            }
        } else if (Integer.parseInt(das[2], 16) == 3) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onCreateNewUser(3);
            }
        } else if (Integer.parseInt(das[2], 16) == 4) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onWriteNumber(4);
            }
        } else if (Integer.parseInt(das[2], 16) == 5) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                // Three tokens are joined without separators, so "00", "12", "34" gives "001234".
                BOcallback.onReadNumber(das[3] + das[4] + das[5]);
            }
        }
    }
//=================================================================
//****************************返回用户数据集合
    private void setUserData(String[] das) {
        // Each B5 token is converted from hex to decimal text, and height uses the same 100 +
        // 0.5-per-unit rule as setA4. The user is only appended here; delivery of the list is left
        // to the receiver.
        Integer height1 = (int) (100.0 + Integer.parseInt(das[4], 16) * 0.5);

        User user = new User();
        user.setCmdId(String.valueOf(Integer.parseInt(das[0], 16)));
        user.setAccount(String.valueOf(Integer.parseInt(das[1], 16)));
        user.setIndex(String.valueOf(Integer.parseInt(das[2], 16)));
        user.setNumericalOder(String.valueOf(Integer.parseInt(das[3], 16)));
        user.setHeight(String.valueOf(height1));
        user.setAge(String.valueOf(Integer.parseInt(das[5], 16)));
        user.setSex(String.valueOf(Integer.parseInt(das[6], 16)));

        listUser.add(user);
    }
//=================================================================
//****************************返回当前时间
    private void setF8() {
        // The current Unix time in seconds, minus 946656000, is sent back as hex with its four
        // bytes reversed. This matches the little-endian time fields parsed in setD0 and setD1.
        long time = System.currentTimeMillis() / 1000;
        String string = Integer.toHexString((int)time - 946656000 );
        string = string.toUpperCase();

        // Only an eight-digit hex value is sent: "1A2B3C4D" is written as "FAF84D3C2B1A". A
        // shorter value sends no reply.
        if (null != string && string.length() == 8) {
            if (null != bluetoothAgent) {
                bluetoothAgent.WriteValue("FA"
                        + "F8"
                        + string.substring(6)
                        + string.substring(4, 6)
                        + string.substring(2, 4)
                        + string.substring(0, 2));
            }
        }
    }
//=================================================================
//****************************重连蓝牙
    public void connect(BluetoothDevice device) {
        // Requires a non-null device. When initialization failed, the request is dropped without
        // notice.
        if (isInitSuccess) {
            bluetoothAgent.connect(device.getAddress());
        }
    }
//=================================================================
//****************************断开蓝牙
    public void disconnect() {
        if (null != bluetoothAgent) {
            bluetoothAgent.disconnect();
        }
    }
//=================================================================
//****************************绑定广播
    public IntentFilter makeGattUpdateIntentFilter() {
        // Filter used by the constructor's registerReceiver call: four library action strings plus
        // the platform ACTION_UUID.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.raldenex.ryfibluetoothlibrary.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }
//=================================================================
    private double getRyfitIndex(double visceralFat, double bmi, double bodyAge, int age) {
        double ryfitIndex = 0;
        // When all three inputs are zero the result is 0.
        if (visceralFat == 0 && bmi == 0 && bodyAge == 0) {
            ryfitIndex = 0;
        } else {
            // The result weights fat 20%, BMI 30% and body age 50%. Example: infat 8, BMI 24.9,
            // body age 30, age 28 gives fatIndex 68; bmiTemp 4.9 is above 4, so bmiIndex = 100 -
            // (0.9*5 + 12) = 83.5; bodyageIndex = 85 - 4 = 81; total 13.6 + 25.05 + 40.5 = 79.15.
            double fatIndex = 100.0 - 4 * visceralFat;//fatIndex
            double bmiTemp = (bmi - 20);//bmiIndex
            double bmiIndex = 0.0;
            if (bmiTemp == 0) {
                bmiIndex = 100.0;
            } else if ((bmiTemp < 0 && bmiTemp >= -2) || (bmiTemp > 0 && bmiTemp <= 4)) {
                bmiIndex = 100.0 - Math.abs(bmiTemp) * 3;
            } else if (bmiTemp < -2) {
                bmiIndex = 100.0 - (((18 - bmiTemp) - 20) * 5 + 2 * 3);
            } else {
                bmiIndex = 100.0 - (((20 + bmiTemp) - 24) * 5 + 4 * 3);
            }
            // Each year of body age above the real age costs 2 points from 85, and each year below
            // it adds 2.
            double bodyageIndex = (85.0 - ((bodyAge - age) * 2));//体测年龄
            ryfitIndex = (fatIndex * 0.2) + (bmiIndex * 0.3) + (bodyageIndex * 0.5);
        }
        return ryfitIndex;
    }
//=================================================================
}
