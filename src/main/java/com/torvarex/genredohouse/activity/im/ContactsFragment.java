package com.torvarex.genredohouse.activity.im;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.im.IMHelper;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.IMDataService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ServiceDelegate {


    //联系人列表
    public IMDataService  service;
    private List<DataRow> friendList = new ArrayList<>();
    public FriendAdapter friendAdapter ;
    private TextView mEmptyView ;
    private ListView     friendListView;

    private MainContentActivity parant;
    private View view;
    private SwipeRefreshLayout   mSwipeLayout;
    public CustService           custService;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        parant = (MainContentActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {

        // The view is kept in an instance field, so later onCreateView calls of this instance reuse
        // it instead of inflating again. A View can have only one parent, so it is detached from its old
        // container before being returned.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        } else {

            view = inflater.inflate(R.layout.activity_contact, container, false);

            service    = new IMDataService(1, this);
            custService = new CustService(2,this);

            mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh1);
            mSwipeLayout.setColorSchemeColors(Color.RED,Color.BLUE,Color.YELLOW,Color.LTGRAY);
            mSwipeLayout.setOnRefreshListener(this);
            mEmptyView = (TextView)view.findViewById(R.id.empty_text);

            friendListView = (ListView) view.findViewById(R.id.contact_list);
            // The adapter holds this same friendList instance. Change it with clear/addAll only;
            // never reassign it, or the adapter keeps the old list.
            friendAdapter = new FriendAdapter(parant, friendList);
            friendListView.setDivider(null);
            friendListView.setEmptyView(mEmptyView);
            friendListView.setAdapter(friendAdapter);
            friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int i, long l ) {
                    // Guards against a click position at or past the current list size.
                    if (friendList.size() > i) {

                        DataRow     thisData = friendList.get(i);
                        String      userId = thisData.getString("friend_id");
                        String      userName = thisData.getString("friend_name");

                        IMHelper.share().goChattingWith(parant,userId,userName);
                    }
                }
            });

            // Only the first inflation triggers a load. A reused view keeps the list it already
            // shows.
            reLoadData();

        }

       return view;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Copies IMHelper's cached friends into the list without notifying the adapter. Callers must
     * call notifyDataSetChanged themselves.
     */
    public void doLoadData() {

        friendList.clear();
        friendList.addAll(IMHelper.share().getFriendList());
    }

    public void reLoadData() {
        //--------------------- 开始刷新数据
        parant.beginWait("正在更新好友列表...");
        // The result arrives in serviceDataBack with serviceId 1, which closes the wait dialog
        // opened here.
        service.requestForContact();
    }


    @Override
    public void serviceDataBack( RetData reData, boolean isSuc, String msg, int serviceId, int funcType ) {

        // Only callbacks from the IMDataService created with id 1 are handled here. Callbacks from
        // the CustService with id 2 fall through.
        if (serviceId == 1) {
            //---------------------- 刷新与加载数据回调
            parant.endWait();
            // The wait dialog and the refresh spinner are closed on every id-1 callback, whatever
            // funcType or outcome.
            mSwipeLayout.setRefreshing(false);

            if (funcType == IMDataService.tGET_CONTACT) {
                if (isSuc) {

                    List<DataRow> list = reData.getData();
                    // A null or empty result keeps the current list instead of clearing it.
                    if (list != null && list.size() > 0) {

                        friendList.clear();
                        friendList.addAll(reData.getData());
                        friendAdapter.notifyDataSetChanged();
                        // Stores the refreshed list in IMHelper, which is where doLoadData reads
                        // from.
                        IMHelper.share().updateFriendList(friendList);
                    }
                } else {
                    parant.showMsg(msg);
                }
            }
        }
    }

    @Override
    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {

    }

    @Override
    public void onScrollStateChanged( AbsListView view, int scrollState ) {

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                view.getLastVisiblePosition();
                view.getCount();
                break;

            default:
                break;
        }
    }

    @Override
    public void onRefresh() {

        reLoadData();

    }

    /**
     * Row data comes from the list passed to the constructor, read by position.
     */
    public class FriendAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context        context;
        private List           friendList;

        public FriendAdapter(Context context, List datas) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.friendList = datas;
        }

        @Override
        public int getCount() {
            return friendList.size();
        }

        @Override
        public Object getItem( int position ) {
            return friendList.get(position);
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            ViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_contact_friend, null);
                holder      = new ViewHolder();

                holder.face  = (ImageView) convertView.findViewById(R.id.friend_face);
                holder.name  = (TextView) convertView.findViewById(R.id.friend_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataRow temp = (DataRow) friendList.get(position);
            // setFaceImg shows the default face for an empty face value, so a recycled row does not
            // keep another friend's face.
            ImageHttpHelper.getInstance().setFaceImg(temp.getString("friend_face"), holder.face);

            holder.name.setText(temp.getString("friend_name"));

            return convertView;
        }
    }

    /**
     * Caches the row's child views in the row tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView face;
        TextView name;
    }
}
