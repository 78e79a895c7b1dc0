/*
 * Sorts BLE scan results by signal strength, strongest first, by reading each result's RSSI and
 * turning the difference into -1, 0 or 1.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;

import java.util.Comparator;

/**
 * 扫描结果排序
 */

public class BleRssiComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

        BleScanResult device1 = (BleScanResult)o1;
        BleScanResult device2 = (BleScanResult)o2;
        return compareByRssi(device1, device2);
    }

    public int compareByRssi(BleScanResult dev1, BleScanResult dev2) {
        int rebleRssi1 = dev1.getBleRssi();
        int rebleRssi2 = dev2.getBleRssi();
        // For RSSI -40 against -70 the difference is 30, which returns -1, so -40 sorts ahead;
        // equal values give 0.
        int result = rebleRssi1 - rebleRssi2;
        return result > 0 ?
                -1 : ((result == 0) ?
                0 : 1);
    }

}
