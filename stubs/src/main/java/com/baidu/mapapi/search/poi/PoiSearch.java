package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the Baidu search SDK's PoiSearch (stubs/). It searches a small place list it holds (below): a place
 * matches a keyword when its name contains it or one of its kinds is it. Nearby search keeps places within the
 * radius (great-circle metres), city search places in the named city; pages of 10. Each search is answered once,
 * on the main looper.
 */
public class PoiSearch {
    private static final int PAGE_SIZE = 10;

    /** name, address, city, latitude, longitude, kinds */
    private static final Object[][] PLACES = {
            {"香洲中心公园", "香洲区凤凰北路1号", "珠海市", 22.27190, 113.57700, "公园,景点,步行"},
            {"凤凰路超市", "香洲区凤凰路12号", "珠海市", 22.27060, 113.57560, "超市,商户"},
            {"人民医院", "香洲区康宁路79号", "珠海市", 22.27410, 113.57240, "医院"},
            {"港湾银行", "香洲区凤凰路30号", "珠海市", 22.26950, 113.57820, "银行,ATM,商户"},
            {"海景小吃快餐", "香洲区吉大路8号", "珠海市", 22.26880, 113.57900, "美食,小吃快餐,商户"},
            {"凤凰大厦", "香洲区凤凰北路88号", "珠海市", 22.27300, 113.57650, "楼宇,公司"},
            {"香洲公交站", "香洲区凤凰北路", "珠海市", 22.27120, 113.57480, "公交站"},
            {"城东书店", "香洲区紫荆路5号", "珠海市", 22.27500, 113.57950, "书店,商户"},
            {"拱北口岸商场", "拱北迎宾南路", "珠海市", 22.21600, 113.54500, "商场,商户"},
            {"情侣路海滨公园", "香洲区情侣中路", "珠海市", 22.25900, 113.59200, "公园,景点,步行"},
            {"福田中心公园", "福田区红荔路", "深圳市", 22.54600, 114.06900, "公园,景点"},
            {"南山超市", "南山区南海大道", "深圳市", 22.52500, 113.93000, "超市,商户"},
    };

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
        for (Object[] p : PLACES) {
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
        for (Object[] p : PLACES) {
            PoiInfo info = info(p);
            if (matches(p, option.keyword) && DistanceUtil.getDistance(option.location, info.location) <= option.radius) {
                found.add(info);
            }
        }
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
