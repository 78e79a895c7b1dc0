package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/** Stand-in for the Baidu search SDK's PoiResult (stubs/): one page of places and the total found. */
public class PoiResult extends SearchResult {
    private final List<PoiInfo> pois;
    private final int total;

    PoiResult(List<PoiInfo> pois, int total) {
        this.pois = pois;
        this.total = total;
        error = total == 0 ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    public List<PoiInfo> getAllPoi() {
        return pois;
    }

    public int getTotalPoiNum() {
        return total;
    }
}
