/*
 * Polls the connected device's GATT services until both the write and notify characteristics are
 * found or 10 seconds pass, then reports success or failure through the callback. The constructor
 * may overwrite the four static UUID prefixes from a DeviceProfile looked up by the device's name.
 * Those prefixes are shared by every instance, and the last one constructed wins. Each poll round
 * runs the two finders, which also store their match on the BLE client, and
 * updateProteinVisfatSetting.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.annotation.SuppressLint;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.bluetooh.bean.DeviceProfile;
import com.fenvatia.blesdk.common.BlePreference;
import com.fenvatia.blesdk.log.Log;

import java.util.ArrayList;

/**
 * BLE 逻辑执行Runable,用于扫描到设备初始化特征值。
 *
 *
 */
public class BleGattcharacteristicRunable implements Runnable {

    /**
     * Compared against the first eight characters of a service or characteristic UUID string, so
     * these hold 8-character prefixes.
     */
    public static String writeServiceUuid = "0000ffe5";
    public static String writeCharacteristicUuid = "0000ffe9";
    public static String notifyServiceUuid = "0000ffe0";
    public static String notifyCharacteristicUuid = "0000ffe4";

    public static String deviceInfoServiceUuid = "0000180a";
    public static String modelNumberCharacteristicUuid = "00002a24";


    private BleGattcharacteristicCallBack callback;

    private AbstractClientBle bleClient;

    /**
     * Package-visible, so other code in this package can set it false to end the loop at its next
     * check without any callback.
     */
    boolean running = true;

    private long startTime = 0;

    private BleScanResult device = null;

    /*** callback 回调是否打开.默认打开。 */
    private boolean callbackEnabled = true;

    public interface BleGattcharacteristicCallBack {

        void getGattcharacteristicSuccess(BleScanResult device);

        void getGattcharacteristicFail(BleScanResult device);

    }

    public BleGattcharacteristicRunable(BleGattcharacteristicCallBack callback, BleScanResult device) {
        this.callback = callback;
        this.device = device;
        // A null device, a null profile getter result, or a profile UUID shorter than eight
        // characters throws here and lands in the catch, which restores all four defaults even if
        // some were already overwritten. When no profile is found, the fields keep whatever an
        // earlier instance set.
        try {
            DeviceProfile deviceProfile = BleFactory.getInstance().findScannedDevice(this.device.getBleName());
            if (deviceProfile != null) {
                writeServiceUuid = deviceProfile.getWriteServiceUuid().substring(0, 8);
                writeCharacteristicUuid = deviceProfile.getWriteFeaturesUuid().substring(0, 8);
                notifyServiceUuid = deviceProfile.getReadServiceUuid().substring(0, 8);
                notifyCharacteristicUuid = deviceProfile.getReadFeaturesUuid().substring(0, 8);

                Log.debug("BleGattcharacteristicRunable", "BleGattcharacteristicRunable get DeviceInfo and set charactuuid.....");
            }
        } catch (Exception e) {
            writeServiceUuid = "0000ffe5";
            writeCharacteristicUuid = "0000ffe9";
            notifyServiceUuid = "0000ffe0";
            notifyCharacteristicUuid = "0000ffe4";
        }

    }


