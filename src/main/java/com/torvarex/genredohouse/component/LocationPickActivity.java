/*
 * Lets the user pick a point on a Baidu map and returns it to the calling activity. The map opens
 * at the user's stored coordinates, then recenters when LocationHelper reports a location through
 * locationBack. A keyword search fills the list from a city POI search, falling back once to a
 * nearby search around the map center, and tapping a row recenters the map. The OK button
 * reverse-geocodes the current map center and finishes with the address parts as result extras.
 */
package com.torvarex.genredohouse.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LocationHelper;
import com.torvarex.genredohouse.base.StringHelper;

import java.util.ArrayList;
import java.util.List;

// 经纬度选择联动
public class LocationPickActivity extends Activity implements View.OnClickListener, LocationHelper.LocationDelegate {

	private MapView mMapView = null;
	ImageView backBtn;
	BaiduMap mapCtl;
	Button locBtn;
	GeoCoder geoCoder;
	EditText searchText;
	Button searchBtn;

	// 用来搜索的
	PoiSearch poiSrv;
	/**
	 * Holds PoiInfo entries. The same list object is handed to SearchAdapter, so the search
	 * listener changes it in place and only needs notifyDataSetChanged to refresh the rows.
	 */
	List dataList;
	ListView searchList;
	SearchAdapter adapter;
	LocationHelper locHelper;
	/**
	 * True while a city search may still trigger its one nearby fallback. It becomes true again on
	 * each search button press and on any non-null result, and false once the fallback has been
	 * sent.
	 */
	boolean searchFirst = true;

