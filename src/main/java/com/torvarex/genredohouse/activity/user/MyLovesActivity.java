/*
 * Shows the user's favourite houses as a list. House ids come from LocalHelper's concern list and
 * are turned into rows 15 at a time through HouseInfoService. If no ids are stored at startup, the
 * list is requested from the server through CustService, and serviceDataBack runs getConcern again
 * when the reply arrives. Scrolling to the bottom advances curPage and appends the next 15 ids'
 * houses to mDataList, which backs the adapter.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.HouseItemAdapter;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class MyLovesActivity extends Activity implements AbsListView.OnScrollListener,ServiceDelegate {
	private static final String TAG = "torvarex:MyLovesActivity";
	private ImageView mBack;
	private HouseInfoService mService;
	private TextView mEmptyView;
	private ListView mListView;
	private HouseItemAdapter mAdapter;
	private List<DataRow> mDataList = new ArrayList<DataRow>();
	private int curPage = 1;
	private int totalPage = 0;
	/**
	 * Full list of favourite ids; the shown rows cover only its first curPage*15 entries.
	 */
	private List<String> mHouseIdList = new ArrayList<String>();
	private ProgressDialog pd;
	private CustService cService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_loves);
		initView();
		mService = new HouseInfoService(1, this);
		getConcern();
		// The server request is made only when the local list has no ids, and the progress dialog
		// stays up until serviceDataBack.
		if(mHouseIdList.size()<1){
			cService = new CustService(2, this);
			beginWait("正在更新收藏...");
			cService.requestForGetConcernList();
		}
	}
	
	private void initView(){
		
		mBack = (ImageView)findViewById(R.id.my_loves_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		mEmptyView = (TextView)findViewById(R.id.empty_text);
		mListView = (ListView)findViewById(R.id.listview);
		mListView.setDivider(null);
		mAdapter = new HouseItemAdapter(this, mDataList);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				if (mDataList.size()>index) {
					DataRow thisData = mDataList.get(index);
					Intent itt = new Intent(MyLovesActivity.this,HouseDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", thisData);
					itt.putExtras(bundle);

					startActivity(itt);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
	}
	
	private void getConcern(){
		
    	 // The id list and page counter are reset here; the result rows already in mDataList are
    	 // left in place.
    	 mHouseIdList.clear();
    	 curPage = 1;
         //获取收藏
         mHouseIdList.addAll(LocalHelper.share().gethouseConcern());
         int size = mHouseIdList.size();
         if (size>0) {
        	 // Rounds up to whole pages: 31 ids give 31/15 + 1 = 3 pages, and 30 ids give 2.
        	 if (size%15 != 0) {
 				totalPage = size/15 + 1;
 			}else{
 				totalPage = size/15;
 			}
        	 loadData();
		}
	}
	/**
	 * 从收藏里获取信息
	 */
	private void loadData(){
		// Covers ids (curPage-1)*15 to curPage*15-1. For page 3 of 31 ids, i runs from 30, adds id
		// 30, then breaks at 31.
		int count = curPage*15;
		for (int i = (curPage-1)*15; i<count; i++) {
			if (i>=mHouseIdList.size()) {
				break;
			}
			String user_id = mHouseIdList.get(i);
			// Each id is looked up in the local house store, and only the first matching row is
			// used. Ids with no match are skipped, so a page can add fewer than 15 rows.
			List<DataRow> house = mService.getHouseByUserId(user_id);
			if (house != null && house.size()>0) {
				mDataList.add(house.get(0));
			}
		}
		// mAdapter is checked because loadData can run from any of the paths that call getConcern.
		if (mAdapter!=null) mAdapter.notifyDataSetChanged();
	}
	
	private void loadMoreData(){
		if (totalPage>curPage) {
			curPage ++;
			loadData();
		}
	}
	
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// Any callback closes the dialog, but only the concern-list reply reloads the ids.
		endWait();
		if (funcType==CustService.tGET_CONCERN_HOUSE_LIST) {
			getConcern();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				loadMoreData();
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void beginWait(String msg){
		// Unlike endWait, a previous dialog is not dismissed here; pd is simply pointed at the new
		// one.
		pd = ProgressDialog.show(this, "提示", msg);
	}
	
	public void endWait(){
		if(pd!=null) pd.dismiss();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	};
}
