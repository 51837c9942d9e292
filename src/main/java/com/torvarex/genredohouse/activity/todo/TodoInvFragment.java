/*
 * Shows the signed-in user's visit invitations as a pull-to-refresh list and lets the user answer
 * the ones sent to them. Data flows one way: CustService fetches from the server, the result is
 * stored locally, and serviceDataBack then reads page 1 back with getInvPageFromDB into dataList.
 * Scrolling to the bottom appends the next local page. DataAdapter renders dataList directly, so
 * every change to that list must be followed by notifyDataSetChanged. Answer buttons send a handle
 * request, and a successful answer triggers a full reload.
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

public class TodoInvFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		AbsListView.OnScrollListener, ServiceDelegate {
	public CustService service;
	private ListView listView;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Shared by the fragment and DataAdapter; getCount, getItem and getView all read this list, so
	 * it must be mutated in place (clear/addAll) and never reassigned, or the adapter would keep
	 * showing the old instance.
	 */
	private List<DataRow> dataList = new ArrayList<DataRow>();
	private TextView mEmptyView;
	private DataAdapter adapter;
	/**
	 * One-based index of the last local page already appended to dataList; totalPage is the page
	 * count reported by the most recent DB query, 0 when nothing is loaded.
	 */
	private int curPage = 1;
	private int totalPage = 0;
	private static final String TAG = "torvarex:TodoInvFragment";
	private MainContentActivity parant;
	/**
	 * Lets onCreateView decide on an initial load only once, even though the view is rebuilt each
	 * time the fragment returns from the back stack.
	 */
	boolean isFirstLoad = true;
	/**
	 * Set from outside through setIsNeedRefresh and consumed in onResume, so a reload request
	 * survives until the fragment is visible again.
	 */
	private boolean isNeedFresh = false;

	public TodoInvFragment() {

	}

	/**
	 * Sets parant, service and adapter; onCreate sets them when the system recreates the fragment
	 * with the no-argument constructor. The adapter must exist before loadLocalData so that the
	 * first notifyDataSetChanged reaches it.
	 */
	public TodoInvFragment(MainContentActivity pr) {
		parant = pr;
		service = new CustService(1, this);
		adapter = new DataAdapter(parant, dataList);
		loadLocalData();
	}

	/**
	 * Fills the list from the local store only, with no network call. A non-empty page replaces
	 * dataList and updates totalPage but leaves curPage unchanged. An empty page resets both
	 * counters. Not logged in means nothing changes at all.
	 */
	public void loadLocalData() {
		if (LocalHelper.share().isLogined()) {
			DBPage page = service.getInvPageFromDB(null, 1);
			if (page.getDataList().size() > 0) {
				dataList.clear();
				dataList.addAll(page.getDataList());
				totalPage = page.getTotalPage();
			} else {
				dataList.clear();
				curPage = 1;
				totalPage = 0;
			}
			// The adapter is null only if this runs before the adapter is created, in which case
			// there is nothing to notify yet.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		}
	}

	// ===================================================================================================
	// Fragment 部分代码
	// ===================================================================================================
	@Override
	public void onCreate(final Bundle savedInstanceState) {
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
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_todo_inv, container,
				false);
		try {
			// empty
			mEmptyView = (TextView) view.findViewById(R.id.empty_text);
			// ListView
			listView = (ListView) view.findViewById(R.id.listview);
			// The same adapter instance is reattached on every view rebuild, so rows loaded
			// earlier reappear without a new query.
			listView.setAdapter(adapter);
			listView.setOnScrollListener(this);
			// When dataList is empty, the ListView shows this text instead of rows.
			listView.setEmptyView(mEmptyView);
			// swipe
			swipeLayout = (SwipeRefreshLayout) view
					.findViewById(R.id.swipe_refresh);
			swipeLayout.setColorSchemeColors(Color.RED, Color.BLUE,
					Color.YELLOW, Color.LTGRAY);
			swipeLayout.setOnRefreshListener(this);// refresh

			if (isFirstLoad) {
				isFirstLoad = false;
				// With local rows already present from loadLocalData, the cached list is shown and
				// no server request is made; only an empty cache triggers reloadData on first
				// display.
				if (dataList.size() < 1) {
					reloadData();
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			// A failure here still returns the inflated view, so the fragment shows an unbound
			// layout rather than crashing.
			Log.e(TAG, "列表初始化失败", e);
		}
		return view;
	}

	public void setIsNeedRefresh(boolean b) {
		isNeedFresh = b;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (parant != null) {
			// The flag is cleared before reloading, so one setIsNeedRefresh(true) causes exactly
			// one reload.
			if (isNeedFresh) {
				isNeedFresh = false;
				reloadData();
			}
		}

	}

	// ---------------------------------------
	// 下拉刷新
	// ---------------------------------------
	@Override
	public void onRefresh() {
		// loadData returns silently when logged out, and no callback would then stop the spinner,
		// so it is stopped here by hand.
		if (!LocalHelper.share().isLogined()) {
			swipeLayout.setRefreshing(false);
			parant.showMsg("请先登陆");
			return;
		}
		reloadData();
	}

	// ---------------------------------------
	// 功能 刷新 处理
	// ---------------------------------------
	public void reloadData() {
		loadData();
	}

	/**
	 * Appends the next local page only while pages remain. Example: totalPage 3 and curPage 1
	 * appends page 2; at curPage 3 the call does nothing.
	 */
	private void loadMoreData() {
		if (!LocalHelper.share().isLogined())
			return;
		// 本地取
		if (totalPage > curPage) {
			curPage++;
			DBPage localPage = service.getInvPageFromDB(null, curPage);
			dataList.addAll(localPage.getDataList());
			adapter.notifyDataSetChanged();
		}
	}

	// ---------------------------------------
	// 向服务器请求邀请列表，结果在 serviceDataBack 中处理
	// ---------------------------------------
	public void loadData() {
		if (!LocalHelper.share().isLogined())
			return;
		// The wait indicator is closed in serviceDataBack, so it stays up until the request
		// answers.
		parant.beginWait("正在更新数据....");
		service.requestForInvList();
	}

	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// Only the two request types this fragment issues are handled; any other funcType is
		// ignored and leaves the wait indicator as it is.
		if (funcType == CustService.tINV_GET) {
			if (isSuc == false) {
				Log.e(TAG, "做客邀请列表获取失败 " + msg);
				parant.showMsg("更新没有成功[" + msg + "]");
			} else {
				// A successful fetch discards any appended pages and restarts paging from page 1
				// of the freshly stored data.
				curPage = 1;
				dataList.clear();
				DBPage page = service.getInvPageFromDB(null, curPage);
				listView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.INVISIBLE);
				totalPage = page.getTotalPage();
				dataList.addAll(page.getDataList());
				adapter.notifyDataSetChanged();
			}
			// Runs on both success and failure, so the wait dialog and the pull-to-refresh spinner
			// always close after a list request.
			parant.endWait();
			swipeLayout.setRefreshing(false);
		} else if (funcType == CustService.tINV_HANDLE) {
			if (isSuc == false) {
				Log.e(TAG, "做客邀请列表处理失败 " + msg);
			} else {
				// 页面数据进行调整
				reloadData();
			}
			parant.endWait();
		}
	}

	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView msg;
		TextView sqsj;
		TextView appling;
		TextView considering;
		ImageView face;
		Button agree, consider, refuse;
		TextView agreed, refused;
		LinearLayout layout;
	}

	public class DataAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		/**
		 * Keeps the context only for inflating rows; row data comes from the enclosing fragment's
		 * dataList.
		 */
		public DataAdapter(Context context, List datas) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();// 返回数组的长度
		}

		@Override
		public Object getItem(int arg0) {
			return dataList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// position 位置 ，自动生成 0 开始
			ViewHolder holder;
			// A null convertView means a new row: inflate it and attach a holder. Otherwise the
			// recycled row's holder is reused, and every field below must be reset because it
			// still shows the previous row.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.fragment_todo_inv_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.invitation_name);
				holder.msg = (TextView) convertView
						.findViewById(R.id.invitation_msg);
				holder.sqsj = (TextView) convertView
						.findViewById(R.id.invitation_sqsj);
				holder.appling = (TextView) convertView
						.findViewById(R.id.invitation_appling);
				holder.considering = (TextView) convertView
						.findViewById(R.id.invitation_considering);
				holder.face = (ImageView) convertView
						.findViewById(R.id.invitation_face);
				holder.agree = (Button) convertView
						.findViewById(R.id.invitation_agree);
				holder.consider = (Button) convertView
						.findViewById(R.id.invitation_consider);
				holder.refuse = (Button) convertView
						.findViewById(R.id.invitation_refuse);
				holder.agreed = (TextView) convertView
						.findViewById(R.id.invitation_agreed);
				holder.refused = (TextView) convertView
						.findViewById(R.id.invitation_refused);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.invitation_title_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				DataRow temp = dataList.get(position);// 取到该位置的数据
				String user_name = StringHelper.ToDBC(temp
						.getString("user_name"));
				String state = temp.getString("status");// 1等待处理，2再考虑，3同意，4拒绝
				String yxqStr = StringHelper.ToDBC(temp
						.getString("date_desc"));
				String peopleStr = StringHelper
						.ToDBC(temp.getString("person"));
				String bzStr = StringHelper.ToDBC(temp.getString("bz"));
				String periodStr = temp.getString("period");
				holder.sqsj.setText(String.format(
						getResources().getString(R.string.invitation_zksj),
						DateHelper.friendly_time(temp
								.getString("create_date"))));

				String face_url;
				String friend_id;
				String friend_name;
				String color;
				String msg;
				// Compares the row's user_id with the logged-in user's id. A match means the
				// current user sent the invitation, so the other party is the target_* columns;
				// otherwise the other party is the user_* columns.
				if (temp.getString("user_id").equals(
						LocalHelper.share().user.getData().user_id)) {// 我是申请者
					face_url = temp.getString("target_face");// 用户头像
					friend_id = temp.getString("target_id");
					friend_name = StringHelper.ToDBC(temp
							.getString("target_name"));
					color = "#53d4b8";
					holder.name
							.setText(Html.fromHtml("<font color='" + color
									+ "'>" + periodStr + "</font>" + "申请"));
					msg = "&nbsp;&nbsp;&nbsp;&nbsp;<font color='" + color
							+ "'>" + user_name + "</font> ";
					// Picks between two sentence layouts depending on whether date_desc contains
					// 有效: without it, the date is placed before the visit; with it, the date is
					// appended after.
					if (yxqStr.indexOf("有效") < 0) {
						msg = msg + "申请于<font color='" + color + "'>" + yxqStr
								+ "</font>前 <font color='" + color + "'>"
								+ peopleStr + "</font>到<font color='" + color
								+ "'>" + friend_name + "</font>家" + periodStr
								+ "，";
					} else {
						msg = msg + "申请 <font color='" + color + "'>"
								+ peopleStr + "</font>到<font color='" + color
								+ "'>" + friend_name + "</font>家" + periodStr
								+ "，申请<font color='" + color + "'>" + yxqStr
								+ "</font>，";
					}
					// 是谁家做客，就是朋友做客
					msg = msg + "<u>同时邀请" + friend_name + "到家来" + periodStr
							+ "</u>"
							+ "<br>&nbsp;&nbsp;&nbsp;&nbsp;留言： <font color='"
							+ color + "'>" + bzStr + "</font>  ";
					holder.msg.setText(Html.fromHtml(msg));
					holder.layout.setOnClickListener(new OnClickFace(temp
							.getString("target_id")));

					// The sender can't answer their own invitation, so the three action buttons
					// are always hidden and only a status label is shown.
					holder.agree.setVisibility(View.GONE);
					holder.consider.setVisibility(View.GONE);
					holder.refuse.setVisibility(View.GONE);
					// Each status branch sets every label explicitly because the row may be
					// recycled; a status outside 1–4 leaves the labels as the previous row set
					// them.
					if ("1".equals(state)) {
						holder.appling.setVisibility(View.VISIBLE);
						holder.considering.setVisibility(View.GONE);
						holder.agreed.setVisibility(View.GONE);
						holder.refused.setVisibility(View.GONE);
					} else if ("2".equals(state)) {
						holder.appling.setVisibility(View.GONE);
						holder.considering.setVisibility(View.VISIBLE);
						holder.agreed.setVisibility(View.GONE);
						holder.refused.setVisibility(View.GONE);
					} else if ("3".equals(state)) {
						holder.appling.setVisibility(View.GONE);
						holder.considering.setVisibility(View.GONE);
						holder.agreed.setVisibility(View.VISIBLE);
						holder.refused.setVisibility(View.GONE);
					} else if ("4".equals(state)) {
						holder.appling.setVisibility(View.GONE);
						holder.considering.setVisibility(View.GONE);
						holder.agreed.setVisibility(View.GONE);
						holder.refused.setVisibility(View.VISIBLE);
					}
				} else {// 我是被申请者 user_id target_id
					color = "#ffa000";
					holder.name
							.setText(Html.fromHtml("<font color='" + color
									+ "'>" + periodStr + "</font>" + "申请"));
					msg = "&nbsp;&nbsp;&nbsp;&nbsp;<font color='" + color
							+ "'>" + StringHelper.ToDBC(temp.getString("user_name")) + "</font>";
					if (yxqStr.indexOf("有效") < 0) {
						msg = msg + "申请于<font color='" + color + "'>" + yxqStr
								+ "</font>前 <font color='" + color + "'>"
								+ peopleStr + "</font>到<font color='" + color
								+ "'>" + StringHelper.ToDBC(temp.getString("target_name")) + "</font>家"
								+ periodStr + "，";
					} else {
						msg = msg + "申请 <font color='" + color + "'>"
								+ peopleStr + "</font>到<font color='" + color
								+ "'>" + StringHelper.ToDBC(temp.getString("target_name")) + "</font>家"
								+ periodStr + "，申请<font color='" + color + "'>" + yxqStr
								+ "</font>，";
					}
					// 是谁家做客，就是朋友做客
					msg = msg + "<u>同时邀请" + StringHelper.ToDBC(temp.getString("target_name")) + "到家来" + periodStr
							+ "</u>"
							+ "<br>&nbsp;&nbsp;&nbsp;&nbsp;留言：<font color='"
							+ color + "'>" + bzStr + "</font> ";
					holder.msg.setText(Html.fromHtml(msg));
					holder.layout.setOnClickListener(new OnClickFace(temp
							.getString("user_id")));

					face_url = temp.getString("user_face");// 用户头像
					friend_id = temp.getString("user_id");
					friend_name = temp.getString("user_name");

					// For the recipient, status 1 and 2 both offer all three buttons, and status 2
					// also shows the reconsidering label; 3 and 4 show only the final label.
					if ("1".equals(state)) {
						holder.agree.setVisibility(View.VISIBLE);
						holder.consider.setVisibility(View.VISIBLE);
						holder.refuse.setVisibility(View.VISIBLE);
						holder.appling.setVisibility(View.GONE);
						holder.considering.setVisibility(View.GONE);
						holder.agreed.setVisibility(View.GONE);
						holder.refused.setVisibility(View.GONE);
					} else if ("2".equals(state)) {
						holder.agree.setVisibility(View.VISIBLE);
						holder.consider.setVisibility(View.VISIBLE);
						holder.refuse.setVisibility(View.VISIBLE);
						holder.appling.setVisibility(View.GONE);
						holder.considering.setVisibility(View.VISIBLE);
						holder.agreed.setVisibility(View.GONE);
						holder.refused.setVisibility(View.GONE);
					} else if ("3".equals(state)) {
						holder.agree.setVisibility(View.GONE);
						holder.consider.setVisibility(View.GONE);
						holder.refuse.setVisibility(View.GONE);
						holder.appling.setVisibility(View.GONE);
						holder.considering.setVisibility(View.GONE);
						holder.agreed.setVisibility(View.VISIBLE);
						holder.refused.setVisibility(View.GONE);
					} else if ("4".equals(state)) {
						holder.agree.setVisibility(View.GONE);
						holder.consider.setVisibility(View.GONE);
						holder.refuse.setVisibility(View.GONE);
						holder.appling.setVisibility(View.GONE);
						holder.considering.setVisibility(View.GONE);
						holder.agreed.setVisibility(View.GONE);
						holder.refused.setVisibility(View.VISIBLE);
					}
				}
				// The listeners are replaced on every bind so a recycled row acts on its current
				// inv_id; the codes "3", "2" and "4" match the status values shown above.
				holder.agree.setOnClickListener(new ApplyHandleListener("3",
						temp.getString("inv_id"), friend_id, friend_name,
						face_url, ""));
				holder.consider.setOnClickListener(new ApplyHandleListener("2",
						temp.getString("inv_id"), friend_id, friend_name,
						face_url, ""));
				holder.refuse.setOnClickListener(new ApplyHandleListener("4",
						temp.getString("inv_id"), friend_id, friend_name,
						face_url, ""));
				// face_url is the other party's avatar: target_face for the sender, user_face for
				// the recipient.
				ImageHttpHelper.getInstance().setFaceImg(face_url, holder.face);
			} catch (Exception e) {
				Log.e("申请列表", e.getMessage());
			}
			return convertView;
		}
	}

	/**
	 * Holds one invitation and the requested status code. onClick passes only inv_id and the code
	 * to the service, and the result comes back in serviceDataBack as tINV_HANDLE.
	 */
	public class ApplyHandleListener implements View.OnClickListener {
		String type, inv_id;
		String friend_id, friend_name, friend_face, content;

		public ApplyHandleListener(String type, String invId, String friendId,
				String friendName, String friendFace, String content) {
			this.inv_id = invId;
			this.type = type;
			this.friend_id = friendId;
			this.friend_name = friendName;
			this.friend_face = friendFace;
			this.content = content;
		}

		@Override
		public void onClick(View arg0) {
			// The wait indicator is shown before the code is checked, so a type other than "2",
			// "3" or "4" leaves it up with no request sent.
			parant.beginWait("正在处理请求...");
			if ("3".equals(type)) {
				service.requestForHandleInv(inv_id, "3");
			} else if ("4".equals(type)) {
				service.requestForHandleInv(inv_id, "4");
			} else if ("2".equals(type)) {
				service.requestForHandleInv(inv_id, "2");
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
			// 已经停止滚动
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				loadMoreData();
			}
			break;
		}
	}

	public class OnClickFace implements View.OnClickListener {
		String target_user_id;

		public OnClickFace(String uid) {
			this.target_user_id = uid;
		}

		@Override
		public void onClick(View arg0) {
			// HouseDetailActivity receives a DataRow holding only user_id, under the "data" extra.
			DataRow thisData = new DataRow();
			thisData.set("user_id", target_user_id);
			Intent itt = new Intent(parant, HouseDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", thisData);
			itt.putExtras(bundle);
			startActivity(itt);
			// The transition override must follow startActivity to apply to this launch.
			parant.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		}
	}

}
