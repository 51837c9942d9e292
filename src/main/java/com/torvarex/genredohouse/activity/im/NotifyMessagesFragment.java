package com.torvarex.genredohouse.activity.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.PushMessagesManager;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.HouseDetailCommentActivity;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.recommend.DynamicDetailActivity;
import com.torvarex.genredohouse.activity.recommend.ReqDetailActivity;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows messages paged from the local database. A network refresh is followed by a reload of page
 * 1 from the database.
 */
public class NotifyMessagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ServiceDelegate {

    private static final String    TAG = "torvarex:MyMessagesActivity";
    private MainContentActivity parant;
    private View view;
    private ListView mListView;
    private DataAdapter mAdapter;
    private TextView       mEmptyView;
    private List<DataRow> mDataList = new ArrayList<DataRow>();
    /**
     * Pages are counted from 1. mTotalPage stays 0 until a database page has been read, so
     * loadMoreData does nothing before that.
     */
    private int            mCurPage = 1;
    private int            mTotalPage = 0;
    private CustService    mService;
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        parant = (MainContentActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {

        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        } else {

            view = inflater.inflate(R.layout.activity_my_messages, container, false);

            mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh1);
            mSwipeLayout.setColorSchemeColors(Color.RED,Color.BLUE,Color.YELLOW,Color.LTGRAY);
            mSwipeLayout.setOnRefreshListener(this);

            mAdapter = new DataAdapter(parant,mDataList);
            mEmptyView = (TextView)view.findViewById(R.id.empty_text);
            mListView = (ListView)view.findViewById(R.id.listview);
            mListView.setDivider(null);
            mListView.setEmptyView(mEmptyView);
            mListView.setAdapter(mAdapter);
            mListView.setOnScrollListener(this);

            mService = new CustService(1,this);

            initData();
        }

        return view;
    }


    /**
     * This runs only when logged in; otherwise the list stays empty and no request is sent. The
     * cached first page is shown if it has rows, and only an empty cache triggers a network load.
     */
    private void initData() {
        if (LocalHelper.share().isLogined()) {
            DBPage page = mService.getUserMessagesFromDB(mCurPage);
            if (page.getDataList().size()>0) {
                mDataList.addAll(page.getDataList());
                mTotalPage = page.getTotalPage();
                mAdapter.notifyDataSetChanged();
            } else {
                loadData();
            }
        }
    }
    private void loadData() {
        // Clears counter "99", which drives the notify badge in IMFragment.
        PushMessagesManager.getInstance().clearIntMessage("99");
        parant.beginWait("消息刷新中...");
        mService.requestForGetMessagesList();
    }
    private void loadMoreData() {
        if (LocalHelper.share().isLogined()) {
            // A next page is appended only while mTotalPage > mCurPage. For example, with mCurPage
            // 1 and mTotalPage 3, page 2 is appended; at 3 of 3 nothing happens.
            if (mTotalPage>mCurPage) {
                mCurPage++;
                DBPage localPage = mService.getUserMessagesFromDB(mCurPage);
                mDataList.addAll(localPage.getDataList());
                mAdapter.notifyDataSetChanged();
            }
        }

    }
    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId, int funcType) {

        // Only callbacks with funcType 2403 are handled. Other results leave the list and the wait
        // state untouched.
        if (funcType == CustService.tGET_MESSAGES_LSIT) {
            if (!isSuc) {
                Log.e(TAG, "消息列表更新失败 " + msg);
                Toast.makeText(parant, "消息列表更新失败 "+msg,Toast.LENGTH_SHORT).show();
            } else {
                // On success the list is rebuilt from database page 1 rather than from reData, and
                // paging restarts. On failure the current rows stay.
                mCurPage = 1;
                mDataList.clear();
                DBPage page = mService.getUserMessagesFromDB(mCurPage);
                mTotalPage = page.getTotalPage();
                mDataList.addAll(page.getDataList());
                mAdapter.notifyDataSetChanged();
            }
            // The wait dialog and the spinner are closed after both success and failure.
            parant.endWait();
            mSwipeLayout.setRefreshing(false);
        }

    }

    @Override
    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {

    }

    @Override
    public void onScrollStateChanged( AbsListView view, int scrollState ) {

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                /**
                 * 滑动到最后
                 */
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadMoreData();
                }

                break;

            default:
                break;
        }
    }


    private class DataAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context        context;
        private List           dataList;

        public DataAdapter(Context context, List datas) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.dataList = datas;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem( int position ) {
            return dataList.get(position);
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            ViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_my_messages_item, null);
                holder = new ViewHolder();

                holder.item = (LinearLayout) convertView.findViewById(R.id.mymessages_item_ll);
                holder.time   = (TextView) convertView.findViewById(R.id.mymessages_item_time);
                holder.content = (TextView) convertView.findViewById(R.id.mymessages_item_content);
                holder.notice   = (LinearLayout) convertView.findViewById(R.id.mymessages_item_noti);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataRow  temp = (DataRow) dataList.get(position);
            holder.time.setText( DateHelper.friendly_time(temp.getString("create_date")) );

            holder.content.setText(temp.getString("msg_content"));
            final String msg_type = temp.getString("msg_type");
            final String msg_target_id = temp.getString("msg_target_id");
            // Only the exact string "0" hides the notice. Any other value, including a null
            // msg_type, shows it.
            if (!"0".equals(msg_type)) {
                holder.notice.setVisibility(View.VISIBLE);
            } else {
                holder.notice.setVisibility(View.GONE);
            }

            // A new listener is set on every getView, so a recycled row uses the current row's
            // msg_type and msg_target_id.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    // The login state is checked at click time, not when the row was bound.
                    if (!LocalHelper.share().isLogined()) {
                        Toast.makeText(parant,"请先登陆",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(parant, LoginActivity.class);
                        startActivity(intent);
                        parant.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    } else {
                        Intent intent = new Intent();
                        // Only types 1, 2 and 3 open a screen. Other non-"0" types show the
                        // notice, but a click on them does nothing.
                        if ("1".equals(msg_type)) {
                            intent.setClass(parant, HouseDetailCommentActivity.class);
                            // The user_id comes from the logged-in user, which the check above
                            // requires.
                            intent.putExtra("user_id", LocalHelper.share().user.getData().user_id);
                            startActivity(intent);
                            parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        } else if ("2".equals(msg_type)) {
                            intent.setClass(parant, DynamicDetailActivity.class);
                            DataRow data = new DataRow();
                            data.set("sub_id", msg_target_id);
                            data.set("user_id", LocalHelper.share().user.getData().user_id);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("data", data);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        } else if ("3".equals(msg_type)) {
                            intent.setClass(parant, ReqDetailActivity.class);
                            DataRow data = new DataRow();
                            data.set("sub_id", msg_target_id);
                            data.set("user_id", LocalHelper.share().user.getData().user_id);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("data", data);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    }

                }
            });

            return convertView;
        }
    }

    /**
     * Caches a message row's child views in the row tag for reuse.
     */
    static class ViewHolder {
        LinearLayout item;
        TextView     time;
        TextView     content;
        LinearLayout notice;
    }


}
