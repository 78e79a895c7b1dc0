/*
 * Drives BluetoothOperation2 against a FakeScale over Robolectric's Bluetooth shadows. connect()
 * links the operation to the scale, lets the scale accept and runs the main looper. It then checks
 * that notifications are on and only "connected" was recorded, and clears the log. The test sets
 * the scale's canned answers per command, makes each user and history call, and compares the
 * commands written and the callback events, both in order.
 */
package com.raldenex.ryfibluetoothlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scale's user table and stored history through BluetoothOperation2, against a played scale. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOperation2Test {
    private FakeScale scale;
    private BluetoothOperation2 operation;
    private final Recorder recorder = new Recorder();

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        scale = new FakeScale("C8:FD:19:00:00:01");
        operation = new BluetoothOperation2(context);
        operation.addBluetoothOprationCallback(recorder);
        operation.connect(scale.device);
        // accept must come after connect, because it takes the GATT that connect opened and the
        // app's callback from it.
        scale.accept();
        // Runs the posted connection callbacks; notifying only becomes true once the app writes
        // the CCCD descriptor.
        FakeScale.idle();
        assertTrue(scale.notifying);
        assertEquals(Arrays.asList("connected"), recorder.events);
        recorder.events.clear();
    }

    @Test
    public void scaleUserAndHistoryManagement() {
        // Each on() maps one exact uppercase hex command to its reply frames. C101 gets an
        // acknowledgement and then two D1 history frames.
        scale.on("A101E71E01", "FB A1 01")
                .on("A301E91E01", "FB A3 01")
                .on("A401", "FB A4 00 96 1E 01")
                .on("A201", "FB A2 01")
                .on("C101", "FB C1 01",
                        "D1 02 01 00 78 A4 A1 32 02 BC 00 C8 02 12",
                        "D1 02 02 00 00 01 E0 00 1E 05 AA 00 5A 05 1E")
                .on("C201", "FB C2 01");

        // each call waits for the scale's answer, as a caller does
        operation.createNewUser("01", "175", "30", "01");
        FakeScale.idle();
        operation.updateUser("01", "177", "30", "01");
        FakeScale.idle();
        operation.getUserInfoByNumber("01");
        FakeScale.idle();
        operation.selectUserScale("01", "30", "175");
        FakeScale.idle();
        operation.deleteUserScale("01");
        FakeScale.idle();
        operation.deleteUser("01");
        FakeScale.idle();

        // The two FAD102 commands come after C101 with no test call of their own, so the operation
        // writes them during the history exchange. C201 comes from deleteUserScale, before
        // deleteUser's A201.
        assertEquals(Arrays.asList("A101E71E01", "A301E91E01", "A401", "C101", "FAD10201", "FAD10202", "C201", "A201"),
                scale.commands);
        assertEquals(Arrays.asList("createUser:1", "updateUser:1", "userInfo", "history:1", "deleteHistory:1",
                "deleteUser:1"), recorder.events);
        // Height stays 175 although updateUser sent 177, because the user comes from the scale's
        // fixed A4 answer.
        assertEquals("175", recorder.user.getHeight());
        assertEquals("30", recorder.user.getAge());
        assertEquals("70.0", recorder.history.get(0).getWeight());
        // The expected time is formatted in the default time zone, so it matches only if the
        // operation formats the time in that zone too.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1796110200000L)),
                recorder.history.get(0).getTime());
    }
}