	// 处理中提示框
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.component_location_picker);
		mMapView = (MapView) findViewById(R.id.loc_picker_map);
		mMapView.showZoomControls(false);
		mapCtl = mMapView.getMap();
		backBtn = (ImageView) findViewById(R.id.loc_picker_back);
		backBtn.setOnClickListener(this);
		locBtn = (Button) findViewById(R.id.loc_picker_ok);
		locBtn.setOnClickListener(this);
		locationMyPlace();

		searchText = (EditText) findViewById(R.id.loc_picker_search);
		searchBtn = (Button) findViewById(R.id.loc_picker_search_btn);
		searchBtn.setOnClickListener(this);
		searchList = (ListView) findViewById(R.id.loc_picker_list);

		dataList = new ArrayList();
		adapter = new SearchAdapter(this, dataList);
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				if (index < dataList.size()) {
					PoiInfo info = (PoiInfo) dataList.get(index);
					// Zoom 13 is the same level used by every other recentering path in this
					// activity.
					MapStatus mMapStatus = new MapStatus.Builder()
							.target(info.location).zoom(13).build();

					MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
							.newMapStatus(mMapStatus);
					mapCtl.setMapStatus(mMapStatusUpdate);
				}
			}
		});

		// 查找地点
		poiSrv = PoiSearch.newInstance();
		OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
			@Override
			public void onGetPoiResult(PoiResult pr) {
				// Both the city search and the nearby fallback report here. Example: a city search
				// with no hits gives a null list while searchFirst is true, so a nearby search is
				// sent and searchFirst becomes false. If that also returns null, the list stays
				// empty and no further search starts.
				List<PoiInfo> list = pr.getAllPoi();
				// The list is cleared before any fallback is sent, so it shows empty until the
				// nearby results arrive.
				dataList.clear();
				if (list != null) {
					dataList.addAll(list);
					searchFirst = true;
				} else {
					if (searchFirst) {
						// 没找到，就再查找一下附近
						PoiNearbySearchOption nearbySearchOption = new PoiNearbySearchOption();
						nearbySearchOption.location(mapCtl.getMapStatus().target);
						nearbySearchOption.keyword(searchText.getText().toString());
						// The radius is in meters, so 5600000 covers 5,600 km around the current
						// map center; the first page of up to 35 results is requested.
						nearbySearchOption.radius(5600000);// 检索半径，单位是米
						nearbySearchOption.pageNum(0);
						nearbySearchOption.pageCapacity(35);
						poiSrv.searchNearby(nearbySearchOption);
						searchFirst = false;
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onGetPoiDetailResult(PoiDetailResult detailResult) {
			}
		};
		poiSrv.setOnGetPoiSearchResultListener(poiListener);
	}

	/**
	 * Centers the map at zoom 13 from the coordinate strings in the user's saved location data. It
	 * then asks a new LocationHelper, created with this activity as its delegate, for a location;
	 * locationBack handles the answer.
	 */
	private void locationMyPlace() {
		// 定位到我的位置
		String lng = LocalHelper.share().user.getLocationData().locate_longitude;
		String lat = LocalHelper.share().user.getLocationData().locate_latitude;

		// If either string is empty, or parsing below throws, the map keeps its current center.
		// The exception is swallowed and the location request is still made.
		if (StringHelper.isNotEmpty(lng) && StringHelper.isNotEmpty(lat)) {
			try {
				// LatLng takes latitude first, the reverse of the order in which the strings were
				// read.
				LatLng myLoc = new LatLng(Double.parseDouble(lat),
						Double.parseDouble(lng));
				MapStatus mMapStatus = new MapStatus.Builder().target(myLoc)
						.zoom(13).build();

				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
				mapCtl.setMapStatus(mMapStatusUpdate);
			} catch (Exception e) {
			}
		}
		locHelper = new LocationHelper(this);
		locHelper.requestLocation(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView is kept in step with the activity lifecycle through these forwarded calls.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Releases the POI search created in onCreate; the geocoder is released in its own
		// callback instead.
		poiSrv.destroy();
	}

	@Override
	public void onClick(View v) {
		int tag = v.getId();
		if (tag == R.id.loc_picker_back) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else if (tag == R.id.loc_picker_ok) {
			// 地理编码
			OnGetGeoCoderResultListener geoListener = new OnGetGeoCoderResultListener() {
				@Override
				public void onGetGeoCodeResult(GeoCodeResult result) {
					if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					}
				}
				// Runs once per OK press. On success it returns result code 1 with the extras
				// addr, lng, lat (as doubles), city, area (the district) and street, then closes
				// with the same slide animation as the back button.
				@Override
				public void onGetReverseGeoCodeResult(
						ReverseGeoCodeResult result) {
					endWait();
					if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
						Intent itt = new Intent();
						itt.putExtra("addr", result.getAddress());
						itt.putExtra("lng", result.getLocation().longitude);
						itt.putExtra("lat", result.getLocation().latitude);
						itt.putExtra("city", result.getAddressDetail().city);
						itt.putExtra("area", result.getAddressDetail().district);
						itt.putExtra("street", result.getAddressDetail().street);
						setResult(1, itt);
						finish();
						overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					} else {
						Toast.makeText(LocationPickActivity.this,
								"网络不给力，请重试", Toast.LENGTH_SHORT).show();
					}
					// The geocoder is destroyed after every reply, success or failure, so the next
					// OK press creates a fresh one.
					if (geoCoder != null) {
						geoCoder.destroy();
						geoCoder = null;
					}
				}
			};
			if (geoCoder == null) {
				geoCoder = GeoCoder.newInstance();
			}
			geoCoder.setOnGetGeoCodeResultListener(geoListener);
			// The picked point is the current map center, not the last tapped row.
			geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
					.location(mapCtl.getMapStatus().target));
			// The progress dialog stays up until the reverse-geocode callback calls endWait.
			beginWait("处理中，请稍后...");
		} else if (tag == R.id.loc_picker_search_btn) {
			String ctt = searchText.getText().toString();
			// Blank input starts no search.
			if (!StringHelper.isEmpty(ctt)) {
				PoiCitySearchOption citySearchOption = new PoiCitySearchOption();
				citySearchOption.city("");
				citySearchOption.keyword(ctt);
				citySearchOption.pageCapacity(35);
				citySearchOption.pageNum(0);
				// Resetting searchFirst lets this new search use its own nearby fallback, even if
				// an earlier search used it up.
				searchFirst = true;
				poiSrv.searchInCity(citySearchOption);
			}
		}
	}

	// 调用百度地图定位操作成功回调函数,设置地图中心点
	@Override
	public void locationBack(DataRow locationData) {
		// Does nothing until mapCtl exists. Reads the coordinates as doubles from the DataRow keys
		// shown, animates to them at zoom 13, and limits zoom to levels 3 through 20; any
		// exception from these map calls is swallowed.
		if (mapCtl != null) {
			double lat = locationData
					.getDouble("user_info_locate_latitude");
			double lng = locationData
					.getDouble("user_info_locate_longitude");
			LatLng myLoc = new LatLng(lat, lng);
			BaiduMapOptions bo = new BaiduMapOptions();
			MapStatus mMapStatus = new MapStatus.Builder().target(myLoc).zoom(13).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			try {
				mapCtl.animateMapStatus(mMapStatusUpdate);
				mapCtl.setMaxAndMinZoomLevel(20, 3);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each call shows a new dialog and replaces pd, so endWait dismisses only the most recent one.
	 */
	public void beginWait(String msg){
		pd = ProgressDialog.show(this, "提示", msg);
	}

	public void endWait(){
		// Does nothing when no dialog has been shown yet.
		if (pd != null){
			pd.dismiss();
		}
	}

	/**
	 * Keeps the row's text view in the row's tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView txt;
	}

	/**
	 * Shows the activity's own dataList as one row per PoiInfo, using the position as the item id.
	 */
	public class SearchAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List dataList;
		public SearchAdapter(Context context, List datas) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.dataList = datas;
		}

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.component_single_choose_item, null);
				holder = new ViewHolder();
				holder.txt = (TextView) convertView.findViewById(R.id.comp_single_choose_item_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PoiInfo info = (PoiInfo) dataList.get(position);
			// Example: city "Shanghai", address "1 Road" and name "Park" give "[Shanghai]1 Road"
			// with "Park" on a second line.
			String thisStr = "[" + info.city + "]" + info.address + "\n" + info.name;
			holder.txt.setText(thisStr);
			return convertView;
		}
	}
}
