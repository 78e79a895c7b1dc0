/*
 * Stand-in for the band vendor's firmware-update (DFU) screen, outside code that can't be had; the band
 * plug-in hands over to it by the action com.meizu.health.plugin.mband_ota with extras filepath (the firmware
 * file), device_mac (the band's address in update mode) and device_name. Plain: it reads the file and gives it
 * to the simulated band in update mode at that address, which then leaves update mode; the result says whether
 * that worked.
 */
package com.desay.corn.blelab;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DfuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("filepath");
        String mac = getIntent().getStringExtra("device_mac");
        DsBluetoothConnector.Band band = mac == null ? null : DsBluetoothConnector.bandInUpdateMode(mac);
        byte[] firmware = path == null ? null : read(new File(path));
        if (band != null && firmware != null) {
            band.firmware = firmware;
            band.otaMode = false;
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static byte[] read(File file) {
        if (!file.isFile()) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        try {
            InputStream in = new FileInputStream(file);
            try {
                int off = 0;
                int n;
                while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                    off += n;
                }
                return bytes;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
