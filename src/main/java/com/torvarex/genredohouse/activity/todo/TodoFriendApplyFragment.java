/*
 * Shows the signed-in user's friend applications in a paged list with pull-to-refresh. A refresh
 * sends a request through CustService, which holds this fragment as its delegate. serviceDataBack
 * then replaces the list with page 1 of the local store. Scrolling to the last row appends further
 * pages from the local store only. Each row is drawn one way if the current user sent the
 * application and another way if they received it. Accept and refuse buttons send a handle
 * request, and when that succeeds the whole list is reloaded.
 */
package com.torvarex.genredohouse.activity.todo;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.PushMessagesManager;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class TodoFriendApplyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
AbsListView.OnScrollListener,
ServiceDelegate
{
    private static final String TAG = "torvarex:TodoFriendApplyFragment";

    /**
     * Shared list: DataAdapter reads this field directly. Every change here must be followed by
     * notifyDataSetChanged so the ListView matches it.
     */
    private List<DataRow> dataList = new ArrayList<DataRow>();
    private MainContentActivity parant;
    private SwipeRefreshLayout swipeLayout;
    private DataAdapter adapter;
    private ListView listView;
    private TextView mEmptyView;
    /**
     * curPage is 1-based and totalPage comes from the last DBPage read. Paging continues only
     * while totalPage > curPage, so with totalPage 3 and curPage 1 two more pages can be appended.
     */
    private int curPage = 1;
    private int totalPage = 0;
    /**
     * One-shot flag; onResume clears it before reloading, so each setIsNeedRefresh(true) gives at
     * most one reload.
     */
    private boolean isNeedFresh = false;
    /**
     * Created in onCreate with this fragment as the delegate. It stays null until then, which
     * loadLocalData guards against.
     */
    public CustService service;

    // 从本地数据库加载第一页数据
    public void loadLocalData()
    {
        if (!LocalHelper.share().isLogined()) return;
        if (null == service) return;

        // Both branches reset curPage to 1, so the next scroll-load starts from page 2. An empty
        // page sets totalPage to 0, so loadMoreData then does nothing.
        DBPage page = service.getFriendApplyFromDB(1);
        if (page.getDataList().size() > 0) {
            dataList.clear();
            dataList.addAll(page.getDataList());
            curPage = 1;
            totalPage = page.getTotalPage();
        } else {
            dataList.clear();
            curPage = 1;
            totalPage = 0;
        }
        // The adapter is null before onCreateView. The loaded rows are kept and shown later,
        // because onCreateView notifies when dataList is not empty.
        if (null != adapter) adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host must be a MainContentActivity, or the cast throws; parant supplies the wait
        // dialog and messages.
        parant = (MainContentActivity) this.getActivity();
        service = new CustService(1,this);
    }

    /**
     * Per-instance flag. When the view is recreated for the same fragment, no request is sent and
     * the rows already held are reused.
     */
    boolean isFirstLoad = true;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_todo_friend,container,false);
        try {
            mEmptyView = (TextView)view.findViewById(R.id.empty_text);
            listView = (ListView)view.findViewById(R.id.listview);
            // The list passed here is the same dataList field the adapter reads through getCount
            // and getItem.
            adapter = new DataAdapter(parant, dataList);
            //去掉每行listview的分割线
            listView.setDivider(null);
            listView.setAdapter(adapter);
            // The ListView switches to this text whenever the adapter count is zero.
            listView.setEmptyView(mEmptyView);
            listView.setOnScrollListener(this);

            swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
            swipeLayout.setColorSchemeColors(
                    android.graphics.Color.RED,
                    android.graphics.Color.BLUE,
                    android.graphics.Color.YELLOW,
                    android.graphics.Color.LTGRAY
            );
            swipeLayout.setOnRefreshListener(this);

            // On the first view only, request from the service if nothing was loaded yet (for
            // example by loadLocalData), otherwise just redraw the held rows.
            if (isFirstLoad) {
                isFirstLoad = false;
                if (dataList.size() < 1) {
                    reloadData();
                }
                else {
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            return view;
        }

        return view;
    }

    public void setIsNeedRefresh(boolean isNeedRefresh) {
        isNeedFresh = isNeedRefresh;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // parant is set in onCreate, so the check holds once the fragment is attached.
        if (null != parant && isNeedFresh) {
            isNeedFresh = false;
            reloadData();
        }
    }

    //SwipeRefreshLayout.OnRefreshListener 接口实现
    @Override
    public void onRefresh() {
        // With no request sent, the callback that would stop the spinner never runs, so the
        // spinner is stopped here.
        if (!LocalHelper.share().isLogined()) {
            swipeLayout.setRefreshing(false);
            parant.showMsg("请先登陆");
            return;
        }
        reloadData();
    }

    /**
     * A single entry point for callers. It currently does the same as loadData.
     */
    public void reloadData() {
        loadData();
    }

    private void loadMoreData()
    {
        if (!LocalHelper.share().isLogined()) return;

        // Pages after the first come from the local store only, with no request. Rows are
        // appended, so the list grows by one page per scroll to the bottom.
        if (totalPage > curPage)
        {
            curPage++;
            DBPage localPage = service.getFriendApplyFromDB(curPage);
            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();
        }
    }

    // 需要联网的重新读取数据
    public void loadData()
    {
        if (!LocalHelper.share().isLogined()) {
            return;
        }

        PushMessagesManager.getInstance().clearIntMessage("1");
        // The wait dialog begun here is ended in the tFRIEND_APPLY_GET branch of serviceDataBack,
        // on success and on failure.
        parant.beginWait("正在更新数据....");
        service.requestForGetFriendApply();
    }

    @Override
    public void serviceDataBack(RetData data, boolean isSuc, String msg, int serviceId, int funcType)
    {
        // Other funcType values are ignored.
        if(funcType == CustService.tFRIEND_APPLY_GET) {
            if (!isSuc) {
                Log.e(TAG, "好友申请列表更新失败 " + msg);
                parant.showMsg("更新没有成功[" + msg + "]");
            }
            else {
                // 加载本地数据
                curPage = 1;
                // On success the list is rebuilt from page 1 of the local store and totalPage is
                // re-read, so paging restarts from this fresh snapshot.
                dataList.clear();
                DBPage page = service.getFriendApplyFromDB(curPage);
                // The empty text is hidden even when the new page has no rows.
                listView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.INVISIBLE);
                totalPage = page.getTotalPage();
                dataList.addAll(page.getDataList());
                adapter.notifyDataSetChanged();
            }
            // Runs on both outcomes, so the wait dialog and the pull spinner always stop after a
            // list request returns.
            parant.endWait();
            swipeLayout.setRefreshing(false);

        }
        else if(funcType == CustService.tFRIEND_APPLY_HANDLE) {
            // After an accept or refuse succeeds, the whole list is requested again so the row's
            // new state is shown. A failure is only logged.
            if (isSuc) {
                reloadData();
            }
            else
            {
                Log.e(TAG, "好友申请处理失败 " + msg);
            }
            parant.endWait();
        }
    }

    // AbsListView.OnScrollListener 接口实现
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
        // Only the idle state is acted on, so paging happens once scrolling stops, not on every
        // frame.
        switch (scrollState)
        {
            case SCROLL_STATE_IDLE:
                //滚动到最后一行，加载下一页的记录
                if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1))
                {
                    loadMoreData();
                }
                break;
        }
    }

    /**
     * Binds each DataRow to a row view. Count and items come from the fragment's dataList.
     */
    public class DataAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public DataAdapter(Context context, List data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is its position, so ids change when rows are inserted above.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // Row views are inflated once and their child views are cached in a ViewHolder kept as
            // the tag, so recycled rows skip the lookups.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.fragment_todo_friend_item, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.todo_item_name);
                holder.msg = (TextView) convertView.findViewById(R.id.todo_item_msg);
                holder.time = (TextView) convertView.findViewById(R.id.todo_item_time);
                holder.face = (ImageView) convertView.findViewById(R.id.todo_item_face);
                holder.dealwith = (Button) convertView.findViewById(R.id.todo_item_dealwith);
                holder.appling = (TextView) convertView.findViewById(R.id.todo_item_state_applying);
                holder.agreed = (TextView)convertView.findViewById(R.id.todo_item_state_agreed);
                holder.disagree = (Button) convertView.findViewById(R.id.todo_item_deal_no);
                holder.disagreed = (TextView)convertView.findViewById(R.id.todo_item_state_disagreed);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every path below sets the visibility of all five state widgets, because a recycled
            // view still carries the previous row's visibility.
            DataRow temp = dataList.get(position);

            holder.msg.setText("理由："+temp.getString("content"));
            holder.time.setText(temp.getString("req_date"));
            String state = temp.getString("state");
            String req_id = temp.getString("req_id");
            String target_user_id = "";
            // A row whose user_id is the logged-in user's id was sent by the current user. The
            // target is then friend_id; otherwise it is the sender's user_id.
            if (temp.getString("user_id").equals(LocalHelper.share().user.getData().user_id)) {
                // 自己申请加别人
                target_user_id = temp.getString("friend_id");

                // 头像显示被申请的朋友
                ImageHttpHelper.getInstance().setFaceImg(temp.getString("friend_face"),holder.face);
                holder.name.setText(Html.fromHtml("申请加<font color='#53d4b8'>"+ temp.getString("friend_name")+"</font>为好友"));

                holder.dealwith.setVisibility(View.GONE);
                holder.disagree.setVisibility(View.GONE);
                // State "1" means pending and "3" refused. Any other value, including null or
                // empty, falls through to the agreed display.
                if ("1".equals(state)) {
                    // 申请中
                    holder.appling.setVisibility(View.VISIBLE);
                    holder.agreed.setVisibility(View.GONE);
                    holder.disagreed.setVisibility(View.GONE);
                }
                else if ("3".equals(state)) {
                    // 拒绝
                    holder.appling.setVisibility(View.INVISIBLE);
                    holder.agreed.setVisibility(View.GONE);
                    holder.disagreed.setVisibility(View.VISIBLE);
                }
                else
                {
                    // 同意
                    holder.appling.setVisibility(View.GONE);
                    holder.agreed.setVisibility(View.VISIBLE);
                    holder.disagreed.setVisibility(View.GONE);
                }
            }
            else
            {
                // 别人申请加自己，头像显示申请人
                target_user_id = temp.getString("user_id");
                ImageHttpHelper.getInstance().setFaceImg(temp.getString("user_face"),holder.face);
                holder.name.setText(Html.fromHtml("<font color='#ffa000'>"+temp.getString("user_name")+"</font>申请加你为好友"));
                holder.appling.setVisibility(View.GONE);
                if ("1".equals(state)) {
                    // 申请中
                    holder.dealwith.setVisibility(View.VISIBLE);
                    holder.disagree.setVisibility(View.VISIBLE);
                    holder.agreed.setVisibility(View.GONE);
                    holder.disagreed.setVisibility(View.GONE);

                    // New listeners are made on each bind, so a recycled button always acts on the
                    // current row's req_id. The value "2" is sent for accept and "3" for refuse,
                    // the same codes the state checks read.
                    holder.dealwith.setOnClickListener(new ApplyHandleListener(req_id, "2"));
                    holder.disagree.setOnClickListener(new ApplyHandleListener(req_id, "3"));
                }
                else if ("3".equals(state)) {
                    // 拒绝
                    holder.dealwith.setVisibility(View.GONE);
                    holder.disagree.setVisibility(View.GONE);
                    holder.agreed.setVisibility(View.GONE);
                    holder.disagreed.setVisibility(View.VISIBLE);
                }
                else {
                    // 已同意
                    holder.dealwith.setVisibility(View.GONE);
                    holder.disagree.setVisibility(View.GONE);
                    holder.agreed.setVisibility(View.VISIBLE);
                    holder.disagreed.setVisibility(View.GONE);
                }
            }
            // Tapping the face opens the page of the other party, not the current user.
            holder.face.setOnClickListener(new OnFriendApplyClick(target_user_id));
            return convertView;
        }
    }

    /**
     * Builds a DataRow holding only user_id and passes it as the serializable "data" extra to
     * HouseDetailActivity, with a right-to-left slide.
     */
    public class OnFriendApplyClick implements View.OnClickListener {
        String user_id;
        public OnFriendApplyClick(String user_id) {
            this.user_id = user_id;
        }

        @Override
        public void onClick(View v) {
            DataRow thisData = new DataRow();
            thisData.set("user_id",user_id);
            Intent itt = new Intent(parant, HouseDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", thisData );
            itt.putExtras(bundle);

            startActivity(itt);
            parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * The wait dialog begun here is ended in the tFRIEND_APPLY_HANDLE branch of serviceDataBack,
     * which also reloads the list on success.
     */
    public class ApplyHandleListener implements View.OnClickListener {
        String req_id;
        String state;
        public ApplyHandleListener(String req_id, String state) {
            this.req_id = req_id;
            this.state = state;
        }
        @Override
        public void onClick(View v) {
            parant.beginWait("正在处理好友请求...");
            service.requestForHandleFriendApply(req_id,state);
        }
    }

    /**
     * Static so it holds no reference to the fragment. One instance per inflated row view, stored
     * as that view's tag.
     */
    static class ViewHolder {
        TextView name;
        TextView msg;
        TextView disagreed;
        TextView agreed;
        TextView appling;
        TextView time;
        Button dealwith;
        Button disagree;
        ImageView face;
    }

}
