/*
 * Shows the signed-in user's received invitations (tickets) in a pull-to-refresh list, one page at
 * a time. Rows come from the local database through CustService. A refresh asks the server for a
 * new list, and serviceDataBack then reloads page 1 from the database. Each row's buttons send a
 * status change for that ticket; a successful change triggers another full reload. Scrolling to
 * the bottom appends the next local page. The adapter reads the shared dataList directly, so every
 * change to that list is followed by notifyDataSetChanged.
 */
package com.torvarex.genredohouse.activity.todo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
 * 需要我处理的，收到的请帖
 */
public class TodoMyReceivedTicketFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ServiceDelegate {
	private static final String TAG = "torvarex:TodoExchangeFragment";

	private ListView listView;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Shared with DataAdapter, which reads this list directly rather than keeping its own copy;
	 * every mutation must be followed by adapter.notifyDataSetChanged().
	 */
	private List<DataRow> dataList = new ArrayList<DataRow>();
	private DataAdapter adapter;
	private TextView mEmptyView;

	/**
	 * curPage is the last local page appended to dataList and totalPage is the database page
	 * count; loadMoreData only advances while totalPage > curPage.
	 */
	private int curPage = 1;
	private int totalPage = 0;

	/**
	 * Ensures the server request in onCreateView happens at most once, on the first view creation.
	 */
	boolean isFirstLoad = true;
	/**
	 * Set from outside through setIsNeedRefresh and consumed once in onResume.
	 */
	private boolean isNeedFresh = false;

	private MainContentActivity parant;
	/**
	 * Created with id 1 and this fragment as delegate, so every server result arrives in
	 * serviceDataBack.
	 */
	public CustService service;

	public TodoMyReceivedTicketFragment() {

	}

	/**
	 * Does the same setup that onCreate does when parant is null, so a fragment built with this
	 * constructor skips that step later.
	 */
	public TodoMyReceivedTicketFragment(MainContentActivity pr) {
		parant = pr;
		service = new CustService(1, this);
		adapter = new DataAdapter(parant, dataList);
		loadLocalData();
	}