    @Override
    public void run() {
        try {
            bleClient = BleFactory.getInstance().getBleClient();
            if (bleClient == null || device == null) {
                return;
            }

            // With the adapter off, run returns without calling either callback.
            if (bleClient.adapterEnabled()) {
                startTime = System.currentTimeMillis();
                // Each round sleeps 100 ms and makes three getServices lookups, so the 10000 ms
                // limit allows roughly 100 rounds.
                while (running) {
                    GattCharacteristicWrapper writeGattCharacteristicWrapper = findWriteCharacteristic();
                    GattCharacteristicWrapper notifyGattCharacteristicWrapper = findNotifyCharacteristic();

                    updateProteinVisfatSetting();

                    // Both characteristics must be found in the same round; the finders search
                    // again every round instead of keeping earlier hits.
                    if (writeGattCharacteristicWrapper != null && notifyGattCharacteristicWrapper != null) {
                        running = false;

                        if (callbackEnabled && callback != null) {
                            callback.getGattcharacteristicSuccess(device);
                        }

                        Log.debug("BleGattcharacteristicRunable", "bleclient getGattCharacteristic success.......");
                        break;
                    }

                    // Checked after the success test, so a round that finds both characteristics
                    // at 10.05 s still succeeds.
                    if (System.currentTimeMillis() - startTime > 10000) {
                        running = false;

                        if (callbackEnabled && callback != null) {
                            callback.getGattcharacteristicFail(device);
                        }

                        Log.debug("BleGattcharacteristicRunable", "bleclient getGattCharacteristic fail.......");
                        break;
                    }

                    Thread.sleep(100);
                }


            }
        } catch (Exception e) {
            // Any exception, including an InterruptedException from the sleep, reports failure
            // whenever callback is non-null, whether or not callbacks are enabled.
            Log.debug("BleGattcharacteristicRunable", "error msg:" + e.getMessage());
            if (callback != null) {
                callback.getGattcharacteristicFail(device);
            }
        } finally {
            Log.debug("BleGattcharacteristicRunable", "bleclient getGattCharacteristic action over.......");
        }
    }

    /**
     * Returns the first characteristic whose UUID prefix matches, inside a service whose prefix
     * matches, and stores it as the client's notify characteristic. For example,
     * "0000ffe0-0000-1000-8000-00805f9b34fb" gives the prefix "0000ffe0". Returns null when there
     * are no services or no match.
     */
    @SuppressLint("DefaultLocale")
    protected GattCharacteristicWrapper findNotifyCharacteristic() {
        ArrayList<BleService> bleServices = bleClient.getServices(device.getBleAddr());

        if (bleServices == null) {
            return null;
        }

        for (BleService service : bleServices) {
            if (service.getUuid().toString().substring(0, 8).contains(notifyServiceUuid)) {
                ArrayList<GattCharacteristicWrapper> characteristics = service.getCharacteristics();

                for (GattCharacteristicWrapper characteristic : characteristics) {
                    if (characteristic.getUuid().toString().substring(0, 8).contains(notifyCharacteristicUuid)) {
                        bleClient.setNotifyCharacteristic(characteristic);
                        return characteristic;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Mirrors findNotifyCharacteristic with the write prefixes and stores the match as the
     * client's write characteristic.
     */
    @SuppressLint("DefaultLocale")
    protected GattCharacteristicWrapper findWriteCharacteristic() {
        ArrayList<BleService> bleServices = bleClient.getServices(device.getBleAddr());

        if (bleServices == null) {
            return null;
        }

        for (BleService service : bleServices) {
            if (service.getUuid().toString().substring(0, 8).contains(writeServiceUuid)) {
                ArrayList<GattCharacteristicWrapper> characteristics = service.getCharacteristics();

                for (GattCharacteristicWrapper characteristic : characteristics) {
                    if (characteristic.getUuid().toString().substring(0, 8).contains(writeCharacteristicUuid)) {
                        bleClient.setWriteCharacteristic(characteristic);
                        return characteristic;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 判断设备显示蛋白脂肪
     */
    protected void updateProteinVisfatSetting() {
        // Writes true as soon as the model number characteristic is found under the device
        // information service, and false when it is not. A null service list leaves the stored
        // setting unchanged, and since this runs every round, the last round decides.
        ArrayList<BleService> bleServices = bleClient.getServices(device.getBleAddr());

        if (bleServices == null) {
            return;
        }

        for (BleService service : bleServices) {
            if (service.getUuid().toString().substring(0, 8).contains(deviceInfoServiceUuid)) {
                ArrayList<GattCharacteristicWrapper> characteristics = service.getCharacteristics();

                for (GattCharacteristicWrapper characteristic : characteristics) {
                    if (characteristic.getUuid().toString().substring(0, 8).contains(modelNumberCharacteristicUuid)) {
                        if (BleFactory.getAppContext() != null) {
                            BlePreference.getInstance(BleFactory.getAppContext()).setShowProteinVisfat(true);
                        }
                        return;
                    }
                }
            }
        }

        if (BleFactory.getAppContext() != null) {
            BlePreference.getInstance(BleFactory.getAppContext()).setShowProteinVisfat(false);
        }
    }

    /**
     * Silences only the success and timeout callbacks.
     */
    public void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }


}
