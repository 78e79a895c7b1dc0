package com.baidu.mapapi.search.poi;

/** Stand-in for the Baidu search SDK's result listener (stubs/). */
public interface OnGetPoiSearchResultListener {
    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailResult result);

    void onGetPoiIndoorResult(PoiIndoorResult result);
}