	/**
	 * 读取本地数据
	 */
	public void loadLocalData() {
		if (!LocalHelper.share().isLogined()) {
			return;
		}
		// Always reads page curPage. If it is empty the counters are reset, e.g. an empty database
		// gives curPage 1 and totalPage 0, so loadMoreData will never advance.
		DBPage page = service.getReceivedTicketListFromDb(curPage);
		if (page.getDataList().size() > 0) {
			dataList.clear();
			dataList.addAll(page.getDataList());
			totalPage = page.getTotalPage();
		} else {
			dataList.clear();
			curPage = 1;
			totalPage = 0;
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 系统用无参构造重建时，在这里取回构造函数设置的对象
		if (parant == null) {
			parant = (MainContentActivity) getActivity();
			service = new CustService(1, this);
			adapter = new DataAdapter(parant, dataList);
			loadLocalData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_todo_sendticket,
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

			// On the first view creation, rows already read from the database are shown without a
			// network call; the server is asked only when nothing was found locally.
			if (isFirstLoad) {
				isFirstLoad = false;
				if (dataList.size() < 1) {
					reloadData();
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception ex) {
			// Failures while wiring the views are only logged, and the inflated view is still
			// returned.
			Log.e(TAG, "列表初始化失败", ex);
		}
		return view;
	}

	/**
	 * 是否需要刷新
	 * 
	 * @param needRefresh
	 */
	public void setIsNeedRefresh(boolean needRefresh) {
		isNeedFresh = needRefresh;
	}

	@Override
	public void onResume() {
		super.onResume();

		// parant is checked because reloadData ends up calling parant.beginWait.
		if (parant != null && isNeedFresh) {
			isNeedFresh = false;
			reloadData();
		}

	}

	@Override
	public void onRefresh() {
		if (!LocalHelper.share().isLogined()) {
			// The spinner has already started by the time onRefresh runs, so it must be stopped
			// here when the request is skipped.
			swipeLayout.setRefreshing(false);
			parant.showMsg("请先登陆");
			return;
		}
		reloadData();
	}

	/**
	 * 强制刷新服务器数据
	 */
	public void reloadData() {
		// Delegates to loadData; the current rows stay visible until the server answers.
		loadData();
	}

	/**
	 * 加载更多的数据
	 */
	private void loadMoreData() {
		if (!LocalHelper.share().isLogined()) {
			return;
		}
		// For example, with totalPage 3 and curPage 1, page 2 is appended and curPage becomes 2;
		// once curPage reaches 3 nothing happens.
		if (totalPage > curPage) {
			curPage++;
			DBPage localPage = service.getReceivedTicketListFromDb(curPage);
			dataList.addAll(localPage.getDataList());
			adapter.notifyDataSetChanged();
		}
	}

	public void loadData() {
		if (!LocalHelper.share().isLogined()) {
			return;
		}
		// The wait dialog is closed in serviceDataBack for both the list and the modify results.
		parant.beginWait("正在更新数据....");
		service.requestForGetTicketList();
	}

	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// On a list failure the existing rows are kept; on success the list is rebuilt from page 1
		// of the freshly updated database. Either way the wait and the refresh spinner are
		// stopped.
		if (funcType == CustService.tTICKET_GET) {
			if (!isSuc) {
				// 发生错误
				Log.e(TAG, "获取列表失败 " + msg);
				parant.showMsg("更新没有成功[" + msg + "]");
			} else {
				curPage = 1;
				dataList.clear();
				DBPage page = service.getReceivedTicketListFromDb(curPage);
				totalPage = page.getTotalPage();
				dataList.addAll(page.getDataList());

				adapter.notifyDataSetChanged();
			}
			parant.endWait();
			swipeLayout.setRefreshing(false);
		} else if (funcType == CustService.tTICKET_MODIFY) {
			// The wait is ended before a successful reload, because reloadData opens a new wait of
			// its own.
			parant.endWait();
			swipeLayout.setRefreshing(false);
			if (!isSuc) {
				Log.e(TAG, "处理操作失败 " + msg);
				parant.showMsg("处理操作失败" + msg);
			} else {
				reloadData();
			}
		}
	}

	/**
	 * 适配器
	 * 
	 */
	public class DataAdapter extends BaseAdapter {
		private Context context; // 运行上下文
		private LayoutInflater inflater; // 界面容器

		public DataAdapter(Context context, List data) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Counts the fragment's dataList, not the list passed to the constructor.
		 */
		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled row views through the ViewHolder stored in their tag, so the views are
		 * looked up only once per inflated row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// 自定义视图
			if (convertView == null) {
				// 获取list_item布局文件的视图
				convertView = inflater.inflate(
						R.layout.fragment_todo_receivedticket_item, null);
				holder = new ViewHolder();
				// 获取控件对象
				holder.name = (TextView) convertView
						.findViewById(R.id.receivedticket_name);
				holder.createdate = (TextView) convertView
						.findViewById(R.id.receivedticket_cjsj);
				holder.bz = (TextView) convertView
						.findViewById(R.id.receivedticket_bz);
				holder.face = (ImageView) convertView
						.findViewById(R.id.receivedticket_face);
				holder.edit = (Button) convertView
						.findViewById(R.id.receivedticket_edit);

				holder.finish = (Button) convertView
						.findViewById(R.id.receivedticket_finish);
				holder.giveup = (Button) convertView
						.findViewById(R.id.receivedticket_giveup);
				holder.finishDone = (Button) convertView
						.findViewById(R.id.receivedticket_finish_done);

				holder.finished = (TextView) convertView
						.findViewById(R.id.receivedticket_finished);
				holder.giveuped = (TextView) convertView
						.findViewById(R.id.receivedticket_giveuped);
				holder.finishDoned = (TextView) convertView
						.findViewById(R.id.receivedticket_finish_doned);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.receivedticket_head_layout);

				// 为view设置标签
				convertView.setTag(holder);
			} else {
				// 取出holder
				holder = (ViewHolder) convertView.getTag();
			}
			// 设置文字和图片，item数据
			try {
				// Texts shown in the row are passed through StringHelper.ToDBC first; period and
				// create_date are used as they are.
				DataRow temp = dataList.get(position);
				// yxq 目标日期
				String yxqStr = StringHelper.ToDBC(temp.getString("date_desc"));
				String bzStr = StringHelper.ToDBC(temp.getString("bz"));
				String userName = StringHelper.ToDBC(temp
						.getString("user_name"));
				String targetName = StringHelper.ToDBC(temp
						.getString("target_name"));
				String period = temp.getString("period");

				String color = "#ffa000";
				String create_date = temp.getString("create_date");
				holder.createdate
						.setText(DateHelper.friendly_time(create_date));

				String msg = "&nbsp;&nbsp;&nbsp;&nbsp;<font color='" + color
						+ "'>" + targetName + "</font> ";

				// A date_desc without 有效 is treated as a deadline ("invites X to come before
				// date"); otherwise it is appended as a validity phrase after the period.
				if (yxqStr.indexOf("有效") < 0) {
					msg += "邀请<font color='" + color + "'>" + userName
							+ "</font>于" + "<font color='" + color + "'>"
							+ yxqStr + "</font>前来<font color='" + color + "'>"
							+ period + "</font>";
				} else {
					msg += "邀请<font color='" + color + "'>" + userName
							+ "</font>来<font color='" + color + "'>" + period
							+ "</font>，此邀请<font color='" + color + "'>"
							+ yxqStr + "</font>";
				}

				msg += "<br>";

				if (StringHelper.isNotEmpty(bzStr)) {
					msg += "&nbsp;&nbsp;&nbsp;&nbsp;备注：" + bzStr + "<br>";
				}

				holder.name.setText(Html.fromHtml("<font color='" + color + "'>"
						+ period + "</font>" + " 请帖"));
				holder.bz.setText(Html.fromHtml(msg));

				// Status 1 and 2 show finish and giveup; 3 shows giveup, finishDone and the
				// finished label; 4 shows only the giveuped label; 5 shows only the finishDoned
				// label. Any other value leaves the visibilities from the recycled view unchanged.
				String status = temp.getString("status");
				if ("1".equals(status)) {
					holder.edit.setVisibility(View.GONE);
					holder.finish.setVisibility(View.VISIBLE);
					holder.giveup.setVisibility(View.VISIBLE);

					holder.finished.setVisibility(View.GONE);
					holder.giveuped.setVisibility(View.GONE);
					holder.finishDone.setVisibility(View.GONE);
					holder.finishDoned.setVisibility(View.GONE);

				} else if ("2".equals(status)) {
					holder.edit.setVisibility(View.GONE);
					holder.finish.setVisibility(View.VISIBLE);
					holder.giveup.setVisibility(View.VISIBLE);

					holder.finished.setVisibility(View.GONE);
					holder.giveuped.setVisibility(View.GONE);
					holder.finishDone.setVisibility(View.GONE);
					holder.finishDoned.setVisibility(View.GONE);

				} else if ("3".equals(status)) {
					holder.edit.setVisibility(View.GONE);
					holder.finish.setVisibility(View.GONE);
					holder.giveup.setVisibility(View.VISIBLE);

					holder.finished.setVisibility(View.VISIBLE);
					holder.giveuped.setVisibility(View.GONE);
					holder.finishDone.setVisibility(View.VISIBLE);
					holder.finishDoned.setVisibility(View.GONE);

				} else if ("4".equals(status)) {
					holder.edit.setVisibility(View.GONE);
					holder.finish.setVisibility(View.GONE);
					holder.giveup.setVisibility(View.GONE);

					holder.finished.setVisibility(View.GONE);
					holder.giveuped.setVisibility(View.VISIBLE);
					holder.finishDone.setVisibility(View.GONE);
					holder.finishDoned.setVisibility(View.GONE);

				} else if ("5".equals(status)) {
					holder.edit.setVisibility(View.GONE);
					holder.finish.setVisibility(View.GONE);
					holder.giveup.setVisibility(View.GONE);

					holder.finished.setVisibility(View.GONE);
					holder.giveuped.setVisibility(View.GONE);
					holder.finishDone.setVisibility(View.GONE);
					holder.finishDoned.setVisibility(View.VISIBLE);
				}
				// Listeners are rebuilt on every bind so that a recycled row acts on its current
				// ticket. finish sends status 3, giveup 4, and finishDone 5.
				String ticketId = temp.getString("t_id");
				String yxqTempStr = temp.getString("date_desc");
				String peopleTempStr = temp.getString("person");
				String typeTempStr = temp.getString("period");
				holder.edit.setOnClickListener(new OnTicketEditClick(ticketId,
						yxqTempStr, peopleTempStr, typeTempStr, bzStr));
				holder.finish.setOnClickListener(new ReceivedTicketHandleListener(
						ticketId, "3"));
				holder.giveup.setOnClickListener(new ReceivedTicketHandleListener(
						ticketId, "4"));
				holder.finishDone.setOnClickListener(new ReceivedTicketHandleListener(
						ticketId, "5"));

				String face_url = temp.getString("target_face");
				// The avatar is loaded from target_face into the reused ImageView by
				// ImageHttpHelper.
				ImageHttpHelper.getInstance().setFaceImg(face_url, holder.face);
				holder.layout.setOnClickListener(new OnReceivedTicketClick(temp
						.getString("house_id"), temp.getString("target_id")));
			} catch (Exception ex) {
				// A failure while binding only logs, and the row is returned with whatever was set
				// before the error.
				Log.e("申请列表", ex.getMessage());
			}
			return convertView;
		}
	}

