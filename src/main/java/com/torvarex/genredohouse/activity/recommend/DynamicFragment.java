/*
 * Shows a pull-to-refresh list of rows read page by page from a local store. onCreate seeds the
 * list with page 1 from the database. A refresh asks CustService for new data over the network,
 * and serviceDataBack rereads page 1 from the database once that call reports back. Scrolling to
 * the last row while idle appends the next stored page until curPage reaches totalPage. dataList
 * is shared with DynamicItemAdapter, so each change to it is followed by notifyDataSetChanged.
 * isLoading stops a second request, and any paging, while one is pending.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,AbsListView.OnScrollListener,ServiceDelegate{
	private final static String TAG = "torvarex:DynamicFragment";
	private SwipeRefreshLayout swipeLayout;
	/**
	 * The adapter holds this same list object, so it must be changed in place and never replaced.
	 */
	private List<DataRow> dataList=new ArrayList<DataRow>();
	private DynamicItemAdapter adapter;
	/**
	 * 1-based index of the last database page appended to dataList; each successful refresh resets
	 * it to 1.
	 */
	private int curPage=1;//初始为第一页 
	/**
	 * loadMoreData compares this with curPage, and paging stops once curPage reaches it.
	 */
	private int totalPage=0;//总页数
	private CustService service;
	private boolean isFirstLoad=true;
	static DynamicFragment _instance=null;

	private ListView listView;
	private View view;
	private MainContentActivity parant;
	/**
	 * Set in reloadData and cleared only in serviceDataBack for tDYNAMIC_GET; until that callback
	 * runs, refresh and paging stay blocked.
	 */
	private Boolean isLoading=false;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parant=(MainContentActivity) getActivity();
		// This fragment is passed as the delegate, so results of requests on this service arrive
		// in serviceDataBack.
		service=new CustService(1,this);

		adapter=new DynamicItemAdapter(getActivity(),dataList);
		DBPage page=service.getDynamicListFromDb(curPage);
		// An empty first page leaves totalPage at 0, so no paging happens until a refresh sets it.
		if( page.getDataList().size()>0 ){
			dataList.addAll(page.getDataList());
			totalPage=page.getTotalPage();
		}


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This instance reuses its inflated view when its view is created again. It must be detached
		// from its old parent before it is returned, or adding it to the new container throws.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			try {
				view =  inflater.inflate(R.layout.fragment_hot, container,
						false);
				listView= (ListView)view.findViewById(R.id.listview);
				swipeLayout= (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh1);
				swipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.YELLOW, Color.LTGRAY);
				swipeLayout.setOnRefreshListener(this);
				listView.setAdapter(adapter);
				// The view is inflated once per instance, and this flag also keeps the listeners
				// and the first network refresh to a single run.
				if(isFirstLoad){
					initListener();
					reloadData();

					isFirstLoad=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(parant!=null){
			// Flag kept by the parent activity under key 1; it is cleared before reloading, so one
			// request for freshness leads to one reload.
			if(parant.getIsNeedFresh(1)){
				parant.setIsNeedFresh(1,false);
				reloadData();
			}
		}
	}

	private void initListener(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// Clicks on positions past the end of the data list are ignored.
				if( dataList.size() > index ){
					
					DataRow thisData=dataList.get(index);
					Intent itt=new Intent(parant,DynamicDetailActivity.class);
					Bundle bundle = new Bundle();  
					// The whole row is handed to the detail screen as a serializable extra under
					// "data".
					bundle.putSerializable("data", thisData);  
					itt.putExtras(bundle);
					startActivity(itt); 
					parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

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
	private void loadMoreData(){
		// Example: totalPage 3 and curPage 1 loads page 2, then page 3, then stops. This is also
		// skipped while a network refresh is pending.
		if(!isLoading && totalPage>curPage ){
			curPage++;
			DBPage localPage=service.getDynamicListFromDb(curPage);
			dataList.addAll(localPage.getDataList());
			adapter.notifyDataSetChanged();
		}
	}
	public void loadData(){
		service.requestForGetDynamicList();
	}	
	

	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg, int serviceId,
			int funcType) {
		if( funcType==CustService.tDYNAMIC_GET ){

			if( isSuc ){
				// On success, appended pages are dropped and the list is rebuilt from page 1 of
				// the database, not from data.
				dataList.clear();
				curPage=1;
				DBPage localPage=service.getDynamicListFromDb(curPage);
				totalPage=localPage.getTotalPage();
				dataList.addAll(localPage.getDataList());
				adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(parant, "更新没有成功["+msg+"]", Toast.LENGTH_SHORT).show();
			}

			// Runs on both success and failure, so the wait indicator, the refresh spinner and
			// isLoading are reset either way.
			parant.endWait();
			swipeLayout.setRefreshing(false);
			isLoading=false;
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// True when the last row is visible. With 20 rows, position 19 must be visible.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)){
				loadMoreData();
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		}

	}


}
