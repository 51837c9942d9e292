/*
 * Lists the houses of one topic in a swipe-to-refresh list with paging and keyword search. A
 * reload resets to page 1 and asks HouseInfoService to fetch from the network; serviceDataBack
 * then reads that page through a local query and appends it. Scrolling to the bottom loads later
 * pages through the same local queries while curPage is below totalPage. Every query uses the
 * first entry of user_state_arr and is either plain or keyword-filtered, depending on
 * mKeywordsArray. curPage, totalPage and mKeywordsArray are shared by the reload, paging and
 * search paths.
 */
package com.torvarex.genredohouse.activity.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.BaseActivity;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.HouseItemAdapter;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class Topic1Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ServiceDelegate  {
	
	private SwipeRefreshLayout swipeLayout;
	
	private TextView mEmptyView;
	private ListView listView;
	/**
	 * Backing list of the adapter; every path changes it in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<DataRow> dataList = new ArrayList<DataRow>();
	
	private HouseItemAdapter adapter;
	
	private HouseInfoService service;
	/**
	 * Pages are counted from 1; totalPage stays 0 until a page has been read, so loadMoreData does
	 * nothing before then.
	 */
	private int curPage = 1;
	private int totalPage = 0;
	
	private ImageView mBack;
	private Button mScreen;
	private LinearLayout mSearchLayout;
	private EditText mSearchKeyword;
	private Button mSearchButton;
	
	/**
	 * Null means unfiltered; otherwise it holds the whitespace-split search words, and it decides
	 * which query every later load uses.
	 */
	private String[] mKeywordsArray = null;

	@Override
	protected void viewDidLoad(Bundle bundle) {
		setContentView(R.layout.discovery_topic1);
		service = new HouseInfoService(1, this); 
		adapter = new HouseItemAdapter(this, dataList);

		if(LocalHelper.share().userHouseData==null){
			LocalHelper.share().feedHouseInfoCache();
		}

		initView();

		// dataList starts empty, so a newly created activity starts loading here.
		if(dataList.size()<1){
			reloadData();
		}
	}
	
	private void initView(){
		

		mEmptyView = (TextView) findViewById(R.id.empty_text); 
		listView = (ListView)findViewById(R.id.listview);
		listView.setDivider(null);
		listView.setAdapter(adapter);
		listView.setEmptyView(mEmptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index,
					long id) {
				
				// A click whose index is past the end of dataList is ignored.
				if(dataList.size()>index){
					DataRow thisData = dataList.get(index);
					Intent itt = new Intent(Topic1Activity.this, HouseDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", thisData);
					itt.putExtras(bundle);
					startActivity(itt);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				
			}
			
		});
		listView.setOnScrollListener(this);
		
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.YELLOW, Color.LTGRAY);
		swipeLayout.setOnRefreshListener(this);
		
		mSearchLayout = (LinearLayout) findViewById(R.id.discovery_topic1_search_ll);
		mSearchKeyword = (EditText) findViewById(R.id.discovery_topic1_search_keyword);
		
		mBack = (ImageView) findViewById(R.id.discovery_topic1_back);
		mBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			
		});
		mScreen = (Button) findViewById(R.id.discovery_topic1_screen);
		mScreen.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The filter button toggles the search panel between visible and gone.
				if(mSearchLayout.getVisibility() == LinearLayout.VISIBLE){
					mSearchLayout.setVisibility(LinearLayout.GONE);
				}else{
					mSearchLayout.setVisibility(LinearLayout.VISIBLE);
				}
			}
		});
		
		mSearchButton = (Button) findViewById(R.id.discovery_topic1_search);
		mSearchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				beginSearch();
			}
		});
	}
	
	private void beginSearch(){
		String keywords = mSearchKeyword.getText().toString();
		// A blank search hides the panel and re-queries only if a search was active, going back to
		// page 1 unfiltered; otherwise the list is left unchanged.
		if(StringHelper.isBlank(keywords)){
			mSearchLayout.setVisibility(LinearLayout.GONE);
			if (mKeywordsArray != null) {
				mKeywordsArray = null;
				curPage = 1;
				dataList.clear();
				DBPage localPage = service.getHouseQueryTopic(LocalHelper.share().enumData.getData().user_state_arr[0], curPage);
				totalPage = localPage.getTotalPage();
				dataList.addAll(localPage.getDataList());
				adapter.notifyDataSetChanged();
			}
		}else{
			// Splits on runs of whitespace, e.g. "sea  view" gives ["sea", "view"]; leading
			// whitespace yields an empty first element, as with "  sea" giving ["", "sea"].
			mKeywordsArray = keywords.split("\\s+");
			// The search query runs synchronously between beginWait and endWait, then the panel is
			// hidden.
			beginWait("正在搜索。。。");
			curPage = 1;
			dataList.clear();
			DBPage page = service.searchHouseQueryTopic(mKeywordsArray, LocalHelper.share().enumData.getData().user_state_arr[0], curPage);
			totalPage = page.getTotalPage();
			dataList.addAll(page.getDataList());
			adapter.notifyDataSetChanged();
			endWait();
			mSearchLayout.setVisibility(LinearLayout.GONE);
		}
		// The keyboard is hidden on both the blank and the non-blank path.
		InputMethodManager imm = (InputMethodManager)
		getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchKeyword.getWindowToken(), 0);
	}
	
	public void reloadData(){
		curPage = 1;
		// Clears and notifies before the request, so old rows are gone while the wait dialog
		// shows; endWait is called in serviceDataBack.
		dataList.clear();
		adapter.notifyDataSetChanged();
		loadData();
		beginWait("正在更新数据...." );
	}
	
	private void loadMoreData(){
		// With totalPage 3 and curPage 1, successive calls load page 2, then page 3, then stop.
		if(totalPage>curPage){
			DBPage localPage;
			curPage ++;
			
			if(mKeywordsArray == null){
				localPage =  service.getHouseQueryTopic(LocalHelper.share().enumData.getData().user_state_arr[0], curPage);
			}else{
				localPage = service.searchHouseQueryTopic(mKeywordsArray, LocalHelper.share().enumData.getData().user_state_arr[0], curPage);
			}
			dataList.addAll(localPage.getDataList());
			adapter.notifyDataSetChanged();
		}
	}
	
	public void loadData(){
		// The reply arrives in serviceDataBack with funcType tGET_ADDITION_LIST.
		service.requestForAdditionList(curPage);
	}
	

	@Override
	protected void viewDidFinish() {}

	@Override
	protected void handleEvent(BaseEvent event) {

	}
	
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// Other funcTypes are ignored. On failure a message is shown but the local page is still
		// read and appended, so rows already stored locally still appear.
		if(funcType == HouseInfoService.tGET_ADDITION_LIST){
			if(!isSuc){
				showMsg("更新没有成功[" + msg + "]");
			}
			DBPage page;
			if(mKeywordsArray == null){
				page = service.getHouseQueryTopic(LocalHelper.share().enumData.getData().user_state_arr[0], curPage);
			}else{
				page = service.searchHouseQueryTopic(mKeywordsArray, LocalHelper.share().enumData.getData().user_state_arr[0], curPage);
			}
			totalPage = page.getTotalPage();
			dataList.addAll(page.getDataList());
			adapter.notifyDataSetChanged();
			endWait();
			// Stops the pull-to-refresh spinner on both success and failure.
			swipeLayout.setRefreshing(false);
		}
	}

	@Override
	public void onRefresh() {
		reloadData();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

        switch (scrollState) {
        // 当不滚动时
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // 判断滚动到底部
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
            	loadMoreData();
            }

            break;
        }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
