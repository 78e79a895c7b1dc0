/*
 * Runs map point-of-interest searches in two modes and turns the results into HLocation lists. The
 * object is its own result listener, and searchType remembers the last mode (1 city, 2 nearby) so
 * onGetPoiResult routes each result and searchNextPage can resend the same search one page
 * further. A city search sends one request and answers with one onSuccess or onError. A nearby
 * search walks KEYS_SEARCH one keyword per request, each result triggering the next keyword, and
 * each success is filtered to the radius, sorted by distance and delivered as its own onSuccess
 * call.
 */
package com.meizu.health.main.map;

import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.utils.DistanceUtil;
import com.meizu.health.log.HLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapPoiSearch implements
            OnGetPoiSearchResultListener {

    private PoiSearch mPoiSearch = null;

    //检索参数
    private int loadIndex = 0;
    // 中心点坐标
    private LatLng mCenter;
    /**
     * Replaced by every public search call, so results of an earlier search still in flight go to
     * the newest listener.
     */
    private PoiSearchListener mSearchLister;
    /**
     * City and keyword are kept only so searchNextPage can resend the city search.
     */
    private String mSerchKey;
    private String mCity;

    /**
     * In nearby mode onSuccess can fire once per keyword; onError always receives -1.
     */
    public interface PoiSearchListener {
        void onError(int errorcode, String errormsg);

        void onSuccess(List<HLocation> pois);
    }

    /**
     * 搜索半径，单位：米
     */
    final int radius = 1000;

    public MapPoiSearch() {
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
    }

    /**
     * 销毁POI检索对象
     */
    public void stopSearch() {
        mPoiSearch.destroy();
    }
    /**
     * 0 until a search starts; onGetPoiResult treats every value other than 2 as a city result.
     */
    int searchType=0;
    /**
     * loadIndex is reset here, so a new search starts from the first page.
     */
    public void searchInCity(String city, String key, PoiSearchListener lister) {
        searchType=1;
        loadIndex = 0;
        mCity=city;
        mSerchKey=key;
        mSearchLister = lister;
        searchInCity(city, key);
    }

    //城市内检索
    private void searchInCity(String city, String searchKey) {
        HLog.d("searchInCity:" + ",city:" + city + ",searchKey:" + searchKey + ",loadIndex:" + loadIndex);
        // Null or empty city and keyword are sent as "." rather than empty.
        if (TextUtils.isEmpty(city)) {
            city = ".";
        }
        if (TextUtils.isEmpty(searchKey)) {
            searchKey = ".";
        }
        if (mPoiSearch != null) {
            // A thrown exception is only printed, so the listener gets no callback for this
            // request.
            try {
                mPoiSearch.searchInCity((new PoiCitySearchOption())
                        .city(city)
                        .keyword(searchKey)
                        .pageNum(loadIndex));//未按半径搜索//开始检索
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 附近检索
    int mNearbyIndex;

    /**
     * Starts the keyword chain at index 0 and page 0 around the given point.
     */
    public void searchNearby(double lat, double lng, PoiSearchListener lister) {
        searchType=2;
        loadIndex = 0;
        mCenter = new LatLng(lat, lng);
        mSearchLister = lister;
        if (mPoiSearch != null) {
            mNearbyIndex=0;
            String nearbyKey = KEYS_SEARCH[mNearbyIndex];
            searchNearby(nearbyKey);//开始检索
        }
    }
    private void searchNearby(String nearbyKey) {
        // Without a center nothing is sent and no listener is called.
        if (mCenter == null) {
            return;
        }
        final double la = mCenter.latitude;
        final double lon = mCenter.longitude;
        HLog.d("searchNearby:" + ",loadIndex:" + loadIndex + ",la:" + la + ",lon:" + lon);
        if (mPoiSearch != null) {
            final String key = TextUtils.isEmpty(nearbyKey) ? "." : nearbyKey;
            try {
                // Asks for one page of places matching the keyword within radius metres of the
                // center, nearest first.
                PoiNearbySearchOption nearbySearchOption = (new PoiNearbySearchOption())
                        .keyword(key)
                        .sortType(PoiSortType.distance_from_near_to_far)
                        .location(mCenter)
                        .radius(radius)
                        .pageNum(loadIndex);
                mPoiSearch.searchNearby(nearbySearchOption);//开始检索
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载下一页
     */
    public void searchNextPage(){
        // The page advances before resending; for nearby search the keyword chain restarts at the
        // first keyword on the new page, and with no search started only the counter grows.
        loadIndex++;
        if(searchType==1){
            searchInCity(mCity, mSerchKey);
        }else if(searchType==2){
            mNearbyIndex = 0;
            String nearbyKey = KEYS_SEARCH[mNearbyIndex];
            searchNearby(nearbyKey);//开始检索
        }
    }
    @Override
    public void onGetPoiResult(PoiResult result) {
        HLog.d("onGetPoiResult:" + ",searchType:" + searchType + ",getTotalPoiNum" + result.getTotalPoiNum());
        if(searchType==2){
            parseNearByResult(result);
        }else{
            parseInCityResult(result);
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult result) {
        HLog.d("onGetPoiDetailResult:" + ",error:" + result.error);
        // No method here asks for details; the result is only logged and both branches are empty.
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            // 检索成功
        } else {
            // 检索失败
        }

    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }

    public void parseNearByResult(PoiResult result) {
        HLog.d("####parseNearByResult:");
        final int keyLen = KEYS_SEARCH.length;

        // A failed keyword moves on to the next one. After the last keyword fails the index equals
        // keyLen, nothing more is sent and onError fires.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            // With 48 keywords, a failure at index 46 sends keyword 47; a failure at index 47
            // raises the index to 48 and reports the error.
            if(mNearbyIndex<keyLen){
                mNearbyIndex++;
                if(mNearbyIndex<keyLen) {
                    String nearbyKey = KEYS_SEARCH[mNearbyIndex];
                    searchNearby(nearbyKey);//开始检索
                } else {
                    respondError("没有搜索结果");
                }
            }else {
                respondError("没有搜索结果");
            }
        } else {
            List<PoiInfo> resultInfos = new ArrayList<PoiInfo>();
            List<PoiInfo> pois = result.getAllPoi();
            // Each place is measured from the center again and kept only within radius: one at
            // 1000.0 m stays, one at 1000.5 m is dropped.
            for (PoiInfo poi : pois) {
                double distance = DistanceUtil.getDistance(mCenter, poi.location);
                if (distance <= radius) {
                    resultInfos.add(poi);
                }
            }

            Collections.sort(resultInfos, new PoiComparator(mCenter));

            // Each keyword's success is its own onSuccess call, which may hold an empty list;
            // places found under several keywords are not merged.
            respondSuccess(resultInfos);

            // When the last keyword succeeds the index reaches keyLen and the chain ends with no
            // onError.
            mNearbyIndex++;
            if(mNearbyIndex<keyLen){
                String nearbyKey = KEYS_SEARCH[mNearbyIndex];
                searchNearby(nearbyKey);
            }
        }
    }
    public void parseInCityResult(PoiResult result) {
        HLog.d("####parseInCityResult:");
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            respondError("没有搜索结果");
        } else {
            // City results are passed on unfiltered and in the order received.
            List<PoiInfo> resultInfos = result.getAllPoi();
            respondSuccess(resultInfos);
        }
    }
    private void respondError(String errormsg){
        if (mSearchLister != null) {
            mSearchLister.onError(-1, errormsg);
        }
    }
    private void respondSuccess(List<PoiInfo> poilist) {
        if (mSearchLister != null) {
            List<HLocation> poisResult = new ArrayList<HLocation>();
            // A null or empty list still yields onSuccess with an empty list, not onError.
            if (poilist != null&&!poilist.isEmpty()) {
                for (PoiInfo serachpoi : poilist) {
                    LatLng latLng = serachpoi.location;
                    // A place without a position gets coordinates 0, 0.
                    double latitude = latLng == null?0:latLng.latitude;
                    double longitude = latLng == null?0:latLng.longitude;
                    HLocation result = new HLocation()
                            .setCityname(serachpoi.city)
                            .setAddress(serachpoi.address)
                            .setName(serachpoi.name)
                            .setLatitude(latitude)
                            .setLongitude(longitude);
                    poisResult.add(result);
                }
            }
            HLog.d("poisResult:" + poisResult.size());
            mSearchLister.onSuccess(poisResult);
        }
    }
    public class PoiComparator implements Comparator {
        private LatLng centerLl;

        PoiComparator(LatLng center) {
            centerLl = center;
        }

        @Override
        public int compare(Object o1, Object o2) {
            PoiInfo info1 = (PoiInfo) o1;
            PoiInfo info2 = (PoiInfo) o2;
            double dis1 = DistanceUtil.getDistance(mCenter, info1.location);
            double dis2 = DistanceUtil.getDistance(mCenter, info2.location);
            // Casting the difference to int turns gaps under 1 m into ties: 10.2 m against 10.9 m
            // gives (int) -0.7 = 0, and Collections.sort, being stable, keeps such ties in their
            // earlier order.
            return (int) (dis1 - dis2);
        }
    }

    /**
     * The 48 category keywords nearby search tries in this order, so the order decides which
     * categories are reported first.
     */
    final String[] KEYS_SEARCH = {
            "商户",
            "楼宇",
            "公司",
            "美食",
            "网吧",
            "超市",
            "银行",
            "医院",
            "加油站",
            "小吃快餐",
            "火锅",
            "中餐",
            "酒吧",
            "咖啡厅",
            "宾馆",
            "公寓",
            "旅社",
            "招待所",
            "地铁站",
            "停车场",
            "火车",
            "汽车",
            "洗浴",
            "足疗",
            "ktv",
            "电影",
            "快递",
            "按摩",
            "营业",
            "花店",
            "药店",
            "厕所",
            "ATM",
            "幼儿园",
            "菜市场",
            "小学",
            "书店",
            "车管所",
            "五金",
            "美容",
            "美发",
            "景点",
            "公园",
            "名胜古迹",
            "度假",
            "步行",
            "商场",
            "公交站",
    };
}
