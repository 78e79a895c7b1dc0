/*
 * Drives the mband BleDeviceAdapter the way the band page does, against the band simulated by
 * DsBluetoothConnector. page, a DeviceEvents, collects events, found devices and replies by
 * command name. setUp signs in user 7 on the Bench, clears the band database, resets the
 * connector, stores the band as hardware id 1, names the remote device and builds an initialised
 * adapter; tearDown closes the Bench. Most tests call connected() first, send named commands with
 * a payload and idle the main looper so the adapter and band answer. They then check page replies,
 * band fields and stored settings or records. Firmware checks poll with sleeps, since their reply
 * does not come within one idle.
 */
package com.meizu.health.app.mband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.desay.corn.blelab.DfuActivity;
import com.desay.corn.blelab.DsBluetoothConnector;
import com.desay.corn.blelab.HeartRateData;
import com.desay.corn.blelab.SleepData;
import com.desay.corn.blelab.SportsData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.Bench;
import com.meizu.health.device.DeviceEvents;
import com.meizu.health.service.ProxyService;
import com.meizu.health.stepcount.StepService;

import standin.server.BandRoutes;
import standin.server.Backend;
import standin.server.StandIns;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The band plug-in's adapter driven as the band page drives it, against a simulated band. */
@RunWith(RobolectricTestRunner.class)
public class BandTest {
    static final String PKG = "com.meizu.health.app.mband";
    static final String MAC = "D4:36:39:00:10:0A";
    private Application app;
    private BleDeviceAdapter adapter;
    /**
     * page.reply returns null for a command that got no reply; commandsWhileNotConnected relies on
     * this for checkBattery.
     */
    private final DeviceEvents page = new DeviceEvents();
    private DsBluetoothConnector.Band band;
    private BluetoothDevice device;

    @After
    public void tearDown() throws Exception {
        Bench.close();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // User 7 is signed in here, and every setting and record query below uses that id.
        Bench.signIn(app, 7);
        Bench.fresh(BandDbHelper.class.getName());
        DsBluetoothConnector.reset();
        // Hardware id 1 gives found devices their code B521 and model "Meizu band", and the record
        // queries below use device id 1.
        HealthDataDbHelper.getInstance(app).insertBleHardware(1, "B521", "Meizu band", PKG);
        band = DsBluetoothConnector.band(MAC);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("B521-0A");
        adapter = new BleDeviceAdapter(app, PKG);
        adapter.init(false);
        adapter.setCallback(page);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The band shows up in every scan running now. */
    private void bandAdvertises() {
        // Each registered LE scan callback sees the band at rssi -50 with an empty record; with no
        // scan running, nothing is seen.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            cb.onLeScan(device, -50, new byte[0]);
        }
        idle();
    }

    private void connected() {
        adapter.scan();
        bandAdvertises();
        adapter.connect(MAC);
        idle();
        // events is cleared after connecting, so tests see only what their own commands cause.
        page.events.clear();
    }

    @Test
    public void scanConnectAndReconnectAfterADrop() {
        adapter.scan();
        bandAdvertises();
        assertEquals(1, page.found.size());
        assertEquals("B521", page.found.get(0).code);
        assertEquals("Meizu band", page.found.get(0).model);
        assertEquals("B521-0A", page.found.get(0).deviceModel);
        adapter.connect(MAC);
        idle();
        assertTrue(page.events.contains("connected"));
        // Connecting must stop the scan, so no LE scan callback is left registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        page.events.clear();
        DsBluetoothConnector.getInstance(app).dropConnection();
        idle();
        assertEquals("disconnected", page.events.get(0));
        // The band is put back in range, and five seconds of looper time let the adapter's delayed
        // rescan start before the band advertises again.
        band.inRange = true;
        idleFor(5);
        // scanning again; the band is connected again on sight
        bandAdvertises();
        idle();
        assertEquals("connected", page.events.get(page.events.size() - 1));
    }

