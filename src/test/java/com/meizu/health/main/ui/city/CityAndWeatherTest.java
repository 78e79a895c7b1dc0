/*
 * Checks the city picker and the weather lookup against the test server, with fixes fed through
 * the shadow LocationManager. setUp resets process-wide singletons through freshProcess, which
 * SportSessionTest also calls, then signs in and grants location permissions. The picker test
 * seeds three cities and picks one by pinyin search, then the one matched to the current location;
 * both picks come back through the callback given to createCityLocation. The weather test asks
 * three times: the first answer comes from the server, the second, a few metres away, comes
 * without a new request, and a fix in another city brings that city's report.
 */
package com.meizu.health.main.ui.city;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.utils.HPerfSet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Backend;
import standin.server.SettingsRoutes;
import standin.server.StandIns;

/** The city picker (search, letter index, located city) and the weather for the located city, cached for the day. */
@RunWith(RobolectricTestRunner.class)
public class CityAndWeatherTest {
    /** The screens' delayed work runs while the test waits. */
    private static final Duration TICK = Duration.ofMillis(25);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before anything touches the map manager, the database or the FileProvider.
        freshProcess();
        StandIns.startAll();
        HPerfSet.get().init(app);
        String token = Backend.get().signIn("city" + System.nanoTime());
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", Backend.get().uidOfToken(token));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The map manager, the ORM database and the FileProvider's roots are made once a process: a new process each test. */
    public static void freshProcess() throws Exception {
        // Each pair is a class name and one of its static fields; setting the field to null drops
        // the instance this process already made.
        String[][] singletons = {{"com.meizu.health.main.map.MapManager", "sManager"},
                {"com.meizu.health.orm.HDBDao", "liteOrm"}};
        for (String[] s : singletons) {
            java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // the FileProvider keeps each authority's roots (the storage folders of the process that first used it)
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The phone is at a place; the location stand-in hands the fix on. */
    private void moveTo(double latitude, double longitude) {
        // Only latitude, longitude and time are set; no accuracy is given.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    @Test
    public void pickCityBySearchAndByLocation() throws Exception {
        // Each city is given as id, name, pinyin and index letter.
        SettingsRoutes.addCity("101020100", "上海市", "shanghai", "S");
        SettingsRoutes.addCity("101280701", "珠海市", "zhuhai", "Z");
        SettingsRoutes.addCity("101010100", "北京市", "beijing", "B");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> chosen = new ArrayList<>();
        // The current city is id 101010100, and each pick is recorded as "id name".
        CitySettingActivity.createCityLocation(caller, new CityBean("101010100", "北京市"),
                (id, name) -> chosen.add(id + " " + name));
        CitySettingActivity picker = Robolectric.buildActivity(CitySettingActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.common_list);
        // Waits for all three seeded cities to load.
        waitFor(() -> list.getAdapter().getCount() >= 3, TICK);
        // sorted by pinyin: beijing, shanghai, zhuhai; the letter index offers their first letters
        CityBean first = (CityBean) list.getAdapter().getItem(0);
        assertEquals("北京市", first.getCity_name());

        ((TextView) picker.findViewById(R.id.edit_search)).setText("shang");
        waitFor(() -> list.getAdapter().getCount() == 1, TICK);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.tv_city_name).performClick();
        // Tapping the name passes the city back and closes the picker.
        assertEquals(List.of("101020100 上海市"), chosen);
        assertTrue(picker.isFinishing());

        // again, and take the located city
        CitySettingActivity.createCityLocation(caller, null, (id, name) -> chosen.add(id + " " + name));
        CitySettingActivity again = Robolectric.buildActivity(CitySettingActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ListView list2 = again.findViewById(R.id.common_list);
        waitFor(() -> list2.getAdapter().getCount() >= 3, TICK);
        // A fix close to SportSessionTest's start point, which the picker must resolve to city
        // 101280701.
        moveTo(22.27190, 113.57700);
        TextView located = again.findViewById(R.id.tv_location);
        waitFor(() -> "珠海市".equals(located.getText().toString()), TICK);
        located.performClick();
        // The located city is the second pick recorded.
        assertEquals("101280701 珠海市", chosen.get(1));
    }

    @Test
    public void weatherOfTheLocatedCityFromServerThenFromTheDaysCache() throws Exception {
        // Weather is seeded per city id.
        SettingsRoutes.setWeather(101280701, "珠海", "晴", 26, 35);
        SettingsRoutes.setWeather(101280601, "深圳", "多云", 24, 60);
        List<String> reports = new ArrayList<>();
        CityWeather.CityWeatherListener listener = new CityWeather.CityWeatherListener() {
            @Override
            public void onComplete(String weatherJson) {
                reports.add(weatherJson);
            }

            @Override
            public void onFailed(int errcode, String error) {
                reports.add("failed " + errcode);
            }
        };
        moveTo(22.27190, 113.57700);
        CityWeather.getCityWeather(app, listener);
        waitFor(() -> reports.size() == 1, TICK);
        JSONObject zhuhai = new JSONObject(reports.get(0));
        assertEquals(101280701, zhuhai.getInt("cityid"));
        assertEquals("晴", zhuhai.getString("weather"));

        // The number of requests the server has seen so far, to show the next answer needs no new
        // one.
        int served = Backend.get().requests().size();
        // About 11 m north and 10 m east of the first fix, so the same city on the same day.
        moveTo(22.27200, 113.57710);
        CityWeather.getCityWeather(app, listener);
        waitFor(() -> reports.size() == 2, TICK);
        assertEquals(reports.get(0), reports.get(1));
        assertEquals(served, Backend.get().requests().size());

        // A fix in the city seeded as 101280601 must bring that city's report rather than the
        // cached one.
        moveTo(22.54600, 114.06900);
        CityWeather.getCityWeather(app, listener);
        waitFor(() -> reports.size() == 3, TICK);
        assertEquals(24, new JSONObject(reports.get(2)).getInt("temperature"));
        assertEquals("多云", new JSONObject(reports.get(2)).getString("weather"));
    }
}
