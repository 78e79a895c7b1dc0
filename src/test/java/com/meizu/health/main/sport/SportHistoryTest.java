/*
 * Checks that SportHistoryActivity merges trace paths from the server with local ones without
 * storing duplicates. The test seeds a walk that is in the local database and on the server, and a
 * run with 25 points that is only on the server. It then opens the history screen, checks the
 * order and the stored run and points, and opens the screen again. Finally it runs
 * `DownloadSportPath` directly and re-syncs the run, checking that each path is still stored once.
 * `stored` and `downloads` read the database and the request log, and `waitFor` polls for the
 * asynchronous results.
 */
package com.meizu.health.main.sport;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meizu.health.application.HApplication;
import com.meizu.health.R;
import com.meizu.health.main.ui.city.CityAndWeatherTest;
import com.meizu.health.orm.HDBDao;
import com.meizu.health.utils.HPerfSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.Backend;
import standin.server.SportRoutes;
import standin.server.StandIns;

/** History: the server's paths are downloaded once, with their points, beside the local ones. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HApplication.class)
public class SportHistoryTest {

    /**
     * Queries the stored paths for one uuid through the asynchronous DAO and waits until the
     * listener has run; the list is empty if nothing is stored.
     */
    private static List<SportPath> stored(String uuid) throws InterruptedException {
        final List<SportPath> found = new ArrayList<>();
        final boolean[] done = new boolean[1];
        SportMapDao.getSportPath(uuid, new SportMapDao.SportPathListener() {
            @Override
            public void onResponse(List<SportPath> dataList) {
                found.addAll(dataList);
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return found;
    }

    /**
     * Counts the requests logged by `Backend` that end with the trace-page path, one per history
     * download.
     */
    private static int downloads() {
        int n = 0;
        for (String r : Backend.get().requests()) {
            n += r.endsWith("/user/v1/queryUserTraceByPage") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void serverPathsAreDownloadedOnceWithTheirPoints() throws Exception {
        CityAndWeatherTest.freshProcess();
        StandIns.startAll();
        Application app = RuntimeEnvironment.getApplication();
        // `System.nanoTime` makes a new user for each run.
        String token = Backend.get().signIn("historian" + System.nanoTime());
        // The uid is the text from index 2 up to the first '-'; for example, "ab42-x" gives 42.
        // Non-digit text there throws.
        int uid = Integer.parseInt(token.substring(2, token.indexOf('-')));
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", uid);
        // Both paths are timed back from `now`: the walk 2 h ago and the run 1 h ago.
        long now = System.currentTimeMillis();

        // a walk of this phone, already uploaded, and a run uploaded from another phone
        SportPath walk = new SportPath(0).setUid(uid).setStartTime(now - 7200000).setSportTime(600).setSportDis(800)
                .setSportStatus(SportPath.COMPLETE).setSyncStatus(SportPath.SYNC_COMPLETE);
        // The database is created before the walk is saved into it.
        HDBDao.createDb(app);
        HDBDao.save(walk);
        SportRoutes.addTrace(uid, walk.toJson());
        // The run is not saved locally; it exists only on the server, with its 25 points below.
        SportPath run = new SportPath(1).setUid(uid).setStartTime(now - 3600000).setSportTime(300).setSportDis(1500)
                .setSportStatus(SportPath.COMPLETE);
        JsonObject runJson = run.toJson();
        JsonArray points = new JsonArray();
        // Points step 0.0001 degrees north and 11 distance units every 3 s; for example, i = 24
        // gives distance 264 at 72 s after the start.
        for (int i = 0; i < 25; i++) {
            JsonObject p = new SportPoint().setLatitude(22.27 + i * 0.0001).setLongitude(113.576)
                    .setDistance(i * 11).setTimeStamp(now - 3600000 + i * 3000).toJson();
            points.add(p);
        }
        runJson.add("sportPoints", points);
        SportRoutes.addTrace(uid, runJson);

        SportHistoryActivity history = Robolectric.buildActivity(SportHistoryActivity.class).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.common_list);
        // Two rows: the local walk and the downloaded run.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // newest first: the run
        assertEquals(run.getUuidStr(), ((SportPath) list.getAdapter().getItem(0)).getUuidStr());
        List<SportPath> runs = stored(run.getUuidStr());
        assertEquals(1, runs.size());
        assertEquals(1500, runs.get(0).getSportDis());
        // A path downloaded from the server counts as synced.
        assertTrue(runs.get(0).isSynced());
        final List<SportPoint> runPoints = new ArrayList<>();
        SportMapDao.getSportPoint(runs.get(0), runPoints::addAll);
        waitFor(() -> runPoints.size() == 25);

        // a second visit downloads the list again and stores nothing twice
        int before = downloads();
        Robolectric.buildActivity(SportHistoryActivity.class).setup();
        waitFor(() -> downloads() > before);
        // Gives the download time to store its rows before they are counted.
        Thread.sleep(200);
        assertEquals(1, stored(run.getUuidStr()).size());
        assertEquals(1, stored(walk.getUuidStr()).size());
        // with both paths stored already, a sync still reports its end
        final boolean[] synced = new boolean[1];
        // With both paths already stored, the listener must still reach `downloadComplete`.
        new DownloadSportPath(app).execute(new DownloadSportPath.DownloadPathListener() {
            @Override
            public void downloadFailed(int errcode, String msg) {
            }

            @Override
            public void downloadComplete() {
                synced[0] = true;
            }
        });
        waitFor(() -> synced[0]);

        // syncing a path that is stored already replaces it
        SportMapDao.syncSportPath(runs.get(0).setSportPoints(runPoints));
        Thread.sleep(200);
        assertEquals(1, stored(run.getUuidStr()).size());
        final List<SportPoint> again = new ArrayList<>();
        SportMapDao.getSportPoint(runs.get(0), again::addAll);
        // The replaced run still has all 25 points.
        waitFor(() -> again.size() == 25);
    }
}