    @Test
    public void bindStopsThePhoneStepCounterAndUnbindStartsIt() {
        connected();
        adapter.setBind();
        idle();
        // A successful bind replies status 1 with the band's address, stores it as currentBindBand
        // and stops the phone's StepService.
        assertEquals(1, page.reply("setBind").get("status").getAsInt());
        assertEquals(MAC, page.reply("setBind").get("address").getAsString());
        assertEquals(MAC, HealthDataDbHelper.getInstance(app).getUserSetting(7, "currentBindBand"));
        assertEquals("com.meizu.health.stop_step_service", Bench.started(app, StepService.class).get(0).getAction());
        // Ten seconds of looper time without a disconnect event show the bound link stays up.
        idleFor(10);
        assertFalse(page.events.contains("disconnected"));

        adapter.setUnBind();
        idle();
        // Unbinding clears the setting to an empty string, starts StepService again and
        // disconnects.
        assertEquals("", HealthDataDbHelper.getInstance(app).getUserSetting(7, "currentBindBand"));
        assertEquals("com.meizu.health.start_step_service", Bench.started(app, StepService.class).get(1).getAction());
        assertTrue(page.events.contains("disconnected"));
        idleFor(10);
        // Ten seconds later there is still no LE scan, so no rescan follows an unbind.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aRefusedBindDisconnects() {
        // The band refuses the bind: the reply is status 0, no StepService start happens, and the
        // link drops within a second of looper time.
        band.acceptsBind = false;
        connected();
        adapter.setBind();
        idle();
        assertEquals(0, page.reply("setBind").get("status").getAsInt());
        assertTrue(Bench.started(app, StepService.class).isEmpty());
        idleFor(1);
        assertTrue(page.events.contains("disconnected"));
    }

    @Test
    public void eachCommandGetsTheBandsAnswer() {
        // These preset band values are what the replies below must echo back.
        band.battery = 81;
        band.steps = 4321;
        band.heartRate = 66;
        connected();
        HealthDataDbHelper db = HealthDataDbHelper.getInstance(app);

        adapter.send("checkBattery", "");
        adapter.send("setUserHeightAndWeight", "{\"height\":180,\"weight\":75}");
        adapter.send("currentSportsData", "");
        adapter.send("setSportsAim", "8000");
        adapter.send("setAlarm", "{\"id\":2,\"enable\":1,\"cycleTime\":\"1111100\",\"alarmTime\":\"0730\"}");
        adapter.send("measureHeartBeatRate", "");
        adapter.send("syncTime", "");
        adapter.send("timelyStepSync", "1");
        adapter.send("sit", "{\"enable\":1,\"startTime\":\"0900\",\"endTime\":\"1800\",\"howLong\":60}");
        adapter.send("findPhone", "1");
        adapter.send("findBand", "1");
        idle();

        assertEquals(81, page.reply("battery").get("battery").getAsInt());
        assertEquals(180, band.height);
        JsonObject steps = page.reply("currentSportsData");
        assertEquals(4321, steps.get("steps").getAsInt());
        // The asserted distance is 4321 × 0.6 = 2592.6; the tolerance is 0.01.
        assertEquals(2592.6, steps.get("distance").getAsDouble(), 0.01);
        assertTrue(steps.get("kcal").getAsDouble() > 0);
        assertEquals(8000, band.sportsAim);
        assertEquals("8000", db.getUserSetting(7, "sportsAim"));
        assertEquals(2, page.reply("setAlarm").get("id").getAsInt());
        assertEquals(1, page.reply("setAlarm").get("status").getAsInt());
        // The band keeps each alarm under its id as "enable,cycleTime,alarmTime", built from the
        // JSON payload.
        assertEquals("1,1111100,0730", band.alarms.get(2));
        assertEquals(66, page.reply("heartBeatRate").get("heartBeatRate").getAsInt());
        assertTrue(db.getUserSetting(7, "measureHeartBeat").contains("66"));
        // Only the date and hour are compared, so minutes and seconds between syncTime and this
        // check don't matter.
        assertEquals(new SimpleDateFormat("yyyyMMddHH").format(new Date()), band.time.substring(0, 10));
        assertEquals(1, page.reply("timelyStepSync").get("status").getAsInt());
        assertTrue(band.timelySteps);
        assertEquals(1, page.reply("sit").get("status").getAsInt());
        // The sit reminder is stored for user 7 as "enable,startTime,endTime,howLong".
        assertEquals("1,0900,1800,60", db.getUserSetting(7, "sit"));
        assertEquals(1, page.reply("findPhone").get("status").getAsInt());
        assertTrue(band.findPhone);
        assertEquals(1, page.reply("findBand").get("status").getAsInt());
        assertTrue(band.antiLost);

        // inOTA is sent after the other commands, and its reply uses the key result rather than
        // status.
        adapter.send("inOTA", "");
        idle();
        assertEquals(1, page.reply("inOTA").get("result").getAsInt());
        assertTrue(band.otaMode);
    }

