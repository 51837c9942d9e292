/*
 * Shows one user's dynamics, with the id taken from the "user_id" intent extra, in a paged list
 * that loads the next page when scrolling stops at the last row. Page requests go through
 * CustService and return in serviceDataBack, which appends rows to mDataList, records the total
 * page count and refreshes the adapter sharing that list. Tapping a row opens
 * DynamicDetailActivity with that row. A ProgressDialog is shown while a request is pending.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.recommend.DynamicDetailActivity;
import com.torvarex.genredohouse.activity.recommend.DynamicItemAdapter;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户动态
 */
public class UserDynamicsActivity extends Activity implements OnScrollListener, ServiceDelegate {

	private final static String TAG = "torvarex:MyDynamicsActivity";
	
	private ImageView mBack;
	private ListView mListView;
	private TextView mEmptyView;
	/**
	 * Shared by reference with mAdapter, so rows are added to this list and then announced with
	 * notifyDataSetChanged.
	 */
	private List<DataRow> mDataList = new ArrayList<DataRow>();
	private DynamicItemAdapter mAdapter;
	private Dialog mDialog;
	private CustService mService;
	
	/**
	 * curPage is the last page requested; totalPage stays 0 until a successful response, so
	 * loadMoreData requests nothing before then.
	 */
	private int curPage = 1;
	private int totalPage = 0;
	private ProgressDialog pd;
	private boolean needRefresh = false;
	
	private String userIdIn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userIdIn = this.getIntent().getStringExtra("user_id");
		// With an empty or absent user id no layout is inflated and no request is sent.
		if(!StringHelper.isEmpty(userIdIn)){
			setContentView(R.layout.activity_user_dynamics);
			initView();
			mService = new CustService(1, this);
			// Starting at page 1 with an empty list makes the first response fill the list from
			// the top.
			curPage = 1;
			mDataList.clear();
			mService.requestForGetUserDynamicList(userIdIn, curPage);
			beginWait("加载中...");
		}
		
	}
	
	private void initView(){
		mBack = (ImageView) findViewById(R.id.my_dynamics_back);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDynamicsActivity.this.finish();
				UserDynamicsActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		mEmptyView = (TextView) findViewById(R.id.empty_text);
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new DynamicItemAdapter(this, mDataList);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// Only positions backed by a loaded row open the detail; the row goes as a
				// Serializable under "data" together with a boolean flag extra.
				if(UserDynamicsActivity.this.mDataList.size() > index){
					DataRow thisData = UserDynamicsActivity.this.mDataList.get(index);
					Intent itt = new Intent(UserDynamicsActivity.this, DynamicDetailActivity.class);
					itt.putExtra("MyDynamicsActivity", true);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", thisData);
					itt.putExtras(bundle);
					UserDynamicsActivity.this.startActivity(itt);
					UserDynamicsActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
	}
		
	
	public void loadData() {
		beginWait("正在更新数据");
		mService.requestForGetDynamicList();
	}
	
	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg, int serviceId,
			int funcType) {
		if(funcType == CustService.tDYNAMIC_USER_GET){//动态列表
			if(isSuc){
				mDataList.addAll(data.getData());
				totalPage = data.getTotalPage();
				mAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(this, "信息拉取没有成功["+msg+"]", Toast.LENGTH_SHORT).show();
				// 失败的页下次重新拉取
				if(curPage > 1){
					curPage--;
				}
			}
			this.endWait();
		}
	}

	private void loadMoreData(){
		// Example: after page 1 reports totalPage 3, each stop at the last row fetches page 2,
		// then page 3; once curPage equals totalPage no further request is made.
		if(totalPage > curPage){
			curPage++;
			mService.requestForGetUserDynamicList(userIdIn,curPage);
			beginWait("加载更多中...");
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
        // 当不滚动时
        case OnScrollListener.SCROLL_STATE_IDLE:
            // 判断滚动到底部
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
            	loadMoreData();
            }
            break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing so it does not outlive the activity's window.
		endWait();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	public void beginWait(String msg){
		// The previous dialog is closed first, so a new request never leaves an older dialog on
		// screen.
		endWait();
		pd = ProgressDialog.show(this, "提示", msg);
	}
	
	public void endWait(){
		if(pd != null){
			pd.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
