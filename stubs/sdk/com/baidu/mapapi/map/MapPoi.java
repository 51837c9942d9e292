// Stand-in for the Baidu map SDK's base-map point of interest; the placeholder map shows none, so none is ever passed.
package com.baidu.mapapi.map;

public class MapPoi {
}
