package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import standin.map.Places;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the Baidu search SDK's PoiSearch (stubs/). It searches the small place list of the stand-ins
 * (standin.map.Places): a place matches a keyword when its name contains it or one of its kinds is it. Nearby
 * search keeps places within the radius (great-circle metres), city search places in the named city; pages of 10.
 * Each search is answered once, on the main looper.
 */
public class PoiSearch {
    /**
     * Baidu's options let the caller choose the page size with pageCapacity; here it is always
     * ten.
     */
    private static final int PAGE_SIZE = 10;


    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        List<PoiInfo> found = new ArrayList<>();
        for (Object[] p : Places.PLACES) {
            if (option.city != null && ((String) p[2]).contains(option.city) && matches(p, option.keyword)) {
                found.add(info(p));
            }
        }
        return answer(found, option.pageNum);
    }

    public boolean searchNearby(final PoiNearbySearchOption option) {
        if (option.location == null) {
            return false;
        }
        List<PoiInfo> found = new ArrayList<>();
        for (Object[] p : Places.PLACES) {
            PoiInfo info = info(p);
            if (matches(p, option.keyword) && DistanceUtil.getDistance(option.location, info.location) <= option.radius) {
                found.add(info);
            }
        }
        // Comprehensive order here is just the order of the local place list, with no relevance
        // ranking as Baidu's service does.
        if (option.sortType == PoiSortType.distance_from_near_to_far) {
            Collections.sort(found, new Comparator<PoiInfo>() {
                @Override
                public int compare(PoiInfo a, PoiInfo b) {
                    return Double.compare(DistanceUtil.getDistance(option.location, a.location),
                            DistanceUtil.getDistance(option.location, b.location));
                }
            });
        }
        return answer(found, option.pageNum);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private boolean answer(List<PoiInfo> found, int pageNum) {
        if (destroyed) {
            return false;
        }
        int from = Math.min(found.size(), pageNum * PAGE_SIZE);
        final PoiResult result = new PoiResult(new ArrayList<>(found.subList(from, Math.min(found.size(), from + PAGE_SIZE))),
                found.size());
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnGetPoiSearchResultListener l = listener;
                if (l != null) {
                    l.onGetPoiResult(result);
                }
            }
        });
        return true;
    }

    private static boolean matches(Object[] place, String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return false;
        }
        if (((String) place[0]).contains(keyword)) {
            return true;
        }
        for (String kind : ((String) place[5]).split(",")) {
            if (kind.equalsIgnoreCase(keyword)) {
                return true;
            }
        }
        return false;
    }

    private static PoiInfo info(Object[] p) {
        PoiInfo info = new PoiInfo();
        info.name = (String) p[0];
        info.address = (String) p[1];
        info.city = (String) p[2];
        info.location = new LatLng((Double) p[3], (Double) p[4]);
        return info;
    }
}