    @Test
    public void commandsWhileNotConnected() {
        // With no connection, setAlarm and findBand reply status 0, and checkBattery gets no reply
        // at all.
        adapter.send("setAlarm", "{\"id\":2,\"enable\":1,\"cycleTime\":\"1111100\",\"alarmTime\":\"0730\"}");
        adapter.send("checkBattery", "");
        adapter.send("findBand", "1");
        idle();
        assertEquals(0, page.reply("setAlarm").get("status").getAsInt());
        assertNull(page.reply("battery"));
        assertEquals(0, page.reply("findBand").get("status").getAsInt());
    }

    /**
     * Returns epoch seconds for hour:minute:00.000 on day's date. Working on a clone leaves the
     * caller's Calendar unchanged; for example, at(yesterday, 15, 5) is 15:05:00 yesterday.
     */
    private static long at(Calendar day, int hour, int minute) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void syncStoresHistoryAndTodaysFigures() {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        int hour = today.get(Calendar.HOUR_OF_DAY);
        band.sports.add(new SportsData(at(yesterday, 15, 5), 500, 6));
        // The two sports entries in the current hour, 80 and 120, must add up to "200" at that
        // hour's index of today's per-hour steps.
        band.sports.add(new SportsData(at(today, hour, 0), 80, 2));
        band.sports.add(new SportsData(at(today, hour, 1), 120, 3));
        band.heartRates.add(new HeartRateData(at(today, 0, 5), 62));
        // The first two chips run back to back from 23:00 and must form one entry ending at 00:30
        // today, with 3600 s deep and 1800 s light sleep. The third chip starts at that end and
        // forms a second entry with 3600 s light sleep.
        band.sleepChips.add(new SleepData(at(yesterday, 23, 0), 11, 30));
        band.sleepChips.add(new SleepData(at(yesterday, 23, 30), 12, 60));
        band.sleepChips.add(new SleepData(at(today, 0, 30), 11, 60));
        connected();

        adapter.send("syncData", "");
        idle();
        assertEquals(1, page.reply("syncData").get("status").getAsInt());
        // A sync replies status 1, starts ProxyService to sync health records and empties the
        // band's sports list.
        assertEquals("sync_health_record", Bench.started(app, ProxyService.class).get(0).getAction());
        assertTrue(band.sports.isEmpty());

        BandDbHelper bandDb = BandDbHelper.getInstance(app);
        // Today's steps come as 24 pipe-separated values, one per hour of the day and indexed by
        // hour.
        String[] perHour = bandDb.queryTodayStepsPerHour(7, MAC).split("\\|");
        assertEquals(24, perHour.length);
        assertEquals("200", perHour[hour]);

        JsonArray sleep = bandDb.queryTodaySleep(7, MAC);
        assertEquals(2, sleep.size());
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        JsonObject night = sleep.get(0).getAsJsonObject();
        assertEquals(f.format(new Date(at(yesterday, 23, 0) * 1000)), night.get("startTime").getAsString());
        assertEquals(f.format(new Date(at(today, 0, 30) * 1000)), night.get("endTime").getAsString());
        assertEquals(3600, night.get("deepSleep").getAsInt());
        assertEquals(1800, night.get("lightSleep").getAsInt());
        assertEquals(3600, sleep.get(1).getAsJsonObject().get("lightSleep").getAsInt());

        JsonObject hbr = bandDb.queryTodayHBR(7, MAC);
        assertEquals(62, hbr.get("rate").getAsInt());

        // the finished hour of yesterday went to the health records, readable by the page's record query
        JsonArray stepRecords = HealthDataDbHelper.getInstance(app).queryRecords(7, 0, 1, "STEP");
        assertEquals(1, stepRecords.size());
        assertEquals(500, stepRecords.get(0).getAsJsonObject().get("steps").getAsInt());
        assertEquals("[5|500]", stepRecords.get(0).getAsJsonObject().get("extraData").getAsString());
        assertEquals(2, HealthDataDbHelper.getInstance(app).queryRecords(7, 0, 1, "SLEEP").size());
        assertNotNull(HealthDataDbHelper.getInstance(app).queryLastRecord(7, 1, MAC, "H_RATE"));
    }

