/*
 * Shows the logged-in user's sent ticket list, backed by a local database page that a network
 * request refreshes. On construction or recreation it loads a local page. The first view build
 * fetches from the network if that page is empty. Pull-to-refresh and onResume (when a refresh was
 * requested) also fetch. serviceDataBack then reloads page 1 from the database, and stopping the
 * scroll at the last row appends the next local page. The loaders and the adapter share dataList,
 * curPage and totalPage, so each load changes that list in place and then notifies the adapter.
 */
package com.torvarex.genredohouse.activity.todo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * 发出的请帖
 */
public class TodoMySendTicketFragment extends Fragment implements
		OnRefreshListener, OnScrollListener,ServiceDelegate {
	private static final String TAG = "torvarex:TodoExchangeFragment";

	private TextView mEmptyView;

	private DataAdapter adapter;

	private ListView listView;

	private MainContentActivity parant;
	/**
	 * The adapter reads this field directly, so loads must clear or extend this same instance,
	 * never replace it.
	 */
	private List<DataRow> dataList = new ArrayList<DataRow>();/* 数据列表 */
	private SwipeRefreshLayout swipeLayout;/* 刷新控件 */
	/**
	 * Pages are 1-based; with totalPage 3 and curPage 2, one more scroll loads page 3 and further
	 * scrolls do nothing.
	 */
	private int curPage = 1;// 当前页
	private int totalPage = 0;// 总页数
	public CustService service;

	/**
	 * Cleared on the first onCreateView, so rebuilding the view later does not start another
	 * network fetch.
	 */
	boolean isFirstLoad = true;
	/**
	 * Set through setIsNeedRefresh and consumed once by onResume.
	 */
	private boolean isNeedFresh = false;

	public TodoMySendTicketFragment() {

	}

	/**
	 * The service and adapter are created before loadLocalData because that method reads from the
	 * service and notifies the adapter.
	 */
	public TodoMySendTicketFragment(MainContentActivity pr) {// 传入顶级activity对象
		parant = pr;
		service = new CustService(1, this);
		adapter = new DataAdapter(parant, dataList);
		// 加载本地数据
		loadLocalData();
	}

	/**
	 * A non-empty page replaces the list and records totalPage. An empty page clears the list and
	 * resets paging to page 1 of 0, so loadMoreData will not advance. When logged out, nothing
	 * changes.
	 */
	public void loadLocalData() {
		if (LocalHelper.share().isLogined()) {
			DBPage page = service.getSendTicketListFromDb(curPage);
			if (page.getDataList().size() > 0) {
				dataList.clear();
				dataList.addAll(page.getDataList());
				totalPage = page.getTotalPage();
			} else {
				dataList.clear();
				curPage = 1;
				totalPage = 0;
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 系统用无参构造重建时，在这里取回构造函数设置的对象
		if (parant == null) {
			// A null parant means the no-argument constructor ran, so the objects the other
			// constructor builds are created here instead.
			parant = (MainContentActivity) getActivity();
			service = new CustService(1, this);
			adapter = new DataAdapter(parant, dataList);
			loadLocalData();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_todo_sendticket,
				container, false);
		try {
			mEmptyView = (TextView) view.findViewById(R.id.empty_text);
			listView = (ListView) view.findViewById(R.id.listview);
			listView.setAdapter(adapter);
			listView.setEmptyView(mEmptyView);
			listView.setOnScrollListener(this);

			swipeLayout = (SwipeRefreshLayout) view
					.findViewById(R.id.swipe_refresh);
			swipeLayout.setColorSchemeColors(Color.RED, Color.BLUE,
					Color.YELLOW, Color.LTGRAY);
			swipeLayout.setOnRefreshListener(this);

			if (isFirstLoad) {
				isFirstLoad = false;
				// A list still empty after the local load goes to the network; otherwise the
				// cached rows are shown as they are.
				if (dataList.size() < 1) {
					reloadData();
				} else {
					adapter.notifyDataSetChanged();
				}
			}

		} catch (Exception ex) {
			// Setup failures are only logged, and the inflated view is still returned.
			Log.e(TAG, "列表初始化失败", ex);
		}
		return view;
	}

	public void setIsNeedRefresh(boolean needRefresh) {
		isNeedFresh = needRefresh;
	}

	public void onResume() {
		super.onResume();
		// A pending refresh runs once here and is then cleared.
		if (parant != null) {
			if (isNeedFresh) {
				isNeedFresh = false;
				reloadData();
			}
		}
	}

	// 刷新
	public void onRefresh() {
		if (!LocalHelper.share().isLogined()) {
			// No request is sent here, so no callback will stop the spinner; it is stopped
			// directly.
			swipeLayout.setRefreshing(false);
			parant.showMsg("请先登陆");
		} else {
			reloadData();
		}
	}

	// 刷新数据
	public void reloadData() {
		loadData();
	}

	// 分页加载更多本地的数据
	private void loadMoreData() {
		if (LocalHelper.share().isLogined()) {
			if (totalPage > curPage) {
				curPage++;
				DBPage localPage = service.getSendTicketListFromDb(curPage);
				dataList.addAll(localPage.getDataList());

				adapter.notifyDataSetChanged();
			}
		}
	}

	// 加载网络数据
	public void loadData() {
		if (LocalHelper.share().isLogined()) {
			// 调用网络更新门票列表
			parant.beginWait("正在更新数据....");
			service.requestForGetTicketList();
		}
	}

	/**
	 * Only tTICKET_GET and tTICKET_MODIFY are handled; other funcType values are ignored. On
	 * success both read page 1 from the local database rather than from data. Success or failure,
	 * both end the wait and stop the refresh spinner.
	 */
	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg,
			int serviceId, int funcType) {
		if (funcType == CustService.tTICKET_GET) {
			// 发出的请帖
			if (!isSuc) {
				Log.e(TAG, "获取门票列表失败 " + msg);
				parant.showMsg("更新没有成功[" + msg + "]");
			} else {
				// Paging restarts from the top; if the list had reached page 3 of 4, only page 1
				// rows remain afterward.
				curPage = 1;
				dataList.clear();
				DBPage page = service.getSendTicketListFromDb(curPage);
				totalPage = page.getTotalPage();
				dataList.addAll(page.getDataList());
				adapter.notifyDataSetChanged();
			}
			parant.endWait();
			swipeLayout.setRefreshing(false);
		} else if (funcType == CustService.tTICKET_MODIFY) {
			// 门票处理完毕
			if (!isSuc) {
				Log.e(TAG, "门票处理操作失败 " + msg);
				parant.showMsg("门票处理操作失败" + msg);
			} else {
				curPage = 1;
				dataList.clear();
				DBPage page = service.getSendTicketListFromDb(curPage);
				totalPage = page.getTotalPage();
				dataList.addAll(page.getDataList());
				adapter.notifyDataSetChanged();
			}
			parant.endWait();
			swipeLayout.setRefreshing(false);
		}
	}
	
	/**
	 * Cached on each row view's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView name;/* 请帖名称 */
		TextView bz;/* 请帖备注 */
		TextView createdate;/* 创建时间 */
		ImageView face;/* 用户头像 */
		TextView finishdone;/* 门票已经完成 */
		TextView finished;/* 门票已经结束,可以关闭交流群了 */
		TextView giveuped;/* 门票已经放弃使用了 */
		TextView confirmed;/* 门票已经确认 */
		LinearLayout layout;
	}

	public class DataAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		/**
		 * The datas argument is not stored; counts and rows come from the enclosing fragment's
		 * dataList.
		 */
		public DataAdapter(Context context, List datas) {
			this.context = context;
			inflater = LayoutInflater.from(context);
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.fragment_todo_sendticket_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.sendticket_name);
				holder.bz = (TextView) convertView
						.findViewById(R.id.sendticket_bz);
				holder.face = (ImageView) convertView
						.findViewById(R.id.sendticket_face);
				holder.finishdone = (TextView) convertView
						.findViewById(R.id.sendticket_finishdone);
				holder.finished = (TextView) convertView
						.findViewById(R.id.sendticket_finished);
				holder.giveuped = (TextView) convertView
						.findViewById(R.id.sendticket_giveuped);
				holder.confirmed = (TextView) convertView
						.findViewById(R.id.sendticket_confirmed);
				holder.createdate = (TextView) convertView
						.findViewById(R.id.sendticket_cjsj);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.sendticket_head_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				DataRow temp = dataList.get(position);
				String yxqStr = StringHelper.ToDBC(temp.getString("date_desc"));
				String bzStr = StringHelper.ToDBC(temp.getString("bz"));
				String userName = StringHelper.ToDBC(temp
						.getString("user_name"));
				String targetName = StringHelper.ToDBC(temp
						.getString("target_name"));
				String period = temp.getString("period");
				String color = "#53d4b8";

				holder.createdate.setText(DateHelper.friendly_time(temp
						.getString("create_date")));

				// The leading &nbsp; entities indent the line, since plain spaces collapse in
				// Html.fromHtml.
				String msg = "&nbsp;&nbsp;&nbsp;&nbsp;<font color='" + color
						+ "'>" + targetName + "</font> ";
				// When date_desc lacks "有效", the sentence places the date before period. Otherwise
				// period comes first, and the validity text closes the sentence.
				if (yxqStr.indexOf("有效") < 0) {
					msg += "邀请<font color='" + color + "'>" + userName
							+ "</font>" + "于<font color='" + color+ "'>" + yxqStr+ "</font>前来<font color='" + color + "'>" + period+ "</font>";
				} else {
					// 有效期,就说下日期了,在说说邀请人名称
					msg += "邀请<font color='" + color
							+ "'>"
							+ userName
							+ "</font>来"
							+ "<font color='"
							+ color
							+ "'>"
							+ period
							+ "</font>"
							+ "，此邀请<font color='"
							+ color
							+ "'>" + yxqStr + "</font>";
				}
				// The main line always ends with a break; the note line is added only when bz is
				// non-empty.
				msg += "<br>";
				if (StringHelper.isNotEmpty(bzStr)) {
					msg += "&nbsp;&nbsp;&nbsp;&nbsp;备注：" + bzStr + "<br>";
				}

				holder.name.setText(Html.fromHtml("<font color='" + color + "'>"
						+ period + "</font> 请帖"));
				holder.bz.setText(Html.fromHtml(msg));

				String status = temp.getString("status");
				// Statuses 1 and 2 both show the confirmed badge, and 3, 4 and 5 each show one
				// other badge. Any other value keeps the visibility left on a recycled row.
				if ("1".equals(status)) {
					// 1 确认
					holder.confirmed.setVisibility(View.VISIBLE);
					holder.finished.setVisibility(View.GONE);
					holder.giveuped.setVisibility(View.GONE);
					holder.finishdone.setVisibility(View.GONE);
				} else if ("2".equals(status)) {
					// 2 开始行动
					holder.confirmed.setVisibility(View.VISIBLE);
					holder.finished.setVisibility(View.GONE);
					holder.giveuped.setVisibility(View.GONE);
					holder.finishdone.setVisibility(View.GONE);
				} else if ("3".equals(status)) {
					holder.confirmed.setVisibility(View.GONE);
					holder.finished.setVisibility(View.VISIBLE);
					holder.giveuped.setVisibility(View.GONE);
					holder.finishdone.setVisibility(View.GONE);
				} else if ("4".equals(status)) {
					// 4 放弃
					holder.confirmed.setVisibility(View.GONE);
					holder.finished.setVisibility(View.GONE);
					holder.giveuped.setVisibility(View.VISIBLE);
					holder.finishdone.setVisibility(View.GONE);
				} else if ("5".equals(status)) {
					// 5 完成
					holder.confirmed.setVisibility(View.GONE);
					holder.finished.setVisibility(View.GONE);
					holder.giveuped.setVisibility(View.GONE);
					holder.finishdone.setVisibility(View.VISIBLE);
				}

				String face_url = temp.getString("user_face");
				ImageHttpHelper.getInstance().setFaceImg(face_url, holder.face);
				// A new listener is bound on every getView call so a recycled row opens the user
				// of its current data.
				holder.layout.setOnClickListener(new OnClickFace(temp
						.getString("user_id")));

			} catch (Exception ex) {
				// Errors are logged per row, and the row is still returned with whatever was bound
				// before the failure.
				Log.e("申请列表", ex.getMessage());
			}

			return convertView;
		}
	}

	/**
	 * Sends a DataRow holding only user_id as the serializable "data" extra to
	 * HouseDetailActivity, then plays a slide-in-from-right transition.
	 */
	public class OnClickFace implements View.OnClickListener {
		String target_user_id;

		public OnClickFace(String uid) {
			target_user_id = uid;
		}

		@Override
		public void onClick(View view) {
			DataRow thisData = new DataRow();
			thisData.set("user_id", target_user_id);
			Intent itt = new Intent(parant, HouseDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", thisData);
			itt.putExtras(bundle);
			startActivity(itt);
			parant.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		}
	}

	/**
	 * Sends a modify request with t_id, user_type "2" and the given status. Its result returns to
	 * serviceDataBack as tTICKET_MODIFY, which reloads page 1 on success.
	 */
	class SendTicketHandleListener implements View.OnClickListener {
		private String ticket_id;
		private String type;

		public SendTicketHandleListener(String id, String type) {
			ticket_id = id;
			this.type = type;
		}

		@Override
		public void onClick(View view) {
			parant.beginWait("正在处理请求...");
			DataRow data = new DataRow();
			data.put("t_id", ticket_id);
			data.put("user_type", "2");
			data.put("status", type);
			service.requestForModifyTicket(data);
		}
	}

	/**
	 * Paging is driven by onScrollStateChanged only, so this callback does nothing.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// With 20 rows, stopping with position 19 visible loads the next local page; stopping
			// earlier does nothing.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				loadMoreData();
			}
			break;
		default:
			break;
		}
	}
}