	/**
	 * 申请消息的响应事件
	 * 
	 * 
	 */
	public class OnReceivedTicketClick implements View.OnClickListener {
		String house_id;
		String user_id;

		public OnReceivedTicketClick(String hid, String uid) {
			house_id = hid;
			user_id = uid;
		}

		@Override
		public void onClick(View arg0) {
			DataRow thisData = new DataRow();
			thisData.set("house_id", house_id);
			thisData.set("user_id", user_id);

			Intent itt = new Intent(parant, HouseDetailActivity.class);

			Bundle bundle = new Bundle();
			// HouseDetailActivity receives both ids packed into one serializable DataRow under the
			// key "data".
			bundle.putSerializable("data", thisData); // 保存信息
			itt.putExtras(bundle);

			startActivity(itt);

			// 实现Activity切换动画效果
			parant.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);

		}

	}

	/**
	 * Opens TicketEditActivity with the ticket's raw date_desc, person, period and converted bz
	 * values as string extras.
	 */
	public class OnTicketEditClick implements View.OnClickListener {
		String ticketId;
		String yxqTempStr;
		String peopleTempStr;
		String typeTempStr;
		String bzStr;

		public OnTicketEditClick(String tid, String yxq, String p, String tp,
				String bz) {
			ticketId = tid;
			yxqTempStr = yxq;
			peopleTempStr = p;
			typeTempStr = tp;
			bzStr = bz;
		}

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(parant, TicketEditActivity.class);
			intent.putExtra("ticket_id", ticketId);
			intent.putExtra("yxq", yxqTempStr);
			intent.putExtra("person", peopleTempStr);
			intent.putExtra("type", typeTempStr);
			intent.putExtra("bz", bzStr);
			startActivity(intent);
		}
	}

	/**
	 * Caches the row's child views so getView does not call findViewById on every bind.
	 */
	static class ViewHolder {
		TextView name;// 标题
		TextView createdate;// 创建日期
		TextView bz;// 备注
		ImageView face;// 头像
		Button edit;
		Button finish;
		Button giveup;
		Button finishDone;
		TextView finished;
		TextView giveuped;
		TextView finishDoned;

		LinearLayout layout;
	}

	public class ReceivedTicketHandleListener implements View.OnClickListener {

		private String ticket_id;
		/**
		 * One of "3", "4" or "5", chosen in getView by which button this listener is attached to.
		 */
		private String type;// 处理状态

		public ReceivedTicketHandleListener(String id, String type) {
			ticket_id = id;
			this.type = type;
		}

		@Override
		public void onClick(View arg0) {
			// Sends the change as user_type 1 with the chosen status; the result arrives in
			// serviceDataBack as tTICKET_MODIFY.
			parant.beginWait("正在处理请求...");
			DataRow data = new DataRow();
			data.put("t_id", ticket_id);
			data.put("user_type", "1");
			data.put("status", type);
			service.requestForModifyTicket(data);
		}

	}

	/**
	 * Empty on purpose: paging is triggered only in onScrollStateChanged, once scrolling stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 滚动监听器
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Fires when scrolling stops with the last row visible, e.g. 20 rows with last visible
			// position 19; each such stop loads at most one more page.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// 加载更多功能的代码
				loadMoreData();
			}
			break;
		}
	}
}
