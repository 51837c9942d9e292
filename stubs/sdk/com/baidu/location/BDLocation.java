// Stand-in for the Baidu location SDK's fix: position, accuracy and address.
package com.baidu.location;

/**
 * Fields are package-private and have no setters in this stub, unlike the Baidu SDK's BDLocation,
 * which has public setters; here LocationClient fills them in.
 */
public class BDLocation {
	String time;
	int locType;
	double latitude;
	double longitude;
	float radius;
	String addrStr;
	String province;
	String city;
	String district;

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
