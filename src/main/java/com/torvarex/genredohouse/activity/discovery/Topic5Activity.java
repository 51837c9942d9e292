/*
 * Shows a paged house list from HouseInfoService, with pull-to-refresh and paging when scrolled to
 * the bottom. A refresh empties the list and asks the service for page curPage. The answer arrives
 * in serviceDataBack, which reads that page through getHouseQueryTopic5 and appends it. Later
 * pages are read directly while curPage is below totalPage. The search button only opens
 * RecommendSearchActivity; this screen applies no filter of its own.
 */
package com.torvarex.genredohouse.activity.discovery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.BaseActivity;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.HouseItemAdapter;
import com.torvarex.genredohouse.activity.recommend.RecommendSearchActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class Topic5Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,AbsListView.OnScrollListener,ServiceDelegate {

    private SwipeRefreshLayout swipeLayout;
    private ListView listView;
    private HouseItemAdapter adapter;
    private HouseInfoService service;
    String style = "";
    String makeup = "";
    String keyword = "";
    String city = "";
    String area = "";
    String living_room = "";
    /**
     * Backing list shared with the adapter. Each change is followed by notifyDataSetChanged.
     */
    private List<DataRow> dataList = new ArrayList<DataRow>();

    /**
     * One-based index of the last page appended.
     */
    private int curPage = 1;
    /**
     * Stays 0 until the first result arrives, so scroll paging is a no-op before then.
     */
    private int totalPage = 0;

    private ImageView mBack;
    private Button mSearch;

    @Override
    protected void viewDidLoad(Bundle savedInstanceState) {
        setContentView(R.layout.discovery_topic5);
        service = new HouseInfoService(1,this);
        adapter = new HouseItemAdapter(this,dataList);
        initView();
        // dataList starts empty, so the first server load always runs when the screen is created.
        if(dataList.size()<1){
            reloadData();
        }
    }

    private void initView(){
        listView = (ListView) findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Checks that the position has a row in dataList before reading it.
                if (dataList.size() > index) {
                    DataRow thisData = dataList.get(index);
                    Intent itt = new Intent(Topic5Activity.this, HouseDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The row is passed to the detail screen as a Serializable under "data".
                    bundle.putSerializable("data", thisData);
                    itt.putExtras(bundle);
                    startActivity(itt);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }

            }
        });
        listView.setOnScrollListener(this);
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        swipeLayout.setColorSchemeColors(Color.RED, Color.BLUE,Color.YELLOW, Color.LTGRAY);
        swipeLayout.setOnRefreshListener(this);

        mBack = (ImageView)findViewById(R.id.discovery_topic5_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        mSearch = (Button)findViewById(R.id.discovery_topic5_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the separate search screen without waiting for a result; this list is not
                // changed by it.
                Intent intent = new Intent(Topic5Activity.this,RecommendSearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * Empties the list and notifies the adapter before sending the request. The wait indicator is
     * closed in serviceDataBack.
     */
    public void reloadData(){
        curPage = 1;
        dataList.clear();
        adapter.notifyDataSetChanged();
        loadData();
        beginWait("正在更新数据....");
    }

    private void loadMoreData(){
        // For example, curPage 1 and totalPage 2 appends page 2; after that the condition is
        // false. totalPage is not updated on this path.
        if(totalPage>curPage){
            curPage = curPage + 1;
            DBPage localPage = null;
            localPage = service.getHouseQueryTopic5(curPage);

            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Only sends the request; the rows arrive through serviceDataBack.
     */
    public void loadData() {
        service.requestForAdditionList(curPage);
    }

    @Override
    protected void viewDidFinish() {

    }
    @Override
    protected void handleEvent(BaseEvent event) {

    }

    @Override
    public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId, int funcType) {
        if(funcType==HouseInfoService.tGET_ADDITION_LIST){ //实现serviceDataBack方法，用来接收并且处理服务器返回的数据。
            // The wait indicator and the refresh spinner are dismissed before the page is read,
            // and on failure as well.
            endWait();
            swipeLayout.setRefreshing(false);
            if(isSuc==false){
                showMsg("更新没有成功["+msg+"]");
            }


            // The page is read even after a failed request, so any rows the query returns are
            // still appended.
            DBPage localPage =service.getHouseQueryTopic5(curPage);




            // This is the only place totalPage is set, and it bounds loadMoreData.
            totalPage = localPage.getTotalPage();

            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();



        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                //滚动到底部
                if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
                    loadMoreData();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        reloadData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide animation used when the screen opened.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
