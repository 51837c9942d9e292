/*
 * Wraps a location client and reports each usable fix to a LocationDelegate as a DataRow of
 * user_info_locate_ keys. requestLocation starts and configures the client; the listener stops it
 * once a fix with an address arrives, or after a run of fixes without one, and only then calls the
 * delegate.
 */
package com.torvarex.genredohouse.base;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper { 
	private static final String TAG = "LocationHelper";
	
	public LocationClient mLocation = null;
	public BDLocationListener locationListener;
	public LocationDelegate delegate;
	
	public LocationHelper(LocationDelegate _delegate){
		this.delegate = _delegate;
		this.mLocation = new LocationClient(DeviceHelper.appContext);
		locationListener = new LocationListener();
		this.mLocation.registerLocationListener(locationListener);
	}
	
	public int requestLocation(){
		return requestLocation(2);
	}
	// accuracy: 2 高精度, 1 低功耗
	public int requestLocation(int accuracy){
		if(!this.mLocation.isStarted()){
			this.mLocation.start();
		}
		LocationClientOption option = new LocationClientOption();
		if (accuracy == 2) {
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setOpenGps(true);
		} else if (accuracy == 1) {
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		}
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setAddrType("all");
		int span = 1000;
		// Interval in milliseconds, so fixes keep arriving until the listener stops the client.
		option.setScanSpan(span);
		this.mLocation.setLocOption(option);

		int errno = this.mLocation.requestLocation();
		
		return errno;
	}		
	
	public void  stopRequest(){
		if(this.mLocation.isStarted()){
			this.mLocation.stop();
		}
	}
	
	public class LocationListener implements BDLocationListener{
		/**
		 * Counts fixes without an address; reset to 0 whenever the listener stops the client.
		 */
		int retry_num = 0;
		@Override
		public void onReceiveLocation(BDLocation location) {
			 DataRow data = new DataRow();
			 data.set("user_info_locate_time", location.getTime());
			 data.set("user_info_locate_error_code", location.getLocType());
			 data.set("user_info_locate_longitude", location.getLongitude());
			 data.set("user_info_locate_latitude", location.getLatitude());
			 data.set("user_info_locate_radius", location.getRadius());
			 String locDet = location.getAddrStr();
			 if(StringHelper.isNotEmpty(locDet)){
			 	String rep = location.getProvince()+location.getCity()+location.getDistrict();
			 	// Removes the joined province, city and district text, leaving only the finer part
			 	// of the address.
			 	locDet = locDet.replace(rep, "");
			 }
			 data.set("user_info_locate_addr", locDet );
		     data.set("user_info_locate_province", location.getProvince());
		     data.set("user_info_locate_city", location.getCity());
		     data.set("user_info_locate_district", location.getDistrict());
		     Log.i(LocationHelper.TAG, "定位信息返回:"+data.toString());
		     // 拿到地址后停止定位，否则最多重试10次
		     if(LocationHelper.this.mLocation.isStarted() && StringHelper.isNotEmpty(location.getAddrStr())){
				 LocationHelper.this.mLocation.stop();
				 retry_num = 0;
			}else{
			    if(retry_num <= 10 ){
			    	retry_num++;
			    	return ;
			    }else{
				retry_num = 0;
			    	LocationHelper.this.mLocation.stop();
				}
			} 
		     if(LocationHelper.this.delegate != null ){
		    	  LocationHelper.this.delegate.locationBack(data);
		     }
		}
	}
	
	public static interface LocationDelegate{
		public void locationBack(DataRow locData);
	}
}
