// Stand-in for the Baidu map SDK's marker: a point with an icon, a title and the caller's extra info.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	final LatLng position;
	final BitmapDescriptor icon;
	final String title;
	private final Bundle extraInfo;

	Marker(LatLng position, BitmapDescriptor icon, String title, Bundle extraInfo) {
		this.position = position;
		this.icon = icon;
		this.title = title;
		this.extraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
