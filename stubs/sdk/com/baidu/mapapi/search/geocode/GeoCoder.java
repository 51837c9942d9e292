// Stand-in for the Baidu geocoder (a server): answers a point with the nearest place of stubs/places.json.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.core.StubPlaces;

/** A point farther than MAX_DISTANCE metres from every place has no address. Answers come on the main thread. */
public class GeoCoder {
	static final double MAX_DISTANCE = 50000;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option.location == null) {
			return false;
		}
		StubPlaces.Place nearest = null;
		double best = MAX_DISTANCE;
		for (StubPlaces.Place place : StubPlaces.load()) {
			double d = StubPlaces.distance(option.location, place.location);
			if (d <= best) {
				best = d;
				nearest = place;
			}
		}
		final ReverseGeoCodeResult result;
		if (nearest == null) {
			result = new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, option.location, null);
		} else {
			ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
			detail.city = nearest.city;
			detail.district = nearest.district;
			detail.street = nearest.street;
			result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, nearest.address, option.location, detail);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
