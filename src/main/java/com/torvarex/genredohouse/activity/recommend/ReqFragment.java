/*
 * Shows a list of requirement rows, first filled from page 1 of the local database in onCreate and
 * then refreshed from the server through CustService.requestForGetReqList, whose reply arrives in
 * serviceDataBack and rebuilds the list from page 1 of the database. A keyword search replaces the
 * list with database search results and keeps the keyword array, so scroll-to-bottom paging in
 * loadMoreData continues the same query; a blank search returns to the plain list. dataList is
 * shared with ReqItemAdapter, so every change is followed by notifyDataSetChanged, and isLoading
 * blocks new server reloads and paging until the reply comes back.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class ReqFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener ,AbsListView.OnScrollListener,ServiceDelegate {
	/**
	 * The inflated view is kept by this instance and reused when its view is created again.
	 */
	private static final String TAG = "torvarex:ReqFragment"; 
	private Button mSearch;
	private EditText mKeyword;
	private View view;
	static ReqFragment _instance = null;
	private ListView listView;
	/**
	 * The same list object is handed to the adapter and is only cleared and refilled, never
	 * replaced, so the adapter always reads the current rows.
	 */
	private List<DataRow> dataList = new ArrayList<DataRow>();
	private ReqItemAdapter adapter;
	private MainContentActivity parant;
	private SwipeRefreshLayout swipeLayout;
	private CustService service;
	/**
	 * 1-based number of the last database page appended; paging continues only while totalPage is
	 * larger.
	 */
	private int curPage = 1;
	private int totalPage = 0;
	private boolean isFirstLoad = true;
	/**
	 * Non-null means search mode, and loadMoreData then pages through search results instead of
	 * the plain list.
	 */
	private String[] mKeywordsArray = null;
	/**
	 * Set in reloadData and cleared only by the tREQUEMENT_GET reply in serviceDataBack.
	 */
	private Boolean isLoading = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parant = (MainContentActivity)getActivity();
		// The service gets this fragment as its delegate, so server replies come back through
		// serviceDataBack.
		service = new CustService(1,this);
		adapter = new ReqItemAdapter(getActivity(),dataList);
		// Fills the list from the local cache before any view exists; if the cache is empty,
		// totalPage stays 0 and paging does nothing.
		DBPage page = service.getReqListFromDb(curPage);
		if(page.getDataList().size()>0){
			dataList.addAll(page.getDataList());
			totalPage = page.getTotalPage();
		}
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null != view) {
			ViewGroup parent = (ViewGroup) view.getParent();
			// A view can have only one parent, so the kept view is detached from its old container
			// before being returned again.
			if (null != parent) {
				parent.removeView(view);
			}
		} else {
			try {	
				view = inflater.inflate(R.layout.fragment_req, container,
						false);
				mKeyword = (EditText)view.findViewById(R.id.req_search_keyword);
				mSearch = (Button)view.findViewById(R.id.req_search_search);
				mSearch.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						beginSearch();
					}
				});
				listView = (ListView) view.findViewById(R.id.listview);
				swipeLayout = (SwipeRefreshLayout) view
						.findViewById(R.id.swipe_refresh1);
				swipeLayout.setColorSchemeColors(Color.RED, Color.BLUE,
						Color.YELLOW, Color.LTGRAY);
				swipeLayout.setOnRefreshListener(this);
				listView.setAdapter(adapter);
				// 读取数据
				if (isFirstLoad) {
					initListener();
					reloadData();
					isFirstLoad = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}
	
	private void beginSearch(){
		String keywords = mKeyword.getText().toString();
		// Blank input with an active search drops search mode and shows page 1 of the plain list;
		// blank input with no search only shows a toast.
		if(StringHelper.isBlank(keywords)){
			if(mKeywordsArray!=null){
				mKeywordsArray = null;
				curPage = 1;
				dataList.clear();
				DBPage localPage = service.getReqListFromDb(curPage);
				totalPage = localPage.getTotalPage();
				dataList.addAll(localPage.getDataList());
				adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(parant,"请输入关键字",Toast.LENGTH_SHORT).show();
			}
		}else{
			// Splits on runs of whitespace, e.g. "a  b" gives ["a","b"].
			mKeywordsArray = keywords.split("\\s+");
			// The search runs synchronously on the database, so the wait dialog brackets only this
			// call.
			parant.beginWait("正在搜索。。。");
			curPage = 1;
			dataList.clear();
			DBPage page = service.searchReqListFromDb(mKeywordsArray, curPage);
			totalPage = page.getTotalPage();
			dataList.addAll(page.getDataList());
			adapter.notifyDataSetChanged();
			parant.endWait();
		}
		//隐藏键盘
		InputMethodManager imm =(InputMethodManager)parant.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(mKeyword.getWindowToken(), 0); 
	}


	@Override
	public void onResume() {
		super.onResume();
		if(parant!=null){
			// The flag is cleared before reloading so one request from the activity triggers one
			// reload.
			if(parant.getIsNeedFresh(2)){
				parant.setIsNeedFresh(2, false);
				reloadData();
			}
		}
	}

	/**
	 * 初始化Listener
	 */
	private void initListener() {
		/**
		 * 响应 listview Onclick 的事件
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// 传递所选行的数据到ReqDetailActivity
				if (dataList.size()>index) {
					DataRow thisData = dataList.get(index);
					Intent itt = new Intent(parant, ReqDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", thisData);
					itt.putExtras(bundle);
					startActivity(itt);
					parant.overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}
		});
		// 加载更多
		listView.setOnScrollListener(this);
	}
	/**
	 * 刷新操作
	 */
	@Override
	public void onRefresh() {
		reloadData();
	}
	//开始重新加载数据
	public void reloadData(){
		// A reload asked for while one is in flight is dropped; the pending reply still stops the
		// swipe spinner.
		if(!isLoading){
			isLoading = true;
			loadData();
		}
	}
	//加载更多数据
	private void loadMoreData(){
		if(!isLoading){
			// For example, with totalPage 3 and curPage 1, page 2 is appended; once curPage
			// reaches 3 nothing more loads.
			if(totalPage>curPage){
				curPage++;
				DBPage localPage = mKeywordsArray == null ? service.getReqListFromDb(curPage)
						: service.searchReqListFromDb(mKeywordsArray, curPage);
				dataList.addAll(localPage.getDataList());
				adapter.notifyDataSetChanged();
			}
		}
	}
	//从服务器重新请求数据，结果在serviceDataBack中处理
	public void loadData() {
		service.requestForGetReqList();
	}

	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg, int serviceId, int funcType) {
		// Only the requirement-list reply is handled; any other funcType leaves the list and
		// isLoading untouched.
		if(funcType==CustService.tREQUEMENT_GET){
			if(isSuc){
				// On success the list is rebuilt from page 1 of the database, not from the RetData
				// argument.
				dataList.clear();
				curPage = 1;
				DBPage localPage = service.getReqListFromDb(curPage);
				totalPage = localPage.getTotalPage();
				dataList.addAll(localPage.getDataList());
		        adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(parant,"更新没有成功["+msg+"]",Toast.LENGTH_SHORT).show();
			}
			// Done on both success and failure so the spinner, wait dialog and loading lock are
			// always released.
			parant.endWait();
			swipeLayout.setRefreshing(false);
			isLoading = false;
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {  
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
					//当滑动条停止之后判断是否滑倒底部了  
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						loadMoreData();
					}
			break;  
			     case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
			        break;  
			     case AbsListView.OnScrollListener.SCROLL_STATE_FLING:  
			        break;  
			     default:  
			        break;  
		}
		
	}
}
