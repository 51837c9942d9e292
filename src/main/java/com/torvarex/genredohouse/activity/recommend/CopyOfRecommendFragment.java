/*
 * Shows a scrolling list of recommended houses, filled from pages that
 * HouseInfoService.getHouseRecommendList returns, first with the relate flag set and then with it
 * cleared. On first display and on pull-to-refresh it calls requestForGetRecommendList. When
 * serviceDataBack reports success, reloadLocalData rebuilds the list from page 1, and a
 * RefreshEvent of the recommend-list type does the same. Scrolling to the last row fetches further
 * pages. isLoading blocks a second request, and paging, until serviceDataBack clears it.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.HouseItemAdapter;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocationHelper.LocationDelegate;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class CopyOfRecommendFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, OnScrollListener, LocationDelegate,ServiceDelegate{
	private static final String TAG = "torvarex:CopyOfRecommendFragment";
	/**
	 * Kept by this instance, so its inflated view is reused when onCreateView runs again. A view can
	 * have only one parent, so onCreateView detaches it from its previous parent before returning it.
	 */
	private View view;
	private ListView listView;
    private HouseItemAdapter adapter;
	private SwipeRefreshLayout swipeLayout;
	private MainContentActivity parantActivity;
	/**
	 * The adapter holds this same list object, which is only cleared and appended in place, so
	 * every change must be followed by adapter.notifyDataSetChanged.
	 */
	private List<DataRow> dataList=new ArrayList<DataRow>();
	/**
	 * curPage and totalPage track position in whichever source isLoadingRelate currently selects;
	 * switching source resets curPage to 1.
	 */
	private int curPage=1;
	private int totalPage=0;
	private boolean isFirstLoad=true;
	private Boolean isLoading=false;
	private boolean isLoadingRelate=true;
	private HouseInfoService mService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a MainContentActivity, or this cast throws; its endWait is
		// called when results arrive.
		parantActivity = (MainContentActivity) getActivity();
		// Paired with unRegist in onDestroy; while registered, onEvent receives posted events.
		EventCenter.share().regist(this);
		
		mService=new HouseInfoService(1, this);
		// The adapter is created before reloadLocalData because that method ends with
		// adapter.notifyDataSetChanged.
		adapter = new HouseItemAdapter(getActivity(),dataList);
		reloadLocalData();
	}
	
	@Override
	public void onDestroy() {
		EventCenter.share().unRegist(this);
		super.onDestroy();
	}
	
	/**
	 * Restarts at page 1 of the relate source and tops up from the other source when there are
	 * fewer than 15 rows; for example, 9 relate rows make 9 < 15, so page 1 of the non-relate
	 * source is appended, totalPage now refers to it, and later paging continues there.
	 */
	private void reloadLocalData(){
		isLoadingRelate=true;
		curPage=1;
		dataList.clear();
		
		DBPage localPage =mService.getHouseRecommendList(curPage,isLoadingRelate);
	    
		if(localPage!=null&&localPage.getDataList().size()>0){
			dataList.addAll(localPage.getDataList());
			totalPage=localPage.getTotalPage();
		}
		
		if(dataList.size()<15){
			isLoadingRelate=false;
			localPage =mService.getHouseRecommendList(curPage,isLoadingRelate);
		    if(localPage!=null){
		    	dataList.addAll(localPage.getDataList());
		    	totalPage=localPage.getTotalPage();
		    }
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Listeners, the adapter and the first load are set up only on first inflation; a reused
		// view keeps them.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			try {
				view = inflater.inflate(R.layout.fragment_recommend,container, false);
				listView = (ListView) view.findViewById(R.id.listview);
				listView.setDivider(null);
				swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
				swipeLayout.setColorSchemeColors(Color.RED, Color.BLUE,Color.YELLOW, Color.LTGRAY);
				swipeLayout.setOnRefreshListener(this);
		    	listView.setAdapter(adapter);
		    	
				if(isFirstLoad){
					initListener();
					// The spinner stays on until serviceDataBack calls setRefreshing(false).
					swipeLayout.setRefreshing(true);
					reloadData();
					isFirstLoad=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}
	
	private void initListener(){
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// The tapped row is passed whole as the "data" extra; the size check skips
				// positions past the list.
				if(dataList.size()>index){
					DataRow thisData=dataList.get(index);
					Intent itt = new Intent(parantActivity,HouseDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", thisData);
					itt.putExtras(bundle);
					startActivity(itt);
					parantActivity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				}
			}
		});
		listView.setOnScrollListener(this);
	}
	
	@Override
	public void onRefresh() {
		reloadData();
	}
	
	public void reloadData(){
		if(!isLoading){
			isLoading=true;
			loadData();
		}
	}
	
	/**
	 * Does nothing while a request is pending; otherwise it appends the next page. Once the relate
	 * source runs out, it switches to page 1 of the other source. For example, relate with curPage
	 * 3 and totalPage 3 switches and loads non-relate page 1; the non-relate source simply stops
	 * at its last page.
	 */
	private void loadMoreData() {
		if(!isLoading){
			
			if(isLoadingRelate){
				if(totalPage>curPage){
					curPage+=1;
					DBPage localPage =mService.getHouseRecommendList(curPage,isLoadingRelate);
					totalPage=localPage.getTotalPage();
					dataList.addAll(localPage.getDataList());
					adapter.notifyDataSetChanged();
				}else{
					isLoadingRelate=false;
					curPage=1;
					DBPage localPage =mService.getHouseRecommendList(curPage,isLoadingRelate);
					totalPage=localPage.getTotalPage();
					dataList.addAll(localPage.getDataList());
					adapter.notifyDataSetChanged();
				}
			}else{
				if(totalPage>curPage){
					curPage+=1;
					DBPage localPage =mService.getHouseRecommendList(curPage,isLoadingRelate);
					totalPage=localPage.getTotalPage();
					dataList.addAll(localPage.getDataList());
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public void loadData() {
		mService.requestForGetRecommendList();
	}
	
	/**
	 * getClass equality matches only RefreshEvent itself, not subclasses.
	 */
	public void onEvent(BaseEvent event) {
		if (event.getClass() == RefreshEvent.class) {
			RefreshEvent dre=(RefreshEvent)event;
			if(dre.getType()==RefreshEvent.REFRESH_RECOMMEND_LIST&&dre.getIsNeedRefresh()){
				reloadLocalData();
			}
		}
	}

	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg,
			int serviceId, int funcType) {
		if(funcType==HouseInfoService.tGET_RECOMMEND_LIST){
			if (isSuc) {
				reloadLocalData();
			} else {
				Log.e(TAG, "更新推荐列表失败 "+msg);
			}
			// Runs after success and failure alike, so the wait dialog, spinner and isLoading are
			// always reset and the next refresh can start.
			parantActivity.endWait();
			swipeLayout.setRefreshing(false);
			isLoading=false;
		}
	}
	
	@Override
	public void locationBack(DataRow locationData) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Fires only when scrolling stops with the final row visible.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				loadMoreData();
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			
			break;
		}
	}

}
