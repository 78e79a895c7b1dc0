/*
 * Stand-in for the Desay band library's connector (com.desay.corn.blelab), outside code that can't be had.
 * The band is a device: here it is a simulated band (Band) whose state a test sets. Finding the band goes
 * through Android's Bluetooth scan (the app does it); connecting and every command go to the simulated band of
 * that address, which answers through the listener with the library's event codes, on the main thread.
 */
package com.desay.corn.blelab;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DsBluetoothConnector {

    public interface OnBLECallBackListener {
        void OnConnectCallBack(int type, int state, String address);

        void OnCallBack(int event, boolean ok, String value);

        void OnStateCallBack(int event, boolean ok, int value);

        void OnHeartRateDataCallBack(int count, List<HeartRateData> list);

        void OnSportsDataCallBack(int count, List<SportsData> list);

        void OnSleepChipsDataCallBack(SleepData sleepChip);

        void OnDataNumberCallBack(int num, int total);

        void OnFindPhoneCallBack(int value);

        void OnCameraShotCallBack(int value);

        void OnMusicCtrolCallBack(int value, int value2);
    }

    /** A simulated band: what it holds and answers. Tests set it through {@link #band(String)}. */
    public static class Band {
        public final String address;
        /** In reach of the phone: connect succeeds only then. */
        public boolean inRange = true;
        /** The wearer confirms binding on the band. */
        public boolean acceptsBind = true;
        public int battery = 100;
        public int steps;
        public int heartRate = 72;
        public String firmwareVersion = "1.0.0";
        public String time;
        public int sportsAim;
        public int height;
        public int weight;
        public boolean timelySteps;
        public boolean findPhone;
        public boolean antiLost;
        public boolean otaMode;
        /** The firmware last flashed through the update screen. */
        public byte[] firmware;
        public boolean bound;
        /** enable,start,end,minutes */
        public String sedentary;
        /** alarm id -> "enable,cycle,time" */
        public final Map<Integer, String> alarms = new HashMap<Integer, String>();
        /** The last text shown on the band, with its type (0 ascii, 1 CJK). */
        public String message;
        public int messageType;
        public boolean phoneCall;
        /** History kept on the band until a sync takes it. */
        public final List<SportsData> sports = new ArrayList<SportsData>();
        public final List<HeartRateData> heartRates = new ArrayList<HeartRateData>();
        public final List<SleepData> sleepChips = new ArrayList<SleepData>();

        Band(String address) {
            this.address = address;
        }
    }

    private static final Map<String, Band> sBands = new HashMap<String, Band>();
    private static DsBluetoothConnector sInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnBLECallBackListener listener;
    private boolean debug;
    private Band connected;

    /** The simulated band of this address, made on first use. */
    public static synchronized Band band(String address) {
        Band band = sBands.get(address);
        if (band == null) {
            band = new Band(address);
            sBands.put(address, band);
        }
        return band;
    }

    /**
     * The band in update mode that answers at this address: in update mode a band advertises its address plus
     * one.
     */
    public static synchronized Band bandInUpdateMode(String dfuAddress) {
        long dfu = Long.parseLong(dfuAddress.replace(":", ""), 16);
        for (Band band : sBands.values()) {
            if (band.otaMode && Long.parseLong(band.address.replace(":", ""), 16) + 1 == dfu) {
                return band;
            }
        }
        return null;
    }

    /** Forgets every simulated band and the connection (between tests). */
    public static synchronized void reset() {
        sBands.clear();
        sInstance = null;
    }

    public static synchronized DsBluetoothConnector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DsBluetoothConnector();
        }
        return sInstance;
    }

    public void setOnBLECallBackListener(OnBLECallBackListener listener) {
        this.listener = listener;
    }

    public void setDEBUG(boolean debug) {
        this.debug = debug;
    }

    /**
     * No radio is used: an address with no band already made through band() when connect is
     * called, or a band that is out of range, is reported disconnected; otherwise it connects at
     * once. The answer arrives later on the main looper.
     */
    public void connect(final String mac) {
        log("connect " + mac);
        final Band band;
        synchronized (DsBluetoothConnector.class) {
            band = sBands.get(mac);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (band != null && band.inRange) {
                    connected = band;
                    listener.OnConnectCallBack(0, BluetoothProfile.STATE_CONNECTED, mac);
                } else {
                    listener.OnConnectCallBack(0, BluetoothProfile.STATE_DISCONNECTED, mac);
                }
            }
        });
    }

    public void disconnect() {
        final Band band = connected;
        connected = null;
        if (band != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.OnConnectCallBack(0, BluetoothProfile.STATE_DISCONNECTED, band.address);
                }
            });
        }
    }

    /** The band drops the link by itself (out of reach, battery off). */
    public void dropConnection() {
        Band band = connected;
        if (band != null) {
            band.inRange = false;
            disconnect();
        }
    }

    /** The wearer presses find-phone on the band. */
    public void pressFindPhone() {
        final Band band = connected;
        if (band != null && band.findPhone) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.OnFindPhoneCallBack(1);
                }
            });
        }
    }

    public void bindMyBand() {
        final Band band = connected;
        boolean ok = band != null && band.acceptsBind;
        if (ok) {
            band.bound = true;
        }
        answer(1004, ok, ok ? band.address : "");
    }

    public void checkBandBattry() {
        Band band = connected;
        answer(1008, band != null, band != null ? band.battery : 0);
    }

    /** Reads today's total steps; a count above 0 is first written to the band. */
    public void getBandTotalSteps(int stepsToWrite) {
        Band band = connected;
        if (band != null && stepsToWrite > 0) {
            band.steps = stepsToWrite;
        }
        answer(1009, band != null, band != null ? band.steps : 0);
    }

    public void setBandSportsAim(int aim) {
        Band band = connected;
        if (band != null) {
            band.sportsAim = aim;
        }
        answer(1013, band != null, aim);
    }

    public void setBandAlarm(int id, int enable, String cycleTime, String alarmTime) {
        Band band = connected;
        if (band != null) {
            band.alarms.put(id, enable + "," + cycleTime + "," + alarmTime);
        }
        answer(1006, band != null, id);
    }

    public void startCheckHeartRate() {
        Band band = connected;
        answer(1018, band != null, band != null ? band.heartRate : 0);
    }

    public void synBandTime(String time) {
        Band band = connected;
        if (band != null) {
            band.time = time;
        }
        answer(1005, band != null, 0);
    }

    /** Hands over the band's stored history (steps, heart rate, sleep chips), then reports the sync done. */
    public void synData() {
        final Band band = connected;
        if (band == null) {
            answer(999, false, 0);
            return;
        }
        final List<SportsData> sports = new ArrayList<SportsData>(band.sports);
        final List<HeartRateData> rates = new ArrayList<HeartRateData>(band.heartRates);
        final List<SleepData> chips = new ArrayList<SleepData>(band.sleepChips);
        band.sports.clear();
        band.heartRates.clear();
        band.sleepChips.clear();
        post(new Runnable() {
            @Override
            public void run() {
                int total = sports.size() + rates.size() + chips.size();
                int num = 0;
                if (!sports.isEmpty()) {
                    num += sports.size();
                    listener.OnDataNumberCallBack(num, total);
                    listener.OnSportsDataCallBack(sports.size(), sports);
                }
                if (!rates.isEmpty()) {
                    num += rates.size();
                    listener.OnDataNumberCallBack(num, total);
                    listener.OnHeartRateDataCallBack(rates.size(), rates);
                }
                for (SleepData chip : chips) {
                    listener.OnDataNumberCallBack(++num, total);
                    listener.OnSleepChipsDataCallBack(chip);
                }
                listener.OnStateCallBack(999, true, total);
            }
        });
    }

    public void enableSynTimelySteps(boolean enable) {
        Band band = connected;
        if (band != null) {
            band.timelySteps = enable;
        }
        answer(1015, band != null, enable ? 1 : 0);
    }

    public void synUserInfo(int height, int weight) {
        Band band = connected;
        if (band != null) {
            band.height = height;
            band.weight = weight;
        }
        answer(1024, band != null, 0);
    }

    public void massageRemind(int type, String text, int flag) {
        Band band = connected;
        if (band != null) {
            band.messageType = type;
            band.message = text;
        }
    }

    public void setPhoneCallState(boolean ringing) {
        Band band = connected;
        if (band != null) {
            band.phoneCall = ringing;
            if (!ringing) {
                band.message = null;
            }
        }
    }

    public void checkBandVersion() {
        Band band = connected;
        answer(1003, band != null, band != null ? band.firmwareVersion : "");
    }

    public void checkDeviceOTAPre() {
        Band band = connected;
        if (band != null) {
            band.otaMode = true;
        }
        answer(1028, band != null, "");
    }

    public void setSedentary(int minutes, String start, String end, int enable) {
        Band band = connected;
        if (band != null) {
            band.sedentary = enable + "," + start + "," + end + "," + minutes;
        }
        answer(1010, band != null, enable);
    }

    public void enableFindPhoneFunction(boolean enable) {
        Band band = connected;
        if (band != null) {
            band.findPhone = enable;
        }
        answer(1022, band != null, enable ? 1 : 0);
    }

    public void enableAntLostFunction(boolean enable) {
        Band band = connected;
        if (band != null) {
            band.antiLost = enable;
        }
        answer(1030, band != null, enable ? 1 : 0);
    }

    private void answer(final int event, final boolean ok, final int value) {
        log("event " + event + " " + ok + " " + value);
        post(new Runnable() {
            @Override
            public void run() {
                listener.OnStateCallBack(event, ok, value);
            }
        });
    }

    private void answer(final int event, final boolean ok, final String value) {
        log("event " + event + " " + ok + " " + value);
        post(new Runnable() {
            @Override
            public void run() {
                listener.OnCallBack(event, ok, value);
            }
        });
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private void log(String line) {
        if (debug) {
            Log.d("DsBluetoothConnector", line);
        }
        DesayLog.log(line);
    }
}
