/*
 * Shows the applications this user has sent, using local pages from getApplyPage_send. Reloads go
 * to the server through requestForApplyList behind a wait dialog. serviceDataBack restarts paging
 * at page 1, and any reply with another key starts a new reload. Idle scrolling at the bottom
 * appends the next stored page. The adapter is built in sent mode over the same dataList object,
 * and DealEventMsg events repaint it through mHandler.
 */
package com.torvarex.genredohouse.activity.todo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.PushMessagesManager;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.DealEventMsg;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.OrderService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class OrderApplySendFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,ServiceDelegate{
	private static final String TAG = "torvarex:OrderApplySendFragment";
	
	/**
	 * Handed to the adapter by reference; every change is an in-place clear or addAll followed by
	 * notifyDataSetChanged.
	 */
	private List<DataRow> dataList = new ArrayList<DataRow>();
	private OrderApplyItemAdapter adapter;
	private ListView listView;
	private SwipeRefreshLayout swipeLayout;
	private MainContentActivity parant;
	/**
	 * Pages start at 1; a totalPage of 0 means there is nothing more to append.
	 */
	private int curPage = 1; 
	private int totalPage = 0; 
	private TextView mEmptyView;
	/**
	 * Set to false on the first onCreateView, so later view recreations keep the current rows.
	 */
	boolean isFirstLoad = true;
	//申请接口
	public OrderService service;

	public void loadLocalData() {
		if (LocalHelper.share().isLogined()) {
			if(service == null)
				return;
			// Only the page at curPage is read; if it is empty the list is emptied and paging
			// returns to page 1 of 0.
			DBPage page = service.getApplyPage_send(curPage);
			if(page.getDataList().size() > 0)
			{
				dataList.clear();
				dataList.addAll( page.getDataList());
				totalPage =page.getTotalPage();
			}else
			{
				dataList.clear();
				curPage = 1;
				totalPage =0;
			}
			
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 需要刷新状态
	 */
	private boolean isNeedFresh = false;

	/**
	 * Message 10 only repaints, and the handler runs on the looper of the thread that created the
	 * fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case  10: 
				// A page restored with no view yet has no adapter; it is drawn when its view is made.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parant = (MainContentActivity) getActivity();
		// Makes this fragment the delegate for service replies; the registration on the next line
		// is undone by unRegist in onDestroy.
		service = new OrderService(1,this);
		EventCenter.share().regist(this);
	}


	@Override
	public void onDestroy() {
		EventCenter.share().unRegist(this); 
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_apply_send, container,false);
		// Setup exceptions are caught and ignored, and the inflated view is returned regardless.
		try {
			mEmptyView = (TextView) view.findViewById(R.id.empty_text);
			listView = (ListView) view.findViewById(R.id.listview);
			// false selects the sent mode: the target's face and name, the needs-to-pay title, and
			// push key "3".
			adapter = new OrderApplyItemAdapter(parant, dataList,false);
			listView.setAdapter(adapter);
			listView.setEmptyView(mEmptyView);
			listView.setOnScrollListener(this);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index,long id) {
					// Guards against an index past the rows held.
					if (dataList.size() > index) {
						// Clearing key "3" matches the adapter's sent-mode check, so the marker
						// hides once the list is redrawn.
						DataRow thisData = dataList.get(index);	//消除提示
						PushMessagesManager.getInstance().clearStringMessage("3", thisData.getString("apply_id"));
						// Type "1" goes to the visit detail and all other types go to the exchange
						// detail, each with apply_id as the only extra.
						if("1".equals(thisData.getString("type"))) //做客的
						{
							Intent itt= new Intent(parant,OrderApplyDetailActivity.class);
							itt.putExtra("apply_id", thisData.getString("apply_id"));
							startActivity(itt);
						}else{ //交换
							Intent itt= new Intent(parant,OrderApplyExchangeDetailActivity.class);
							itt.putExtra("apply_id", thisData.getString("apply_id"));
							startActivity(itt);
						} 
						//动画
						parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});

			swipeLayout = (SwipeRefreshLayout) view
					.findViewById(R.id.swipe_refresh);
			swipeLayout.setColorSchemeColors(Color.RED, Color.BLUE,
					Color.YELLOW, Color.LTGRAY); 
			swipeLayout.setOnRefreshListener(this);
			
			// First view only: load from the server when no rows are held yet, otherwise redraw
			// what is held.
			if (isFirstLoad) { 
				isFirstLoad = false;
				if (dataList.size() < 1) {
					reloadData();
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
		}
		return view;
	}

	/**
	 * 设置是否需要刷新状态页面
	 * 
	 * @param isRefesh
	 */
	public void setIsNeedRefresh(boolean isRefesh) {
		isNeedFresh = isRefesh;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag first makes each setIsNeedRefresh(true) give at most one reload.
		if (parant != null && isNeedFresh) { // 如果需要刷新
			isNeedFresh = false;// 不再刷状态
			reloadData();
		}
	}

	@Override
	public void onRefresh() {
		// Without a login the spinner is turned off at once and nothing is requested.
		if (!LocalHelper.share().isLogined()) {
			swipeLayout.setRefreshing(false);
			parant.showMsg("请先登陆");
		} else {
			reloadData();
		}
	}

	public void reloadData() {
		loadData();
	}
	

	private void loadMoreData() {
		if (LocalHelper.share().isLogined()) {
			// curPage grows by one per idle scroll at the bottom until it reaches totalPage; with
			// a totalPage of 2, only one extra page is appended.
			if(totalPage >curPage) //继续加载
			{
				curPage++;
				DBPage localPage = service.getApplyPage_send(curPage);
				dataList.addAll( localPage.getDataList());
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void loadData() {
		// The wait opened here is closed by endWait in serviceDataBack.
		if (LocalHelper.share().isLogined()) {
			parant.beginWait("正在更新数据....");
			service.requestForApplyList();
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
			// The bottom is reached when the last visible position is the last index; an empty
			// list gives -1 == -1, and the totalPage check then stops any load.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {  
				loadMoreData();
			}
			break;
		default:
			break;
		}

	}
	@Override
	public void serviceDataBack(RetData data, boolean isOk,String msg, int serviceType,
			int key) {
		// Success replaces the list with page 1, while failure only reports msg.
		if (key == OrderService.tAPPLY_LIST_GET)   { // 重新加载列表
			if(!isOk)
			{
				Log.e(TAG, "获取列表失败 "+msg);
				parant.showMsg("更新没有成功["+msg+"]");
			}else
			{
				curPage=1;
				dataList.clear();
				DBPage page = service.getApplyPage_send(curPage);
				totalPage = page.getTotalPage();
				dataList.addAll(page.getDataList());
				adapter.notifyDataSetChanged();
			}
			// Both outcomes end the wait dialog and the refresh spinner.
			parant.endWait();
			swipeLayout.setRefreshing(false); 
		}else{
			    // A reply with any other key starts another list request.
			    reloadData();
		}
	}
	public void onEvent(BaseEvent event) { 
		// Events of other classes are ignored.
		if (event.getClass() == DealEventMsg.class) {
			mHandler.sendEmptyMessage( 10 );
		}
	};
}
