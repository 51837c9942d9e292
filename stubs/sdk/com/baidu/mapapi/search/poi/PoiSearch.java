// Stand-in for the Baidu place search (a server): searches the place list in stubs/places.json.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.StubPlaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A place matches a keyword found in its name or address; an empty city or keyword matches all. Answers come on the main thread. */
public class PoiSearch {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the place file on the calling thread each time; the Baidu SDK sends the request to its
	 * server instead.
	 */
	public boolean searchInCity(PoiCitySearchOption option) {
		List<StubPlaces.Place> found = new ArrayList<StubPlaces.Place>();
		for (StubPlaces.Place place : StubPlaces.load()) {
			if (sameCity(place.city, option.city) && matches(place, option.keyword)) {
				found.add(place);
			}
		}
		answer(page(found, option.pageNum, option.pageCapacity));
		return true;
	}

	/** Places within the radius, nearest first. */
	public boolean searchNearby(final PoiNearbySearchOption option) {
		if (option.location == null) {
			return false;
		}
		List<StubPlaces.Place> found = new ArrayList<StubPlaces.Place>();
		for (StubPlaces.Place place : StubPlaces.load()) {
			if (StubPlaces.distance(option.location, place.location) <= option.radius && matches(place, option.keyword)) {
				found.add(place);
			}
		}
		Collections.sort(found, new Comparator<StubPlaces.Place>() {
			@Override
			public int compare(StubPlaces.Place a, StubPlaces.Place b) {
				return Double.compare(StubPlaces.distance(option.location, a.location), StubPlaces.distance(option.location, b.location));
			}
		});
		answer(page(found, option.pageNum, option.pageCapacity));
		return true;
	}

	public void destroy() {
		listener = null;
	}

	private static boolean sameCity(String placeCity, String city) {
		return city == null || city.trim().isEmpty() || placeCity.contains(city.trim()) || city.contains(placeCity);
	}

	private static boolean matches(StubPlaces.Place place, String keyword) {
		if (keyword == null || keyword.trim().isEmpty()) {
			return true;
		}
		String k = keyword.trim().toLowerCase();
		return place.name.toLowerCase().contains(k) || place.address.toLowerCase().contains(k);
	}

	private static List<PoiInfo> page(List<StubPlaces.Place> found, int pageNum, int pageCapacity) {
		List<PoiInfo> page = new ArrayList<PoiInfo>();
		int from = Math.max(0, pageNum) * Math.max(1, pageCapacity);
		for (int i = from; i < found.size() && i < from + Math.max(1, pageCapacity); i++) {
			page.add(found.get(i).toPoiInfo());
		}
		return page;
	}

	private void answer(List<PoiInfo> pois) {
		final PoiResult result = new PoiResult(pois);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}
}
