/*
 * Base class for BLE command managers. send takes the current client and its write and notify
 * characteristics from BleFactory, writes the bytes from getBody, asks for notifications, and
 * reports the outcome through BleBussinessCallbak.complete. When isResend() holds, send also
 * registers this object for SDK responses and schedules resendTask on the main handler. resend
 * repeats the write using the actionType, extra and callback stored by the last send, so send must
 * come first. onResponse ends resending through stopResend once a matching reply arrives.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.external.BleBussinessDataCallback;
import com.fenvatia.blesdk.external.BleResponse;
import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.bluetooh.bean.UserSyncState;
import com.fenvatia.blesdk.framewrok.core.AbstractClientBle;
import com.fenvatia.blesdk.framewrok.core.BleFactory;
import com.fenvatia.blesdk.framewrok.core.GattCharacteristicWrapper;
import com.fenvatia.blesdk.log.Log;

public abstract  class AbstractBleManager implements IBleBussinessAdatper,BleBussinessDataCallback {

    public enum BleSendType{
        POST,
        GET
    }
    /**
     * Cached between calls. The connection-state guard in send and resend applies only after a
     * first call has stored a client.
     */
    private AbstractClientBle client;
    private BleBussinessCallbak callback; // 第三方回调

    private GattCharacteristicWrapper writeCharacteristic  = null; // write
    private GattCharacteristicWrapper notifyCharacteristic = null; // notify

    ////// for resend ///
    private  int actionType = 0;
    private Object extra = null;
    int resendCount = 0;
    /**
     * One Runnable per instance is reused, so removeCallbacks(resendTask) can cancel whatever is
     * pending for this manager.
     */
    Runnable resendTask = new ResendRunnable(this);
    Runnable timeoutTask = new ManagerUpdateRunnable(this);

    /**
     * If a client from an earlier call exists but is not CONNED, this returns without calling
     * callbak, and the previous callback stays stored.
     */
    public void send(int action,Object extra,BleBussinessCallbak callbak){
        if (client != null
                &&
                 client.getConnState()!=AbstractClientBle.ConnState.CONNED) {
            return ;
        }
        this.callback = callbak;
        // The client is fetched again on every call, so the characteristics reflect the current
        // connection rather than the cached one.
        client = BleFactory.getInstance().getBleClient();
        String address = BleFactory.getDeviceAddress();

        if (client != null) {
            writeCharacteristic = client.getWriteCharacteristic();
            notifyCharacteristic = client.getNotifyCharacteristic();
        }
        this.actionType = action;
        this.extra = extra;
        // On a first call with no client, both characteristics are still null, so the send fails
        // here with complete(false).
        if (notifyCharacteristic == null || writeCharacteristic == null) {
            Log.debug("AbstractBleManager", "readBGCharacteristic or sendBGCharacteristic is null,stop sendData....");
            if (callback != null) {
                callback.complete(false,actionType);
            }
            return;
        }

        // The base getBody returns null, so a subclass that does not override it makes every send
        // end here with complete(false).
        byte[] body = getBody();
        if (body == null){
            Log.debug("AbstractBleManager","send data is null,check body....");
            if (callback != null) {
                callback.complete(false,actionType);
            }
            return;
        }
        Log.debug("AbstractBleManager","action:"+action+" ble  body :" + ByteUtils.toHexString(body));
        writeCharacteristic.setValue2(body);
        //send
        boolean isSendData = client.requestWriteCharacteristic(address, writeCharacteristic, "");
        try {
            // Waits 10 ms between the write request and the notification request.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean isNotif = client.requestCharacteristicNotification(address, notifyCharacteristic);
        Log.debug("AbstractBleManager", "startHandleData --> action:" + action + " address:" + address + " mConnected:" + isSendData + " isNotif:" + isNotif + "  ble  body :" + ByteUtils.toHexString(body));

        // true only if both the write and the notification requests returned true. The callback
        // fires before any reply from the device, so it reports that the requests were accepted,
        // not that the device answered.
        if (callback != null) {
            callback.complete(isSendData && isNotif, actionType);
        }        
        //add call back for resend
        if (isResend()){
            // Registration makes onResponse receive replies, which is what lets stopResend run
            // when the device confirms.
            BleFactory.getInstance().addCallback(this);
            //task resend
            BleFactory.getInstance()
                    .getMainHandler()
                    .removeCallbacks(resendTask);
            //schedule resend
            BleFactory.getInstance()
                    .getMainHandler()
                    .postDelayed(resendTask,getResendSleepTime());
        }
    }

    /**
     * Reuses the callback, actionType and extra from the last send. The callback is called only on
     * failure, and the write and notification results are ignored.
     */
    public void resend(){
        if (client != null
                &&
                    client.getConnState()!=AbstractClientBle.ConnState.CONNED) {
            return ;
        }
        client = BleFactory.getInstance().getBleClient();
        String address = BleFactory.getDeviceAddress();
        if (client != null) {
            writeCharacteristic = client.getWriteCharacteristic();
            notifyCharacteristic = client.getNotifyCharacteristic();
        }
        if (notifyCharacteristic == null || writeCharacteristic == null) {
            Log.debug("AbstractBleManager", "readBGCharacteristic or sendBGCharacteristic is null,stop sendData....");
            if (callback != null) {
                callback.complete(false,actionType);
            }
            return;
        }
        if (getActionType() == 2 && extra==null){//类型为2且没有附加数据时不重发
            return;
        }
        byte[] body = getBody();
        if (body == null){
            Log.debug("AbstractBleManager","send data is null,check body....");
            if (callback != null) {
                callback.complete(false,actionType);
            }
            return;
        }
        Log.debug("AbstractBleManager"," ble  body :" + ByteUtils.toHexString(body));
        writeCharacteristic.setValue2(body);
        //send
        client.requestWriteCharacteristic(address, writeCharacteristic, "");
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        client.requestCharacteristicNotification(address, notifyCharacteristic);
        Log.debug("AbstractBleManager", "resendHandleData.....");
    }

    ////// for resend:end ///
    protected  Object getExtra(){
        return  extra;
    }
    protected int getActionType(){
        return actionType;
    }

    protected byte[] getBody(){
        return  null;
    }
    /**
     * Locks on this instance. It acts only when isResend() holds: it drops the pending resendTask
     * and unregisters from BleFactory.
     */
    public void stopResend(){
        synchronized (this){
            if (isResend()){
                BleFactory.getInstance().getMainHandler()
                        .removeCallbacks(resendTask);
                BleFactory.getInstance().removeCallback(this);
            }

        }
    }

    @Override
    public void onResponse(BleResponse bleResponse) {
        // Only SUCCESS responses with a non-empty result are examined. Types other than 1016 and
        // 1017 leave resending untouched.
        if (bleResponse.getCode() ==BleResponse.BleResponseCode.SUCCESS){
            BleScanResult bleScanResult = bleResponse.getBean();
            if (bleScanResult!=null){
                String result = bleScanResult.getResult();
                if (result!=null&&result.length()>0){
                    int type =ByteUtils.parseDeviceType(result);
                    switch (type){
                        case 1016:
                            try {
                                stopResend();
                            }catch (NumberFormatException e){
                                Log.error("AbstractBleManager",e.getMessage());
                                stopResend();
                            }
                            break;
                        // Characters 10 to 17 are read as eight hex digits, so "0000002A" there
                        // gives user id 42. Resending stops only when that id equals the user
                        // inside a UserSyncState extra; a mismatch keeps it going.
                        case 1017:
                            // the reply carries the synced user id as hex at 10..18
                            try {
                                int syncedUserId = Integer.valueOf(result.substring(10,18),16);
                                Object extra = getExtra();
                                if (extra!=null && extra instanceof UserSyncState){
                                    UserSyncState syncState = (UserSyncState) extra;
                                    if (syncState.getUser()!=null
                                            &&syncState.getUser().getUserId() == syncedUserId){
                                        Log.verbose("AbstractBleManager","user sync user data success!"+syncedUserId);
                                        stopResend();
                                    }
                                }
                            }catch (Exception e){
                                Log.error("AbstractBleManager",e.getMessage());
                                stopResend();
                            }
                            break;
                    }
                }
            }
        }
    }
}
