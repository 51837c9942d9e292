/*
 * Shows the signed-in user's own dynamics as a paged list read from the local store through
 * CustService, and opens the publish and detail screens from it. The first page is loaded in
 * onCreate. More pages are appended when the list stops scrolling at its last row. A network
 * refresh runs only when a RefreshEvent has set needRefresh; onResume then calls loadData, and
 * serviceDataBack rebuilds the list from page one. curPage, totalPage and mDataList are shared by
 * these paths, and mDataList is also the adapter's backing list, so every change to it is followed
 * by notifyDataSetChanged.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.recommend.AddDynamicActivity;
import com.torvarex.genredohouse.activity.recommend.DynamicDetailActivity;
import com.torvarex.genredohouse.activity.recommend.DynamicItemAdapter;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDynamicsActivity extends Activity implements AbsListView.OnScrollListener,ServiceDelegate {
	private static final String TAG = "torvarex:MyDynamicsActivity";
	private Dialog mDialog;
	private CustService mService;
	private List<DataRow> mDataList = new ArrayList<DataRow>();
	private ImageView mBack;
	private TextView mEmptyView;
	private ListView mListView;
	private DynamicItemAdapter mAdapter;
	private ProgressDialog pd;
	/**
	 * curPage is the last page read from the store (1-based). totalPage comes from the most recent
	 * non-empty page and stays 0 until one is read.
	 */
	private int curPage = 1;
	private int totalPage = 0;
	private ImageView mPublishDynamic;
	private boolean needRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_dynamics);
		// initView must run first because it creates mAdapter, which the page load below notifies.
		initView();
		
		// Registration is undone in onDestroy; matching events reach onEvent while the activity
		// exists.
		EventCenter.share().regist(this);
		mService = new CustService(1, this);
		// The startup list comes only from the local store; no request is sent here, so an empty
		// store shows the empty view.
		DBPage page = mService.getMyDynamicListFromDb(curPage);
		if (page.getDataList().size()>0) {
			mDataList.addAll(page.getDataList());
			totalPage = page.getTotalPage();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void initView(){
		
		mBack = (ImageView)findViewById(R.id.my_dynamics_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		mEmptyView = (TextView)findViewById(R.id.empty_text);
		mListView = (ListView)findViewById(R.id.listview);
		
		mAdapter = new DynamicItemAdapter(this, mDataList);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Guards against a click index past the end of mDataList, in which case nothing
				// opens.
				if (mDataList.size()>index) {
					DataRow thisData = mDataList.get(index);
					Intent itt = new Intent(MyDynamicsActivity.this,DynamicDetailActivity.class);
					// The boolean extra under this activity's name tells the detail screen it was
					// opened from the user's own list.
					itt.putExtra("MyDynamicsActivity", true);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", thisData);
					itt.putExtras(bundle);
					startActivity(itt);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		mPublishDynamic = (ImageView)findViewById(R.id.my_recommend_camera);
		mPublishDynamic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A user who is not logged in is sent to the login screen instead of the publish
				// screen.
				if (!LocalHelper.share().isLogined()){
					Intent itt = new Intent(MyDynamicsActivity.this,LoginActivity.class);
					startActivity(itt);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}else{
					//发布前清空上次发布的图片地址
					HouseInfoService mService = new HouseInfoService(1, new ServiceDelegate() {
						
						@Override
						public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId,
								int funcType) {

						}
					});
					// Saving an empty string under this key clears the saved image address before
					// a new publish screen opens; the service's callback does nothing.
					mService.saveToFile(CustService.KLAST_DYNAMIC_PUBLISH_IMG_URL, "");
					Intent itt = new Intent(MyDynamicsActivity.this,AddDynamicActivity.class);
					startActivity(itt);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}

			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 forwards the returned content Uri to the publish screen; a null result Intent
		// is ignored.
		if (requestCode == 1) {
			if (data != null) {
				Uri uri = data.getData();
				Intent intent = new Intent(MyDynamicsActivity.this , AddDynamicActivity.class);
				intent.setData(uri);
				startActivity(intent);
			}
		}
		if (requestCode == 2){
			if (resultCode != RESULT_CANCELED ){
				// Request 2 expects the image at a fixed file on external storage; it is forwarded
				// only if the result is not cancelled and the file exists.
				File temp = new File(Environment.getExternalStorageDirectory() + "/face_temp.jpg");
				if (temp.exists()) {
					Intent intent = new Intent(MyDynamicsActivity.this , AddDynamicActivity.class);
					intent.setData(Uri.fromFile(temp));
					startActivity(intent);
				}
			}
		}
	}
	
	public void loadData(){
		// The progress dialog stays up until serviceDataBack receives the tDYNAMIC_GET reply.
		this.beginWait("正在更新数据");
		mService.requestForGetDynamicList();
	}

	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg,
			int serviceId, int funcType) {
		if (funcType==CustService.tDYNAMIC_GET) {
			if (isSuc) {
				// On success, paging is reset and page 1 is reread from the store, so rows
				// appended by earlier scrolling are dropped.
				mDataList.clear();
				mAdapter.notifyDataSetChanged();
				curPage = 1;
				totalPage = 0;
				DBPage page = mService.getMyDynamicListFromDb(curPage);
				if (page.getDataList().size()>0) {
					mDataList.addAll(page.getDataList());
					totalPage = page.getTotalPage();
					mAdapter.notifyDataSetChanged();
				}
			}else{
	            Toast.makeText(this, "更新没有成功[" + msg + "]", Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed on failure too, after the toast shows the service message.
			endWait();
		}
	}
	
	private void loadMoreData(){
		// Pages are read only while more remain: with totalPage 3, curPage 2 reads page 3, and
		// curPage 3 reads nothing.
		if (totalPage>curPage) {
			curPage ++;
			DBPage page = mService.getMyDynamicListFromDb(curPage);
			if (page.getDataList().size()>0) {
				mDataList.addAll(page.getDataList());
				totalPage = page.getTotalPage();
				mAdapter.notifyDataSetChanged();
			}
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
			// Fires when scrolling stops with the final row visible, e.g. 20 rows and last visible
			// position 19.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				loadMoreData();
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.share().unRegist(this);
		// Dismisses any progress dialog still showing so it does not outlive the activity.
		endWait();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
		// The flag is cleared before loading, so one event causes one refresh.
		if (needRefresh) {
			needRefresh = false;
			loadData();
		}
	}
	
	/**
	 * 响应事件
	 */
	public void onEvent(BaseEvent event) {
		// Exact class comparison: subclasses of RefreshEvent are ignored, as are other refresh
		// types.
		if (event.getClass() == RefreshEvent.class) {
			RefreshEvent dre = (RefreshEvent) event;
			if (dre.getType() == RefreshEvent.REFRESH_DYNAMIC_LIST) {
				needRefresh = true;
			}
		}
	}
	
	public void beginWait(String msg){
		// Dismisses any current dialog before replacing pd, so only one progress dialog stays
		// referenced.
		endWait();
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
