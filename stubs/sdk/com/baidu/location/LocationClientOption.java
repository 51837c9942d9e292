// Stand-in for the Baidu location SDK's request options.
package com.baidu.location;

public class LocationClientOption {
	LocationMode mode = LocationMode.Hight_Accuracy;
	boolean openGps;
	String coorType = "bd09ll";
	boolean needAddress;
	String addrType;
	int scanSpan;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	/** Milliseconds between fixes while started; under 1000 means one fix per start or request. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving
	}
}
