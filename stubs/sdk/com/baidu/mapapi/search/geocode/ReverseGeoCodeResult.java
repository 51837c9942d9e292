// Stand-in for the Baidu search SDK's point-to-address answer.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	private String address;
	private LatLng location;
	private AddressComponent addressDetail;

	ReverseGeoCodeResult(ERRORNO error, String address, LatLng location, AddressComponent addressDetail) {
		this.error = error;
		this.address = address;
		this.location = location;
		this.addressDetail = addressDetail;
	}

	public String getAddress() {
		return address;
	}

	/** The point asked about. */
	public LatLng getLocation() {
		return location;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	/**
	 * Holds city, district, street; the Baidu class also has province and street number.
	 */
	public static class AddressComponent {
		public String city;
		public String district;
		public String street;
	}
}
