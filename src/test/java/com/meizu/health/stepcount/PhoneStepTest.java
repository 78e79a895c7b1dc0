/*
 * Feeds step-counter sensor events into StepService after seeding an hour-old baseline in
 * PhoneDbHelper and HealthDataPerf. It checks the per-hour string and current total passed to the
 * StepListener, then follows the sync intent StepService sends to ProxyService until the finished
 * hour's STEP record reaches the sport route. The second test checks that queryTodayStepsPerHour
 * takes hourly differences from one user's rows only. When an hour ago fell on the previous day
 * the expected counts differ, and the sameDay flag selects between them.
 */
package com.meizu.health.stepcount;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.meizu.health.application.HApplication;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.health.dao.PhoneDbHelper;
import com.meizu.health.service.ProxyService;
import com.meizu.health.utils.HPerfSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import standin.server.Backend;
import standin.server.SportRoutes;
import standin.server.StandIns;

/** Phone steps: step-counter readings give today's steps per hour and an hourly STEP record that is synced. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HApplication.class)
public class PhoneStepTest {

    @Test
    public void stepCounterGivesHourlyCountsAndSyncedHourRecord() throws Exception {
        StandIns.startAll();
        Application app = RuntimeEnvironment.getApplication();
        String token = Backend.get().signIn("stepper" + System.nanoTime());
        // The uid is parsed from the token, between its second character and the first '-', which
        // relies on the token format signIn returns.
        final int uid = Integer.parseInt(token.substring(2, token.indexOf('-')));
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", uid);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers a step-counter sensor so StepService finds one on the shadow SensorManager.
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(counter);

        // an hour ago this service had stored the day's count: 0, then 200 (counter 4800 at the day's start, 5000 then)
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        boolean sameDay = hourAgo.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Stores 0 and then 200 a millisecond later, both an hour ago, so that hour counts 200
        // steps.
        PhoneDbHelper.getInstance(app).insertSteps(uid, 0, "", hourAgo.getTimeInMillis(), 0);
        PhoneDbHelper.getInstance(app).insertSteps(uid, 0, "", hourAgo.getTimeInMillis() + 1, 200);
        // Dating this with the hour-ago day means that across midnight the baseline belongs to
        // yesterday.
        HealthDataPerf.setPhoneStep(app, new SimpleDateFormat("yyyyMMdd").format(hourAgo.getTime()) + ",4800,5000");

        // One-element arrays let the anonymous listener hand its values back to the test.
        final int[] told = new int[1];
        final String[] perHour = new String[1];
        StepService.startStep(app, new StepService.StepListener() {
            @Override
            public void onStep(int currentStep, String stepsPerHour) {
                told[0] = currentStep;
                perHour[0] = stepsPerHour;
            }
        });
        // startStep starts StepService by intent. Other started services are skipped until that
        // intent appears, then the service is created from it and given a start command.
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!StepService.class.getName().equals(start.getComponent().getClassName()));
        assertEquals(StepService.ACTION_START, start.getAction());
        ServiceController<StepService> service = Robolectric.buildService(StepService.class, start).create();
        service.startCommand(0, 1);

        // 120 steps on: this hour has them (a new day starts from 0), the last hour keeps its 200
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[]{5120}).setTimestamp(1).build());
        // Trace on the same day: 5120 - 5000 gives 120 new steps in this hour, and 200 + 120 = 320
        // for the day.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String[] hours = perHour[0].split("\\|");
        // 24 '|'-separated fields, one per hour of the day.
        assertEquals(24, hours.length);
        assertEquals(sameDay ? 120 : 0, Integer.parseInt(hours[hour]));
        assertEquals(sameDay ? 320 : 0, told[0]);
        // sameDay also means the current hour is at least 1, so hour - 1 is a valid index.
        if (sameDay) {
            assertEquals(200, Integer.parseInt(hours[hour - 1]));
        }

        // the finished hour became a STEP record, and the sync request reaches the server
        Intent sync;
        // The same search as above, this time for the ProxyService start, whose action must be
        // sync_health_record.
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (!ProxyService.class.getName().equals(sync.getComponent().getClassName()));
        assertEquals("sync_health_record", sync.getAction());
        ServiceController<ProxyService> proxy = Robolectric.buildService(ProxyService.class, sync).create();
        proxy.startCommand(0, 1);
        // The single record holds the 200 steps of the finished hour.
        waitFor(() -> SportRoutes.records(uid).size() == 1);
        JsonObject record = SportRoutes.records(uid).get(0).getAsJsonObject();
        assertEquals("STEP", record.get("bizCode").getAsString());
        assertEquals(200, record.get("steps").getAsInt());

        // the phone restarts, its counter with it: 40 more steps are today's too
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[]{40}).setTimestamp(2).build());
        // The counter falls from 5120 to 40, below the last reading, so the 40 is added as new
        // steps: 320 + 40 = 360.
        assertEquals(sameDay ? 360 : 40, told[0]);
        proxy.destroy();
        service.destroy();
    }

    @Test
    public void anotherUsersRowBetweenTwoHoursIsNoBaseline() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneDbHelper db = PhoneDbHelper.getInstance(app);
        // b is a different user, 100 above a.
        int a = 9100 + (int) (System.nanoTime() % 100), b = a + 100;
        HealthDataDbHelper.getInstance(app).createUserTable(a);
        // a gets its own table and becomes the current uid.
        HPerfSet.putInt("key_ucenter_uid", a);
        Calendar day = Calendar.getInstance();
        // Rows at 01:10 and 02:10 today; the minute is set before the hour.
        day.set(Calendar.MINUTE, 10);
        day.set(Calendar.HOUR_OF_DAY, 1);
        db.insertSteps(a, 0, "", day.getTimeInMillis(), 100);
        // b's 5000 row sits between a's two rows. Hour 2 must be 150 - 100 = 50, not 150 - 5000,
        // and hour 1 counts 100 from zero.
        db.insertSteps(b, 0, "", day.getTimeInMillis() + 1, 5000);
        day.set(Calendar.HOUR_OF_DAY, 2);
        db.insertSteps(a, 0, "", day.getTimeInMillis(), 150);

        String[] hours = db.queryTodayStepsPerHour(a).split("\\|");
        assertEquals(100, Integer.parseInt(hours[1]));
        assertEquals(50, Integer.parseInt(hours[2]));
    }
}
