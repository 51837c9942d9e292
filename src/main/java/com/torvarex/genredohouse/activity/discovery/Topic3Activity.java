/*
 * Shows a scrollable, pull-to-refresh list of house rows for the topic picked by index 2 of
 * user_state_arr, with a keyword search panel that filters it. reloadData resets to page 1 and
 * requests the addition list from HouseInfoService. The list is filled only in serviceDataBack,
 * which reads the matching page from the service's local query. Reaching the bottom of the list
 * adds further pages while curPage is below totalPage. Search terms, page counters and the row
 * list are shared between the refresh, search and scroll paths, so each path resets or extends
 * them in step.
 */
package com.torvarex.genredohouse.activity.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.BaseActivity;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.HouseItemAdapter;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class Topic3Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ServiceDelegate{

    /**
     * The adapter is built over this list, so it is cleared and appended in place and the adapter
     * is notified after each change.
     */
    private List<DataRow> dataList = new ArrayList<>();
    private HouseItemAdapter adapter;

    private SwipeRefreshLayout swipeLayout;
    private TextView mEmptyView;
    private ListView listView;
    private HouseInfoService service;
    /**
     * One-based page counter; reloadData and beginSearch set it to 1, and loadMoreData increments
     * it before each extra page.
     */
    private int curPage=1;
    /**
     * Stays 0 until a query returns, so scrolling cannot page before the first result.
     */
    private int totalPage=0;
    private ImageView mBack;
    private Button mScreen;

    private LinearLayout mSearchLayout;
    private EditText mSearchKeyword;
    private Button mSearchButton;
    /**
     * Null when no search is active; otherwise the terms passed to every search query.
     */
    private String[] mKeywordsArray = null;

    @Override
    protected void viewDidLoad(Bundle savedInstanceState) {
        setContentView(R.layout.discovery_topic3);
        // Passing this activity as the delegate routes service results into serviceDataBack.
        service = new HouseInfoService(1,this);
        adapter = new HouseItemAdapter(this,dataList);
        // Fills the shared cache only when userHouseData has not been set yet.
        if(LocalHelper.share().userHouseData==null)
            LocalHelper.share().feedHouseInfoCache();
        initView();

        // dataList is still empty here, so the first request always starts on load.
        if(dataList.size()<1) {
            reloadData();
        }
    }

    @Override
    protected void viewDidFinish() {
    }

    @Override
    protected void handleEvent(BaseEvent event) {
    }

    private void initView()
    {
        mEmptyView = (TextView) findViewById(R.id.empty_text);
        listView = (ListView) findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setEmptyView(mEmptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Skips taps whose position is past the end of dataList.
                if(dataList.size()>position)
                {
                    DataRow thisData = dataList.get(position);
                    Intent itt=new Intent(Topic3Activity.this,HouseDetailActivity.class);
                    Bundle bundle=new Bundle();// 创建Bundle对象
                    bundle.putSerializable("data",thisData);// 装入数据
                    itt.putExtras(bundle);//这时itt中就包含了bundle数据
                    startActivity(itt);// 启动
                    overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                }
            }
        });
        listView.setOnScrollListener(this);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeLayout.setColorSchemeColors(android.graphics.Color.RED,
                android.graphics.Color.BLUE, android.graphics.Color.YELLOW,
                android.graphics.Color.LTGRAY);
        swipeLayout.setOnRefreshListener(this);

        mSearchLayout = (LinearLayout) findViewById(R.id.discovery_topic3_search_ll);
        mSearchKeyword = (EditText) findViewById(R.id.discovery_topic3_search_keyword);
        mBack = (ImageView) findViewById(R.id.discovery_topic3_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        mScreen = (Button) findViewById(R.id.discovery_topic3_screen);
        mScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows or hides the search panel without running a search.
                if(mSearchLayout.getVisibility()==View.VISIBLE)
                    mSearchLayout.setVisibility(View.GONE);
                else
                    mSearchLayout.setVisibility(View.VISIBLE);
            }
        });
        mSearchButton = (Button) findViewById(R.id.discovery_topic3_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginSearch();
            }
        });
    }

    /**
     * An empty or whitespace-only entry closes the panel and, only if a search was running, clears
     * it and reloads page 1 of the unfiltered topic. Otherwise the text is split on runs of
     * whitespace, e.g. "south  view" gives {"south","view"}, and page 1 of the search replaces the
     * rows. Both paths read the service directly instead of making a network request.
     */
    private void beginSearch(){
        String keywords = mSearchKeyword.getText().toString();

        if(StringHelper.isBlank(keywords)){
            mSearchLayout.setVisibility(View.GONE);
            if(mKeywordsArray != null){
                mKeywordsArray = null;
                curPage=1;
                dataList.clear();

                // Index 2 of user_state_arr is this screen's topic; every query here uses the same
                // index.
                DBPage localPage = service.getHouseQueryTopic(LocalHelper.share().enumData.getData().user_state_arr[2],curPage);
                totalPage = localPage.getTotalPage();
                dataList.addAll(localPage.getDataList());
                adapter.notifyDataSetChanged();
            }
        }
        else {
            mKeywordsArray = keywords.split("\\s+");
            beginWait("正在搜索。。。");
            curPage=1;
            dataList.clear();

            DBPage localPage = service.searchHouseQueryTopic(mKeywordsArray,LocalHelper.share().enumData.getData().user_state_arr[2],curPage);
            totalPage = localPage.getTotalPage();
            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();
            endWait();
            mSearchLayout.setVisibility(View.GONE);
        }

        // Closes the soft keyboard after either branch.
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchKeyword.getWindowToken(), 0);
    }

    /**
     * Rows are not loaded here; serviceDataBack appends them later and ends the wait message
     * started here.
     */
    public void reloadData()
    {
        curPage=1;
        dataList.clear();
        adapter.notifyDataSetChanged();
        loadData();
        beginWait("正在更新数据....");
    }

    private void loadMoreData()
    {
        // With totalPage 2 and curPage 1, page 2 is appended and curPage becomes 2, so later
        // scrolls load nothing.
        if(totalPage > curPage)
        {
            curPage++;
            DBPage localPage = null;
            if(mKeywordsArray == null){
                localPage = service.getHouseQueryTopic(LocalHelper.share().enumData.getData().user_state_arr[2],curPage);
            }
            else
                localPage = service.searchHouseQueryTopic(mKeywordsArray,LocalHelper.share().enumData.getData().user_state_arr[2],curPage);

            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();
        }
    }

    public void loadData()
    {
        // Completion arrives in serviceDataBack with funcType tGET_ADDITION_LIST rather than as a
        // return value.
        service.requestForAdditionList(curPage);
    }

    @Override
    public void serviceDataBack(RetData reData, boolean isSuc, String msg,int serviceId, int funcType) {
        // Results of other service functions are not handled.
        if(funcType==HouseInfoService.tGET_ADDITION_LIST)
        {
            // A failed update is reported, yet the local page is still read and shown.
            if(!isSuc)
                showMsg("更新没有成功["+msg+"]");

            DBPage localPage = null;
            if(mKeywordsArray == null)
                localPage = service.getHouseQueryTopic(LocalHelper.share().enumData.getData().user_state_arr[2],curPage);
            else
                localPage = service.searchHouseQueryTopic(mKeywordsArray,LocalHelper.share().enumData.getData().user_state_arr[2],curPage);

            // Updates the page bound used by loadMoreData.
            totalPage = localPage.getTotalPage();
            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();
            endWait();
            // Ends the swipe spinner if this load was started by a pull.
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            // 当不滚动时
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // 判断滚动到底部
                if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
                    loadMoreData();
                }
                break;

            default:
                break;
        }
    }



    @Override
    public void onRefresh() {
        // Keeps the current search terms, so a pull during a search reloads that search from page
        // 1.
        reloadData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same reverse slide as the back image.
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
}
