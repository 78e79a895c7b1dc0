/*
 * Stores one day's step, sleep and heart-rate rows for a signed-in user's bound band, then asks
 * the hybrid bridge page for today's values and checks them. The setup runs in a fixed order.
 * First the user signs in and the band database singleton is dropped. Then the bound band address
 * is saved and the bridge and its extra handlers are registered. Last comes a listen call on
 * band_data_event. The ask helper depends on that listener, because each query answers as a
 * notifyWeb script string whose JSON payload it unwraps.
 */
package com.meizu.health.app.mband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.Bench;
import com.meizu.hybrid.BridgePage;
import com.meizu.hybrid.controller.Hybrid;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The band page asks for today's steps per hour, sleep and heart rate of the bound band. */
@RunWith(RobolectricTestRunner.class)
public class BandTodayTest {
    private static final String MAC = "D4:36:39:00:10:0A";
    private BridgePage page;
    private BandDbHelper db;

    @After
    public void tearDown() throws Exception {
        Bench.close();
    }

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bench.signIn(activity, 7);
        // Dropping the singleton makes getInstance below open a new database instead of the handle
        // an earlier test left behind.
        Bench.fresh(BandDbHelper.class.getName());
        // The bound band address is stored under this user's setting, and the queries later report
        // only rows of this address.
        HealthDataDbHelper.getInstance(activity).saveUserSetting(7, "currentBindBand", MAC);
        db = BandDbHelper.getInstance(activity);
        page = new BridgePage(activity);
        activity.setContentView(page);
        Hybrid hybrid = new Hybrid();
        hybrid.register(activity, null, page, new Hybrid.Builder());
        new HybridExtra(hybrid).add();
        // Without this listener the band_data replies would not come back as notifyWeb calls on
        // this event, and ask would fail its prefix check.
        page.call("band_data_event", "listen", null, "1");
    }

    private JsonObject ask(String method) {
        String js = page.call("band_data", method, null, null);
        String prefix = "javascript:FlymeJS.notifyWeb('band_data_event','";
        assertTrue(js, js.startsWith(prefix));
        // The last two characters are the closing quote and parenthesis of the script call. What
        // remains is the JSON object, and its "value" member holds the answer.
        return new JsonParser().parse(js.substring(prefix.length(), js.length() - 2)).getAsJsonObject().getAsJsonObject("value");
    }

    @Test
    public void todaysStepsSleepAndHeartRateOfTheBoundBand() throws Exception {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DAY_OF_MONTH, -1);
        night.set(Calendar.HOUR_OF_DAY, 22);
        night.set(Calendar.MINUTE, 0);
        night.set(Calendar.SECOND, 0);
        night.set(Calendar.MILLISECOND, 0);
        long bed = night.getTimeInMillis();
        db.insertSteps(7, 1, MAC, now.getTimeInMillis(), 321, 4);
        // This row is for another band, with 999 steps in the same hour. The check below expects
        // 321, so it must not be counted.
        db.insertSteps(7, 1, "00:00:00:00:00:01", now.getTimeInMillis(), 999, 4);
        // The night starts at 22:00 yesterday and lasts eight hours. The first of the last two
        // numbers is what the test later reads back as deepSleep.
        db.insertSleep(7, 1, MAC, bed, bed + 8 * 3600_000L, 10800, 18000);
        db.insertHBR(7, 1, MAC, now.getTimeInMillis(), 64);

        // The answer is one "|"-joined string with a field per hour. At 14:30, for example, the
        // steps sit in field 14, the fifteenth.
        String[] perHour = ask("queryTodayStepsPerHour").get("todayStepsPerHour").getAsString().split("\\|");
        assertEquals("321", perHour[hour]);

        JsonObject sleep = ask("queryTodaySleep").getAsJsonArray("todaySleep").get(0).getAsJsonObject();
        // A sleep that began before midnight still counts as today's, and its start comes back
        // formatted as year/month/day and 24-hour time.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(night.getTime()), sleep.get("startTime").getAsString());
        assertEquals(10800, sleep.get("deepSleep").getAsInt());

        assertEquals(64, ask("queryTodayHBR").getAsJsonObject("todayHBR").get("rate").getAsInt());
    }
}
