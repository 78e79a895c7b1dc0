package com.meizu.health.main.ui.web;

import static com.meizu.health.main.ui.web.WebPage.call;
import static com.meizu.health.main.ui.web.WebPage.last;
import static com.meizu.health.main.ui.web.WebPage.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meizu.health.R;
import com.meizu.health.main.ui.blog.BlogMainActivity;
import com.meizu.health.main.ui.city.CitySettingActivity;
import com.meizu.health.main.ui.imagescan.ImageScanActivity;
import com.meizu.health.main.ui.more.MoreScreensTest;
import com.meizu.health.ucenter.UserDetailMgr;
import com.meizu.health.utils.HPerfSet;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.Backend;
import standin.server.SettingsRoutes;
import standin.server.StandIns;

/** The user detail, and the web handler's user picture, city, weather and post calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public class SettingsFromPageTest {
    /**
     * The page opened in setUp; every call in these tests goes through it.
     */
    private WebActivity page;

    @Before
    public void setUp() throws Exception {
        // Resets process-wide state before the servers start, so caches from an earlier test do
        // not answer for this one.
        com.meizu.health.main.ui.city.CityAndWeatherTest.freshProcess();
        StandIns.startAll();
        // Clears the record of loaded URLs, since it is static and shared with WebActivityTest.
        WebPage.LOADED.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        HPerfSet.get().init(app);
        String token = Backend.get().signIn("page" + System.nanoTime());
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", Backend.get().uidOfToken(token));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        File dir = new File(app.getCacheDir(), "dcim");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "me.png"))) {
            // The picture is 120x80, wider than it is tall, so a square result in the upload test
            // can only come from cropping.
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Points the shared provider at this folder before it is registered, so the picker lists
        // only me.png.
        MoreScreensTest.Media.dir = dir;
        Robolectric.buildContentProvider(MoreScreensTest.Media.class).create("media");
        page = WebPage.open("Me", "http://h5-iot.example/iot/personal/my");
        listen(page, "web_event");
    }

    @Test
    public void uploadUserPictureCropsUploadsAndTellsThePage() throws Exception {
        call(page, "web", "uploadUserPicture", null);
        Intent pick = shadowOf(page).getNextStartedActivity();
        ImageScanActivity scan = Robolectric.buildActivity(ImageScanActivity.class, pick).setup().get();
        GridView grid = scan.findViewById(R.id.grid_scan);
        // Picking the only picture goes straight on to cropping and uploading; the page then hears
        // onUploadUserPicture with the file's URL.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        JsonObject uploaded = last("web_event", "onUploadUserPicture");
        String url = uploaded.get("url").getAsString();
        assertTrue(url, url.startsWith("http://api.example/upload/files/"));
        // the stored picture is the cropped square
        Bitmap stored = BitmapFactory.decodeStream(new URL(url).openStream());
        assertEquals(stored.getWidth(), stored.getHeight());
    }

    @Test
    public void chooseCityAndWeatherReachThePage() throws Exception {
        SettingsRoutes.addCity("101280601", "深圳市", "shenzhen", "S");
        SettingsRoutes.setWeather(101280601, "深圳", "小雨", 21, 40);
        call(page, "web", "chooseCity", "{\"code\":\"101280601\",\"name\":\"深圳市\"}");
        CitySettingActivity picker = Robolectric.buildActivity(CitySettingActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.common_list);
        // Polls for up to 200 rounds of 25 ms, about 5 s, while the city list loads in the
        // background, running the main looper each round so results are delivered.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        ((TextView) picker.findViewById(R.id.edit_search)).setText("深圳");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_city_name).performClick();
        JsonObject city = last("web_event", "onChooseCity");
        assertEquals("101280601", city.get("code").getAsString());
        assertEquals("深圳市", city.get("name").getAsString());

        // A GPS fix in the seeded city, timestamped now so it counts as current; the weather
        // request then answers with that city's weather.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54600);
        fix.setLongitude(114.06900);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) page.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        call(page, "web", "requestWeather", null);
        JsonObject weather = last("web_event", "onResponseWeather");
        assertTrue(weather.toString(), weather.toString().contains("小雨"));
    }

    @Test
    public void userDetailFromTheServerAndTheWeightConfig() throws Exception {
        // what the initialize page stored for the user
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://detail-api.example/user/update?iottoken="
                + HPerfSet.getString("key_ucenter_token") + "&sex=2&birthday=19920304&height=165&weight=58").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
        // Before requestUserDetail runs, no weight config is stored locally, so it reads 0.
        assertEquals(0, new UserDetailMgr().getUserWeightConfig(), 0);
        call(page, "web", "requestUserDetail", null);
        JsonObject detail = last("web_event", "onResponseUserDetail").getAsJsonObject("userdetail");
        assertEquals(HPerfSet.getInt("key_ucenter_uid"), detail.get("uid").getAsInt());
        assertEquals(2, detail.get("sex").getAsInt());
        // the user's personal data comes over TLS
        assertTrue(Backend.get().secureRequests().contains("GET detail-api.example/user/detail"));
        // After the detail has been fetched, the weight config holds the stored 58, and the launch
        // config counts as present.
        assertEquals(58, new UserDetailMgr().getUserWeightConfig(), 0);
        assertTrue(new UserDetailMgr().hasLaunchConfig());
    }

    @Test
    public void postBlogOpensTheEditorForTheTopic() throws Exception {
        // The page's topic id and title become the extras id_topicid and title_web on the intent
        // that starts the blog editor.
        call(page, "web", "postBlog", "{\"topicId\":12,\"title\":\"晨跑\"}");
        Intent editor = shadowOf(page).getNextStartedActivity();
        assertEquals(BlogMainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(12, editor.getIntExtra("id_topicid", 0));
        assertEquals("晨跑", editor.getStringExtra("title_web"));
    }
}
