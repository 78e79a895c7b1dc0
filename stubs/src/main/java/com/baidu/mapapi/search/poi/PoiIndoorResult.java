package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

/** Stand-in for the Baidu search SDK's PoiIndoorResult (stubs/); the stand-in has no indoor search. */
public class PoiIndoorResult extends SearchResult {
}
