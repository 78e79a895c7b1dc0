/*
 * Checks two things against the Robolectric location shadow. First, `MapManager.startLocation`
 * answers once with a city and an address and then stops. Second, `MapPoiSearch` keeps nearby
 * results within 1000 m, limits city search to the named city, and restarts paging on a new
 * search. Results are collected by callbacks and checked only after the main looper has been
 * idled.
 */
package com.meizu.health.main.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import com.meizu.health.application.HApplication;
import com.meizu.health.main.ui.city.CityAndWeatherTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** One-shot location with city and address; place search nearby and in a city. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HApplication.class)
public class MapLocationTest {

    /**
     * Builds a GPS fix with 5 m accuracy, `second` seconds after now; for example, `second` 10
     * gives a wall time 10000 ms ahead and an elapsed time of 1010 s. The 1000 s base keeps the
     * elapsed times positive and increasing.
     */
    static Location fix(double lat, double lng, int second) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis() + second * 1000L);
        l.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(1000 + second));
        return l;
    }

    @Test
    public void startLocationGivesCityAndAddressOnce() throws Exception {
        CityAndWeatherTest.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Fine-location permission is granted before location is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each callback adds one list, so the size counts callbacks, not places.
        final List<List<HLocation>> results = new ArrayList<>();
        MapManager.get().startLocation(app, new MapManager.LocCallBack() {
            @Override
            public void onResult(List<HLocation> list) {
                results.add(list);
            }
        });
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the listeners registered on the shadowed LocationManager.
        shadowOf(lm).simulateLocation(fix(22.27185, 113.57702, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        HLocation here = results.get(0).get(0);
        assertEquals("珠海市", here.getCityname());
        assertEquals("香洲区凤凰北路1号", here.getAddress());
        // The latitude must pass through unchanged, within 1e-9.
        assertEquals(22.27185, here.getLatitude(), 1e-9);

        // one-shot: location stopped after the first answer
        shadowOf(lm).simulateLocation(fix(22.27300, 113.57650, 10));
        // A second fix, 10 s later, must not produce another callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    @Test
    public void placeSearchNearbyStaysWithinRadiusAndCitySearchInCity() {
        final LatLng centre = new LatLng(22.27120, 113.57600);
        final List<HLocation> nearby = new ArrayList<>();
        new MapPoiSearch().searchNearby(centre.latitude, centre.longitude, new MapPoiSearch.PoiSearchListener() {
            @Override
            public void onError(int errorcode, String errormsg) {
            }

            @Override
            public void onSuccess(List<HLocation> pois) {
                nearby.addAll(pois);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        List<String> names = new ArrayList<>();
        for (HLocation p : nearby) {
            names.add(p.getName());
            // The distance between centre and each place, as computed by `DistanceUtil`, must be
            // at most 1000; the place name is the failure message.
            assertTrue(p.getName(), DistanceUtil.getDistance(centre, new LatLng(p.getLatitude(), p.getLongitude())) <= 1000);
        }
        assertTrue(names.contains("凤凰路超市"));
        assertTrue(names.contains("人民医院"));
        // This place must not be returned, since it lies outside the radius.
        assertFalse(names.contains("拱北口岸商场"));

        final List<HLocation> inCity = new ArrayList<>();
        new MapPoiSearch().searchInCity("深圳市", "超市", new MapPoiSearch.PoiSearchListener() {
            @Override
            public void onError(int errorcode, String errormsg) {
            }

            @Override
            public void onSuccess(List<HLocation> pois) {
                inCity.addAll(pois);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one place must match in the named city.
        assertEquals(1, inCity.size());
        assertEquals("南山超市", inCity.get(0).getName());
        assertEquals("深圳市", inCity.get(0).getCityname());
    }

    @Test
    public void aNewSearchStartsAtItsFirstPageAndAPlaceWithNothingNearEndsInAnError() {
        final List<String> names = new ArrayList<>();
        // A one-element array lets the anonymous listener count errors.
        final int[] errors = new int[1];
        MapPoiSearch.PoiSearchListener listener = new MapPoiSearch.PoiSearchListener() {
            @Override
            public void onError(int errorcode, String errormsg) {
                errors[0]++;
            }

            @Override
            public void onSuccess(List<HLocation> pois) {
                for (HLocation p : pois) {
                    names.add(p.getName());
                }
            }
        };
        MapPoiSearch search = new MapPoiSearch();
        search.searchInCity("深圳市", "超市", listener);
        // Moves to the next page before the new search, so a search that kept its page would
        // return a later page.
        search.searchNextPage();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the names from the first search, so only the second search's results are checked.
        names.clear();
        search.searchInCity("深圳市", "超市", listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The new search returns only its first page's single place.
        assertEquals(Collections.singletonList("南山超市"), names);

        // A point with no places nearby ends in exactly one `onError`.
        search.searchNearby(0, 0, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors[0]);
    }
}
