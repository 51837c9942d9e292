// Stand-in for the Baidu map SDK's map options; the app creates it and sets nothing.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
}
