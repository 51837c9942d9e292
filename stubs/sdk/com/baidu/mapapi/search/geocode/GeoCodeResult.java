// Stand-in for the Baidu search SDK's address-to-point answer; the app asks for none, so none is sent.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