    @Test
    public void aNightAwakeThroughoutStoresNoSleep() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A single chip of this kind, described by the test name as awake, must leave no SLEEP
        // record even though the sync reports success.
        band.sleepChips.add(new SleepData(at(yesterday, 23, 0), 10, 30));
        connected();

        adapter.send("syncData", "");
        idle();
        assertEquals(1, page.reply("syncData").get("status").getAsInt());
        assertEquals(0, HealthDataDbHelper.getInstance(app).queryRecords(7, 0, 1, "SLEEP").size());
    }

    @Test
    public void newFirmwareIsFetchedAndHandedToTheUpdateScreen() throws Exception {
        byte[] firmware = "B52 firmware 1.1.0".getBytes("UTF-8");
        StandIns.startAll();
        // Firmware 1.1.0 is published for device 1 while the band reports 1.0.9, so the check must
        // answer needUpgrade 1.
        BandRoutes.publish(1, "1.1.0", firmware);
        band.firmwareVersion = "1.0.9";
        connected();

        adapter.send("checkVersion", "");
        idle();
        // The reply comes from another thread, so this sleeps without idling the looper for up to
        // ten seconds, measured with nanoTime.
        long end = System.nanoTime() + 10_000_000_000L;
        while (page.reply("checkVersion") == null && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        JsonObject check = page.reply("checkVersion");
        assertEquals("1.1.0", check.get("version").getAsString());
        assertEquals(1, check.get("needUpgrade").getAsInt());
        // the check carries the user's token, so it goes over TLS
        assertTrue(Backend.get().secureRequests().contains("GET health-service.example/device/v1/queryDeviceFirmware"));

        adapter.send("inOTA", "");
        idle();
        adapter.ota("http://h5.example/band/ota.html");
        Intent ota = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meizu.health.plugin.mband_ota", ota.getAction());
        // The expected device_mac is not MAC; it differs from it in the last byte.
        assertEquals("D4:36:39:00:10:0B", ota.getStringExtra("device_mac"));
        // the firmware waits in the app's own files, where no other app can change it
        assertTrue(ota.getStringExtra("filepath").startsWith(app.getFilesDir().getPath()));
        // the update screen declared for the action flashes the downloaded file to the band
        Robolectric.buildActivity(DfuActivity.class, ota).create();
        assertArrayEquals(firmware, band.firmware);
    }

    @Test
    public void upToDateFirmwareNeedsNoUpgrade() throws Exception {
        StandIns.startAll();
        // Published and band versions are equal here, so the check must answer needUpgrade 0.
        BandRoutes.publish(1, "1.1.0", new byte[] {1});
        band.firmwareVersion = "1.1.0";
        connected();
        adapter.send("checkVersion", "");
        idle();
        long end = System.nanoTime() + 10_000_000_000L;
        while (page.reply("checkVersion") == null && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, page.reply("checkVersion").get("needUpgrade").getAsInt());
    }

    @Test
    public void findPhoneOnTheBandVibratesThePhone() throws Exception {
        connected();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        adapter.send("findPhone", "1");
        idle();
        // findPhone is enabled first. The press on the band must then set the phone vibrating,
        // which is polled for up to five seconds.
        DsBluetoothConnector.getInstance(app).pressFindPhone();
        idle();
        long end = System.nanoTime() + 5_000_000_000L;
        while (!shadowOf(vibrator).isVibrating() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
