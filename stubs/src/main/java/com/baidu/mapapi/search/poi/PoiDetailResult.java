package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

/** Stand-in for the Baidu search SDK's PoiDetailResult (stubs/); the stand-in has no detail search. */
public class PoiDetailResult extends SearchResult {
}
