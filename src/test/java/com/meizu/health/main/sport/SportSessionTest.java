/*
 * Drives the sport recorder end to end under Robolectric, with the test playing the system. A web
 * page opens the sport screen. The test feeds GPS fixes through the shadow LocationManager and
 * step-counter values through the shadow SensorManager, and deliver hands queued service intents
 * to SportService and StepService. Every path the service reports lands in changes, which walkTo
 * waits on and the assertions read, so a test must call startService and register recorder before
 * calling walkTo with kept true. The first test then checks the screen, map overlays, stored and
 * uploaded record, history, detail and share. The other two cover the speed filter and resuming a
 * stored path after the service is destroyed and woken by a boot broadcast.
 */
package com.meizu.health.main.sport;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.JsonObject;
import com.meizu.health.application.HApplication;
import com.meizu.health.R;
import com.meizu.health.config.AppConfig;
import com.meizu.health.main.ui.web.WebActivity;
import com.meizu.health.service.SportService;
import com.meizu.health.stepcount.StepService;
import com.meizu.health.utils.HPerfSet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.server.Backend;
import standin.server.SportRoutes;
import standin.server.StandIns;

/**
 * Record a walk, resume after the service dies, history, upload; the speed filter.
 * The fixes go north in 11.7 m steps, 3 s apart (3.9 m/s, a walk).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HApplication.class)
public class SportSessionTest {
    /**
     * Start point of every walk; all movement is northward along this one longitude.
     */
    private static final double LAT0 = 22.27000;
    private static final double LNG0 = 113.57600;
    /**
     * Latitude added per step: 0.000105 degrees is about 11.7 m, so with walkTo's 3 s spacing a
     * step is about 3.9 m/s. It also drives the altitude, one metre per step.
     */
    private static final double STEP = 0.000105;

    private Application app;
    private LocationManager locationManager;
    /**
     * Parsed from the sign-in token in setUp and used to look up this user's uploaded traces on
     * the server.
     */
    private int uid;
    /**
     * Incremented by both deliver and startService, so each onStartCommand gets a new start id.
     */
    private int startId;
    /**
     * Seconds of simulated elapsed time; walkTo adds 3 per fix and stamps the fix with 1000 +
     * second.
     */
    private int second;
    private Sensor stepSensor;
    /**
     * Built by deliver from the first StepService intent it sees; null until then, and destroyed
     * in tearDown.
     */
    private ServiceController<StepService> stepService;
    /**
     * Every path the service reports, in order. It is synchronized because the listener adds to it
     * while the test polls it through waitFor and last().
     */
    private final List<SportPath> changes = Collections.synchronizedList(new ArrayList<SportPath>());
    /**
     * Only path changes are recorded; the tests check none of the other callbacks.
     */
    private final SportListener recorder = new SportListener() {
        @Override
        public void onSportStart() {
        }

        @Override
        public void onPathChange(SportPath path) {
            changes.add(path);
        }

        @Override
        public void onSportPause(SportPath sportPath) {
        }

        @Override
        public void onStepAndTimeChange(int step, int n) {
        }

        @Override
        public void onSportComplete() {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Resets process-wide singletons so this test builds its own map manager, database and
        // FileProvider roots.
        com.meizu.health.main.ui.city.CityAndWeatherTest.freshProcess();
        StandIns.startAll();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // Registers a step-counter sensor so the shadow SensorManager has one for StepService to
        // listen to and for stepCounter to send events from.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepSensor);
        String token = Backend.get().signIn("walker" + System.nanoTime());
        // The uid is the text between the token's first two characters and its first '-'; for
        // example, a token beginning "ab42-" gives 42.
        uid = Integer.parseInt(token.substring(2, token.indexOf('-')));
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", uid);
        // the user's detail as the app keeps it after fetching it: 60 kg
        HPerfSet.putString("key_user_detail", "{\"uid\":" + uid + ",\"extend_info\":[{\"code\":\"WEIGHT\",\"value\":\"60\"}]}");
    }

    @After
    public void tearDown() {
        // Set only if deliver saw a StepService intent during the test.
        if (stepService != null) {
            stepService.destroy();
        }
        // SportService keeps its listeners in a static list, so the recorder must be removed here
        // or it would keep collecting paths in the next test.
        SportService.mSportListenrs.remove(recorder);
        // Clears the running-sport flag, set by SportActivity or by the test itself, so the next
        // test starts idle.
        SportDataUtils.setSportStatus(false);
    }

    /** The platform gives the service the commands sent to it (the test plays the system). */
    private void deliver(SportService service) {
        Intent i;
        // Drains every queued started-service intent. A SportService command goes to the live
        // instance with a fresh start id, and the first StepService intent builds and starts that
        // service once. Every other intent, including later StepService ones, is dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && SportService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, ++startId);
            } else if (i.getComponent() != null && StepService.class.getName().equals(i.getComponent().getClassName())
                    && stepService == null) {
                stepService = Robolectric.buildService(StepService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** The phone's step counter (steps since boot) moves on. */
    private void stepCounter(int steps) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // One event carries the running total since boot; the timestamp reuses the count, so a
        // larger total also has a later time.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepSensor)
                .setValues(new float[]{steps}).setTimestamp(steps).build());
    }

    /** The service as the platform starts it for the first command sent to it. */
    private ServiceController<SportService> startService() {
        Intent first;
        // Skips queued intents for other services, and fails if the queue runs out before a
        // SportService intent appears.
        do {
            first = shadowOf(app).getNextStartedService();
            assertNotNull(first);
        } while (!SportService.class.getName().equals(first.getComponent().getClassName()));
        ServiceController<SportService> c = Robolectric.buildService(SportService.class, first).create();
        // Runs the first command right after onCreate, as the platform would.
        c.startCommand(0, ++startId);
        // Lists SportService as the only running service in the shadow ActivityManager; the kill
        // test later empties this list.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SportService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return c;
    }

    /** One fix, 3 s after the last; returns once the service has taken it in (or dropped it). */
    private void walkTo(double lat, double lng, boolean kept) throws InterruptedException {
        // Three seconds per fix; this gap, together with the distance, sets the speed between
        // consecutive fixes.
        second += 3;
        // The newest path's point count before this fix, so a kept fix shows up as the count
        // growing.
        final int before = changes.isEmpty() ? 0 : last().getSportPoints().size();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        // Altitude rises 1 m per step: fix i (at LAT0 + i * STEP) is at 10 + i m, so fix 12 is at
        // 22 m.
        l.setAltitude(10 + Math.round((lat - LAT0) / STEP));
        l.setTime(System.currentTimeMillis());
        // Elapsed time is 1000 s plus the running second, so consecutive fixes are 3 s apart on
        // this clock too.
        l.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(1000 + second));
        // Lets 3 s of main-looper time pass before the fix, so timed work due in that gap runs
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(locationManager).simulateLocation(l);
        if (kept) {
            waitFor(() -> !changes.isEmpty() && last().getSportPoints().size() > before);
        } else {
            // A dropped fix brings no change to wait for, so the queued work is run and other
            // threads get a short while instead.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        // Runs whatever the change posted to the main thread, such as label updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The path stored under a uuid, read on the database thread (null when there is none). */
    static SportPath stored(String uuid) {
        final List<SportPath> found = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        SportMapDao.getSportPath(uuid, dataList -> {
            found.addAll(dataList);
            done.countDown();
        });
        try {
            // If the 5 s wait times out, found may still be empty, which gives null below.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
        // Any count other than exactly one match is treated as no stored path.
        return found.size() == 1 ? found.get(0) : null;
    }

    private SportPath last() {
        // Callers must make sure at least one change has arrived, or this throws.
        return changes.get(changes.size() - 1);
    }

    @Test
    public void walkIsRecordedPausedStoppedUploadedAndListed() throws Exception {
        // a page asks for a sport of each type (web.startSport); the walk is opened
        Intent pageIntent = new Intent().putExtra("title_web", "health").putExtra("url_web", "http://web.example/iot/health");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, pageIntent).setup().get();
        WebView web = findWebView(page.getWindow().getDecorView());
        Intent open = null;
        // Types 2, 1 and 0 must each open SportActivity with their own type. The loop ends on type
        // 0, and that intent is the one the screen is built from.
        for (int type = 2; type >= 0; type--) {
            String call = new Uri.Builder().scheme("flyme").authority("web").appendPath("startSport")
                    .appendQueryParameter("value", "{\"sporttype\":" + type + "}").build().toString();
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, call));
            shadowOf(Looper.getMainLooper()).idle();
            open = shadowOf(page).getNextStartedActivity();
            assertEquals(SportActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(type, open.getIntExtra(SportActivity.KEY_SPORT_TYPE, -1));
        }
        ActivityController<SportActivity> screen = Robolectric.buildActivity(SportActivity.class, open).setup();
        SportActivity activity = screen.get();
        // Setting up the screen marks a sport as running.
        assertTrue(SportDataUtils.getSportStatus());
        ServiceController<SportService> service = startService();
        SportService.addListener(recorder);

        // the session asked for the phone's steps, which starts the step counter
        walkTo(LAT0, LNG0, true);
        // Delivering after the first fix is what builds the step service from its queued intent.
        deliver(service.get());
        assertNotNull(stepService);
        // Baseline of 1000 steps since boot; later totals count from here, so 1030 means 30
        // session steps.
        stepCounter(1000);
        for (int i = 1; i < 6; i++) {
            walkTo(LAT0 + i * STEP, LNG0, true);
            if (i == 3) {
                stepCounter(1030);
            }
        }
        final TextView steps = (TextView) activity.findViewById(R.id.tv_digit_step);
        waitFor(() -> "30".equals(steps.getText().toString()));
        // a photo: the phone's camera app writes it through the app's FileProvider and answers OK
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so the photo button has a
        // camera to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        activity.findViewById(R.id.tv_param_photo).performClick();
        Intent shot = shadowOf(activity).getNextStartedActivity();
        Uri photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's FileProvider, and the intent must grant the
        // camera write access to it.
        assertEquals("com.meizu.health.fileprovider", photo.getAuthority());
        assertTrue((shot.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Answering OK tells the screen the photo now exists at the URI it handed out.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        // pause: the controls are unlocked by sliding; a fix while paused adds nothing and marks the break
        View pause = activity.findViewById(R.id.btn_sport_pause);
        assertEquals(View.GONE, pause.getVisibility());
        slideToUnlock((SportUnlockView) activity.findViewById(R.id.view_sport_unlock));
        assertEquals(View.VISIBLE, pause.getVisibility());
        // The first click pauses; deliver then hands any queued service command over.
        activity.findViewById(R.id.btn_sport_pause).performClick();
        deliver(service.get());
        stepCounter(1045); // steps while paused are not the session's
        // The step-6 fix comes while paused, so it is sent with kept false and must not add a
        // point.
        walkTo(LAT0 + 6 * STEP, LNG0, false);
        // A second click on the same button resumes.
        activity.findViewById(R.id.btn_sport_pause).performClick();
        deliver(service.get());
        for (int i = 7; i < 13; i++) {
            walkTo(LAT0 + i * STEP, LNG0, true);
            if (i == 8) {
                // 1055 - 1045 = 10 steps after the pause. Added to the 30 before it, the screen
                // must show 40, which leaves out the 15 steps taken while paused.
                stepCounter(1055);
            }
        }
        waitFor(() -> "40".equals(steps.getText().toString()));
        // 60 kg over 111 m
        assertEquals("10", ((TextView) activity.findViewById(R.id.tv_digit_hot)).getText().toString());

        SportPath path = last();
        List<SportPoint> points = path.getSportPoints();
        // Twelve points: fixes 0 to 5 before the pause and 7 to 12 after it, with fix 6 dropped.
        assertEquals(12, points.size());
        // 5 steps before the pause and 5 after it, about 11.1 m each once smoothed
        assertEquals(111, path.getSportDis(), 2);
        // Index 5 holds fix 5, the last fix before the pause, and it carries the break mark.
        assertTrue(points.get(5).getIsBreak());

        TextView distance = (TextView) activity.findViewById(R.id.tv_digit_distance);
        // The distance label must be exactly the path distance as formatted by SportDataUtils.
        assertEquals(SportDataUtils.formatDistance(path.getSportDis(), false), distance.getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.tv_param_time)).getText().toString().isEmpty());

        BaiduMap map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
        // At least two theme-coloured lines, one for each stretch on either side of the pause.
        assertTrue(count(map, Polyline.class, AppConfig.AppColor.THEME_APP) >= 2);
        // the gap of the pause is gray (redraws overlap by 10 points, so it may be drawn again)
        assertTrue(count(map, Polyline.class, AppConfig.AppColor.THEME_GRAY) >= 1);
        assertEquals(1, count(map, Marker.class));
        // the route drawn reaches the newest fix (the walk goes north)
        double north = 0;
        for (Overlay o : map.getOverlays()) {
            for (LatLng p : o instanceof Polyline ? ((Polyline) o).getPoints() : Collections.<LatLng>emptyList()) {
                north = Math.max(north, p.latitude);
            }
        }
        // That latitude must equal point 11 (fix 12) to within 1e-9 degrees.
        assertEquals(points.get(11).getLa(), north, 1e-9);

        // stop: stored complete, uploaded with its points, then shown in the history
        slideToUnlock((SportUnlockView) activity.findViewById(R.id.view_sport_unlock));
        // Stop is only reachable after unlocking again, like pause.
        activity.findViewById(R.id.btn_sport_stop).performClick();
        deliver(service.get());
        assertFalse(SportDataUtils.getSportStatus());
        // The upload is asynchronous, so the test polls until the server holds exactly one trace
        // for this user.
        waitFor(() -> SportRoutes.traces(uid).size() == 1);
        JsonObject trace = SportRoutes.traces(uid).get(0);
        // The server trace is tied to the path through clientId = uuid, and all 12 points must
        // have been sent with it.
        assertEquals(path.getUuidStr(), trace.get("clientId").getAsString());
        assertEquals(12, SportRoutes.points(trace.get("id").getAsInt()).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sport_share).getVisibility());
        // the end panel: kcal, and the altitude climbed (10 m to 22 m) in its own field
        assertEquals("10", ((TextView) activity.findViewById(R.id.tv_endmap_hot)).getText().toString());
        assertEquals("12", ((TextView) activity.findViewById(R.id.tv_endmap_alt)).getText().toString());
        // Polls until the stored row is both synced and COMPLETE.
        waitFor(() -> {
            SportPath stored = stored(path.getUuidStr());
            return stored != null && stored.isSynced() && stored.getSportStatus() == SportPath.COMPLETE;
        });
        // The stored photo path is the FileProvider URI's path without its leading "/shared"
        // segment.
        assertEquals(Collections.singletonList(photo.getPath().substring("/shared".length())),
                stored(path.getUuidStr()).getPhotopath());

        SportHistoryActivity history = Robolectric.buildActivity(SportHistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.common_list);
        // The history loads asynchronously and must list exactly this one session.
        waitFor(() -> list.getAdapter().getCount() == 1);

        // its detail: the route with start and end markers, the digits and the chart
        View row = list.getAdapter().getView(0, null, list);
        // Tapping the digits area of the row opens the detail screen.
        row.findViewById(R.id.layout_bg_digit).performClick();
        Intent openDetail = shadowOf(history).getNextStartedActivity();
        assertEquals(SportDetailActivity.class.getName(), openDetail.getComponent().getClassName());
        SportDetailActivity detail = Robolectric.buildActivity(SportDetailActivity.class, openDetail).setup().get();
        BaiduMap detailMap = ((MapView) detail.findViewById(R.id.bmapView)).getMap();
        waitFor(() -> count(detailMap, Marker.class) == 2);
        // Unlike the live map's "at least" counts, the detail map has exactly two theme lines and
        // one gray gap.
        assertEquals(1, count(detailMap, Polyline.class, AppConfig.AppColor.THEME_GRAY));
        assertEquals(2, count(detailMap, Polyline.class, AppConfig.AppColor.THEME_APP));
        // The detail's distance must read the same as the live screen's.
        assertEquals(distance.getText().toString(),
                ((TextView) detail.findViewById(R.id.tv_digit_distance)).getText().toString());

        // share: a picture of the map goes to the share sheet
        activity.findViewById(R.id.btn_sport_share).performClick();
        // The share picture is prepared asynchronously, so the test waits for the chooser to
        // start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent, which must carry the picture as a stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        screen.pause().stop().destroy();
        service.destroy();
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Counts overlays of the given kind. A colour, if passed, also filters by line colour, and
     * because a match is then cast to Polyline, a colour only works with kind Polyline.
     */
    private static int count(BaiduMap map, Class<? extends Overlay> kind, int... color) {
        int n = 0;
        for (Overlay o : map.getOverlays()) {
            if (kind.isInstance(o) && (color.length == 0 || ((Polyline) o).getColor() == color[0])) {
                n++;
            }
        }
        return n;
    }

    /** A finger slides the block from its place to the right end. */
    private static void slideToUnlock(SportUnlockView unlock) {
        // The touch starts a quarter of the way in plus 10 px at mid-height, moves through the
        // middle and ends one pixel short of the right edge. The events are 50 ms apart.
        float y = unlock.getHeight() / 2f;
        float x = unlock.getWidth() / 4f + 10;
        long t = SystemClock.uptimeMillis();
        unlock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        unlock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, unlock.getWidth() / 2f, y, 0));
        unlock.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, unlock.getWidth() - 1, y, 0));
        unlock.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, unlock.getWidth() - 1, y, 0));
    }

    @Test
    public void fixFasterThanTheSportIsDropped() throws Exception {
        // Marks a sport as running without the screen, then asks SportService to start type 0, the
        // walk.
        SportDataUtils.setSportStatus(true);
        SportService.start(app, 0);
        ServiceController<SportService> walk = startService();
        SportService.addListener(recorder);
        walkTo(LAT0, LNG0, true);
        walkTo(LAT0 + 0.0005, LNG0, false); // 55 m in 3 s: over a walk's 5 m/s
        // Only the first point remains after the too-fast fix.
        assertEquals(1, last().getSportPoints().size());
        // One step from the start, 6 s after the kept fix: about 2 m/s, so this fix is kept.
        walkTo(LAT0 + STEP, LNG0, true);
        assertEquals(2, last().getSportPoints().size());
        // The distance is only the roughly 11.7 m from the first point; the dropped fix adds
        // nothing.
        assertEquals(11, last().getSportDis(), 1);
        walk.destroy();

        // a ride starts where the walk ended (the last fix known) and may go 26 m/s
        changes.clear();
        // Type 2 is the ride.
        SportService.start(app, 2);
        ServiceController<SportService> ride = startService();
        // The ride's first point comes without any new fix; it is the last one known, at LAT0 +
        // STEP.
        waitFor(() -> !changes.isEmpty() && last().getSportPoints().size() == 1);
        // About 55.7 m in 3 s is roughly 18.5 m/s, which the walk dropped but the ride's 26 m/s
        // limit allows.
        walkTo(LAT0 + STEP + 0.0005, LNG0, true);
        assertEquals(2, last().getSportPoints().size());
        assertEquals(55, last().getSportDis(), 1);
        ride.destroy();
    }

    @Test
    public void serviceKilledMidSessionResumesTheStoredPath() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity opens the sport screen for type 1.
        SportActivity.startSport(host, 1);
        Robolectric.buildActivity(SportActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        ServiceController<SportService> service = startService();
        SportService.addListener(recorder);
        // Fixes 0 to 3 are three steps, about 33 m.
        for (int i = 0; i < 4; i++) {
            walkTo(LAT0 + i * STEP, LNG0, true);
        }
        final SportPath before = last();
        // Waits until the stored copy has reached the same distance, so the kill cannot lose it.
        waitFor(() -> {
            SportPath stored = stored(before.getUuidStr());
            return stored != null && stored.getSportDis() == before.getSportDis();
        });

        // the process dies; at the next boot the receiver wakes the sport service
        service.destroy();
        // Nothing is listed as running any more, as after a real process death.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        while (shadowOf(app).getNextStartedService() != null) {
            // what was sent to the dead process is gone
        }
        changes.clear();
        // The receiver's response to this broadcast queues the start that startService then picks
        // up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<SportService> again = startService();
        waitFor(() -> !changes.isEmpty());
        SportPath restored = last();
        assertEquals(before.getUuidStr(), restored.getUuidStr());
        assertEquals(before.getSportDis(), restored.getSportDis());
        // Type 1 comes back as "run".
        assertEquals("run", restored.getSportType());

        // it goes on from the last fix known
        waitFor(() -> last().getSportPoints().size() == 1);
        walkTo(LAT0 + 4 * STEP, LNG0, true);
        walkTo(LAT0 + 5 * STEP, LNG0, true);
        assertEquals(before.getUuidStr(), last().getUuidStr());
        // Two more steps add about 22 m to the stored distance, and the uuid is unchanged.
        assertEquals(before.getSportDis() + 22, last().getSportDis(), 1);
        again.destroy();
    }
}
