/*
 * Shows a Baidu map centered on the user, with one marker per house inside the visible area, and
 * opens a house's detail screen from its marker popup. viewDidLoad calls locationMyPlace, which
 * jumps to the cached coordinates and asks LocationHelper for a fresh fix. The fix arrives in
 * locationBack, which clears the map, re-centers, adds the user's own marker, registers the map
 * listeners and loads house markers. After that, every finished pan or zoom reloads the markers
 * for the new bounds, and tapping a house marker opens an info window that links to
 * HouseDetailActivity. The MapView is driven by the activity lifecycle through onResume, onPause
 * and viewDidFinish.
 */
package com.torvarex.genredohouse.activity.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.BaseActivity;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LocationHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.service.HouseInfoService;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends BaseActivity implements View.OnClickListener, LocationHelper.LocationDelegate {

	
	private MapView mMapView = null;
	/**
	 * Map controller, obtained from mMapView in viewDidLoad; every overlay, camera and listener
	 * call goes through it.
	 */
	BaiduMap mapCtl;
	/**
	 * Last known user position, set from the cached location or from each location callback; the
	 * refresh button only animates to it when it is non-null.
	 */
	LatLng myLoc;
	ImageView backBtn;
	ImageView locBtn;
	/**
	 * House markers currently shown; updateHouseOverlay removes and clears them before adding new
	 * ones, and the marker click listener uses membership here to tell house markers from the
	 * user's own marker.
	 */
	List<Overlay> layerList = new ArrayList<Overlay>();
	
	/**
	 * Ids of the house and owner shown in the latest popup, written by popInfo and read when the
	 * popup is tapped; an empty string means no popup has been opened yet.
	 */
	String chooseHouseId = "";
	String chooseUserId = "";

	@Override
	protected void viewDidLoad(Bundle bundle) {
		
		//获取地图控件引用
        
		setContentView(R.layout.discovery_map);
		mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
        mapCtl = mMapView.getMap();
        
        backBtn =(ImageView)findViewById(R.id.discovery_map_back);
        backBtn.setOnClickListener(this);
        locBtn  =(ImageView)findViewById(R.id.discovery_map_refresh);
        locBtn.setOnClickListener(this);
        
        
        // Must run after mapCtl is assigned, because locationMyPlace moves the map through it.
        locationMyPlace();
	}
	
	@Override
	public void onClick(View v) {
		int tag = v.getId();
		if(tag ==  R.id.discovery_map_back){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}else if(tag == R.id.discovery_map_refresh){
			// Refresh animates straight back to the last known position at zoom 13, then asks for
			// a new fix, which re-centers again in locationBack.
			if(myLoc!=null){
				MapStatus mMapStatus = new MapStatus.Builder().target(myLoc).zoom(13).build();
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
				mapCtl.animateMapStatus(mMapStatusUpdate);
			}
			locationMyPlace();
		}
	}
	
	private void locationMyPlace(){
		
		String lng = LocalHelper.share().user.getLocationData().locate_longitude;
		String lat = LocalHelper.share().user.getLocationData().locate_latitude;
		
		// The cached location is used only when both strings are non-empty; LatLng takes latitude
		// first, and setMapStatus jumps without animation.
		if(StringHelper.isNotEmpty(lng) && StringHelper.isNotEmpty(lat)){
			try{
				myLoc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
				MapStatus mMapStatus = new MapStatus.Builder().target(myLoc).zoom(13).build();
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
				mapCtl.setMapStatus(mMapStatusUpdate);
			}catch(Exception ex){
				
			}
		}
		
		// This activity is the delegate, so the fix is delivered to locationBack; the request is
		// made even when the cached coordinates were missing or unparsable.
		LocationHelper locHelper = new LocationHelper(MapActivity.this);
		locHelper.requestLocation();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//在activity执行onResume时执行mMapView. onResume (), 实现地图生命周期管理
        mMapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//在activity执行onPause时执行mMap.onPause (), 实现地图生命周期管理
        mMapView.onPause();
	}

	@Override
	protected void viewDidFinish() {
		// Releases the map view when the activity's view is finished, pairing with the onResume
		// and onPause forwarding above.
		mMapView.onDestroy();
	}

	@Override
	protected void handleEvent(BaseEvent event) {
		
	}
	
	//LocationDelegate
	@Override
	public void locationBack(DataRow locationData) {
		try{
			// clear() removes every overlay, including the previous own-location marker; the
			// references left in layerList are dropped by the updateHouseOverlay call at the end
			// of this method.
			mapCtl.clear();
			
			double lat=locationData.getDouble("user_info_locate_latitude");
			double lng=locationData.getDouble("user_info_locate_longitude");
			
			myLoc = new LatLng(lat,lng);
			
			BaiduMapOptions mMapOptions = new BaiduMapOptions();
			
			MapStatus mMapStatus = new MapStatus.Builder().target(myLoc).zoom(13).build();
			
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			
			mapCtl.animateMapStatus(mMapStatusUpdate);
			
			
			// Zoom is limited to levels 11 through 20; the initial zoom of 13 lies inside that
			// range.
			mapCtl.setMaxAndMinZoomLevel(20, 11);
			
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_me);
			//构建MarkerOption，用于在地图上添加Marker
			OverlayOptions option = new MarkerOptions().position(myLoc).icon(bitmap);
			//在地图上添加Marker，并显示

			mapCtl.addOverlay(option);
			
			mapCtl.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener(){
				@Override
				public void onMapStatusChangeFinish(MapStatus stt) {
					// Reloads house markers only when a pan or zoom has finished, using the
					// visible bounds at that moment.
					updateHouseOverlay(stt);
				}

				@Override
				public void onMapStatusChange(MapStatus arg0) {
				}

				@Override
				public void onMapStatusChangeStart(MapStatus arg0) {
				}  
			});
			
			mapCtl.setOnMapClickListener(new BaiduMap.OnMapClickListener(){
				@Override
				public boolean onMapPoiClick(MapPoi arg0) {
					return false;
				}

				@Override
				public void onMapClick(LatLng pos) {
					// Tapping empty map closes any open popup.
					mapCtl.hideInfoWindow();
				}
				
			});
			
			mapCtl.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){

				@Override
				public boolean onMarkerClick(Marker mark) {
					// Only house markers carry the extra bundle built in updateHouseOverlay; its
					// lat and lng values anchor the popup. Returning false does not consume the
					// click.
					if(layerList.contains(mark)){
						Bundle bundle = mark.getExtraInfo();
						String user_id = bundle.getString("user_id");
						String house_id = bundle.getString("house_id");
						popInfo(new LatLng(bundle.getDouble("lat"),bundle.getDouble("lng")), bundle);
					}
					return false;
				}
			});
			// Loads markers for the map status current at this call, without waiting for the
			// animation's finish callback.
			updateHouseOverlay(mapCtl.getMapStatus());
			
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * Passes the visible bounds as strings in the order northeast latitude, northeast longitude,
	 * southwest latitude, southwest longitude; the service has a null delegate and returns its
	 * list directly. Houses missing either coordinate get no marker.
	 */
	public void updateHouseOverlay(MapStatus stt){
		LatLngBounds bounds = stt.bound;
		LatLng northEast = bounds.northeast;
		LatLng southWest = bounds.southwest;
		
		HouseInfoService srv = new HouseInfoService(1, null);
		
		List<DataRow> list = srv.getHouseByLatlng(""+northEast.latitude, ""+northEast.longitude, ""+southWest.latitude, ""+southWest.longitude);
		
		//清除overlayer
		if(!layerList.isEmpty()){
			for(int i = 0; i < layerList.size(); i++){
				layerList.get(i).remove();
			}
			layerList.clear();
		}
		
		for(int i = 0; i < list.size(); i++){
			DataRow house = list.get(i);
			
			String lat = house.getString("latitude");
			String lng = house.getString("longitude");
			
			if(!StringHelper.isEmpty(lat) && !StringHelper.isEmpty(lng)){
				
				LatLng pos = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
				
				// The bundle carries the fields popInfo reads; the row's "wish" value is stored
				// under "user_wish".
				Bundle bundle = new Bundle();
				bundle.putString("user_id", house.getString("user_id"));
				bundle.putString("user_name", house.getString("user_name"));
				bundle.putString("user_sex", house.getString("user_sex"));
				bundle.putString("house_id", house.getString("house_id"));
				bundle.putString("house_img", house.getString("house_img"));
				bundle.putString("user_wish", house.getString("wish"));
				
				bundle.putDouble("lat", pos.latitude);
				bundle.putDouble("lng", pos.longitude);
				
				BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_house);
				// The marker title is the owner's name followed by a fixed suffix; the bundle
				// travels with the marker as extra info.
				OverlayOptions option = new MarkerOptions().position(pos).icon(bitmap).title(house.getString("user_name")+"的家").extraInfo(bundle);
				//在地图上添加Marker，并显示
				Overlay marker  = mapCtl.addOverlay(option);
				layerList.add(marker);
			}
		}
	}
	
	/**
	 * Fills the popup from a marker's bundle: an empty wish is replaced by a fixed placeholder,
	 * and the boy icon is used when user_sex contains 男, the girl icon otherwise.
	 */
	public void popInfo(LatLng coordinate, Bundle bundle){
		String user_id = bundle.getString("user_id");
		String user_name = bundle.getString("user_name");
		String user_sex = bundle.getString("user_sex");
		String user_wish = bundle.getString("user_wish");
		
		if(StringHelper.isEmpty(user_wish)){
			user_wish = "还没想好";
		}
		
		String house_id = bundle.getString("house_id");
		String house_img = bundle.getString("house_img");
		
		// Stored in fields because the popup's click listener reads them at click time; opening
		// another popup overwrites them.
		chooseHouseId = house_id;
		chooseUserId = user_id;
		
		View popup = View.inflate(this, R.layout.map_popup_overlayer, null);
		
		TextView title 		= (TextView)popup.findViewById(R.id.marker_title);
		ImageView img 		= (ImageView)popup.findViewById(R.id.marker_img);
		ImageView sexImg 	= (ImageView)popup.findViewById(R.id.marker_sex);
		TextView detailText = (TextView)popup.findViewById(R.id.marker_content);
		
		title.setText(user_name);
		
		if(user_sex.indexOf("男")>-1){
			sexImg.setImageResource(R.drawable.body_boy);
		}else{
			sexImg.setImageResource(R.drawable.body_girl);
		}
		
		detailText.setText("想去:" + user_wish);
		
		ImageHttpHelper.getInstance().setNetImg(house_img,img);
		
		popup.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Navigation happens only when both ids are non-empty.
				if(StringHelper.isNotEmpty(chooseHouseId) && StringHelper.isNotEmpty(chooseUserId)){
					jumpToHouseDetail(chooseHouseId, chooseUserId);
				}
			}
		});
		
		InfoWindow mInfoWindow =new InfoWindow(popup,coordinate,0);
		mapCtl.showInfoWindow(mInfoWindow);
	}
	
	/**
	 * Sends only the two ids, wrapped in a DataRow under the "data" extra, the same key that
	 * Topic1Activity uses when opening HouseDetailActivity.
	 */
	public void jumpToHouseDetail(String house_id, String user_id){
		DataRow thisData = new DataRow();
		thisData.set("house_id", house_id);
		thisData.set("user_id", user_id);
		
		Intent itt = new Intent(MapActivity.this, HouseDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", thisData);
		itt.putExtras(bundle);
		startActivity(itt);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse slide so that leaving mirrors the entry animation.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
