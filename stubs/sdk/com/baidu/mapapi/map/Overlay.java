// Stand-in for the Baidu map SDK's overlay: something added to a map that can be taken off it.
package com.baidu.mapapi.map;

public class Overlay {
	BaiduMap map;

	public void remove() {
		if (map != null) {
			map.overlays.remove(this);
			map = null;
		}
	}
}
