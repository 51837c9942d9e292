// Stand-in helper for the Baidu search server: the place list in stubs/places.json that PoiSearch and GeoCoder search.
package com.baidu.mapapi.search.core;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads stubs/places.json under the working directory, or the file named by the system property
 * stub.places.file: its "places" array of {name, address, city, district, street, lat, lng}, beside its "_comment".
 * Read again on each search.
 */
public final class StubPlaces {
	public static class Place {
		public String name;
		public String address;
		public String city;
		public String district;
		public String street;
		public LatLng location;

		public PoiInfo toPoiInfo() {
			PoiInfo info = new PoiInfo();
			info.name = name;
			info.address = address;
			info.city = city;
			info.location = location;
			return info;
		}
	}

	public static List<Place> load() {
		List<Place> places = new ArrayList<Place>();
		String path = System.getProperty("stub.places.file", "stubs/places.json");
		try {
			JSONArray rows = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
					.getJSONArray("places");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				Place place = new Place();
				place.name = row.getString("name");
				place.address = row.getString("address");
				place.city = row.getString("city");
				place.district = row.getString("district");
				place.street = row.getString("street");
				place.location = new LatLng(row.getDouble("lat"), row.getDouble("lng"));
				places.add(place);
			}
		} catch (Exception e) {
			Log.e("StubPlaces", "cannot read " + path + ": " + e);
		}
		return places;
	}

	/** Great-circle distance in metres. */
	public static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private StubPlaces() {
	}
}
