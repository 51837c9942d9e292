/*
 * Shows a paged list of houses from HouseInfoService, with pull-to-refresh, paging when scrolled
 * to the bottom, and an optional keyword filter. A refresh empties the list and asks the service
 * for page curPage. The answer arrives in serviceDataBack, which reads that page back through the
 * service's query methods and appends it. Later pages are read directly once the list stops at its
 * last row, but only while curPage is below totalPage. mKeywordsArray decides whether the keyword
 * query or the plain query is used, so it must be set before the page is reset and rows are read.
 */
package com.torvarex.genredohouse.activity.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class Topic4Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,AbsListView.OnScrollListener,ServiceDelegate {

    private SwipeRefreshLayout swipeLayout;
    private ListView listView;
    private HouseItemAdapter adapter;
    private TextView mEmptyView;
    private HouseInfoService service;
    /**
     * Backing list shared with the adapter. Every change must be followed by notifyDataSetChanged
     * so the ListView stays in step.
     */
    private List<DataRow> dataList = new ArrayList<DataRow>();

    /**
     * One-based index of the last page appended to dataList.
     */
    private int curPage = 1;
    /**
     * Taken from the last DBPage read. It stays 0 until the first result arrives, so loadMoreData
     * does nothing before then.
     */
    private int totalPage = 0;


    private LinearLayout mSearchLayout;
    private EditText mSearchKeyword;
    private ImageView mBack;
    private Button mScreen;
    private Button mSearchButton;

    /**
     * Null means no filter is active. Otherwise it holds the whitespace-separated search words
     * that every paging call must reuse.
     */
    private String[] mKeywordsArray = null;



    @Override
    protected void viewDidLoad(Bundle savedInstanceState) {
        setContentView(R.layout.discovery_topic4);

        service = new HouseInfoService(1,this);
        adapter = new HouseItemAdapter(this,dataList);

        initView();



        // dataList starts empty, so opening the screen always starts the first server load.
        if(dataList.size()<1){
            reloadData();
        }

    }

    private void initView(){
        mEmptyView=(TextView) findViewById(R.id.empty_text);
        listView = (ListView) findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setEmptyView(mEmptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Guards against positions that have no row in dataList before indexing into it.
                if (dataList.size() > index) {
                    DataRow thisData = dataList.get(index);
                    Intent itt = new Intent(Topic4Activity.this, HouseDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The selected row is handed to the detail screen as a Serializable under the
                    // key "data".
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


        mSearchLayout = (LinearLayout)findViewById(R.id.discovery_topic4_search_ll);

        mSearchKeyword = (EditText)findViewById(R.id.discovery_topic4_search_keyword);

        mBack = (ImageView)findViewById(R.id.discovery_topic4_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        mScreen = (Button)findViewById(R.id.discovery_topic4_screen);
        mScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter button only toggles the search panel; it runs no query.
                if(mSearchLayout.getVisibility()==View.VISIBLE){
                    mSearchLayout.setVisibility(View.GONE);
                }else{
                    mSearchLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mSearchButton = (Button)findViewById(R.id.discovery_topic4_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginSearch();
            }
        });
    }

    private void beginSearch(){

        String keywords = mSearchKeyword.getText().toString();
        // Blank input closes the panel. Only when a filter was active does it drop the filter and
        // reload page 1 from the plain query; otherwise the current list is left as it is.
        if(StringHelper.isBlank(keywords)){
            mSearchLayout.setVisibility(View.GONE);
            if(mKeywordsArray!=null){
                mKeywordsArray = null;
                curPage = 1;
                dataList.clear();
                DBPage localPage = service.getNearbyHouseQueryTopic(curPage);
                totalPage = localPage.getTotalPage();
                dataList.addAll(localPage.getDataList());
                adapter.notifyDataSetChanged();
            }

        }else{
            // Splits on runs of whitespace, so "two  bed" gives ["two", "bed"]. Leading spaces
            // give an empty first word.
            mKeywordsArray = keywords.split("\\s+");
            beginWait("正在搜索。。。");

            // A search restarts paging: it resets to page 1, replaces the list and takes totalPage
            // from the search result. It reads synchronously between beginWait and endWait.
            curPage = 1;
            dataList.clear();
            DBPage localPage = service.searchNearbyHouseQueryTopic(mKeywordsArray,curPage);
            totalPage = localPage.getTotalPage();
            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();

            endWait();

            mSearchLayout.setVisibility(View.GONE);

        }
        // The keyboard is hidden on both branches, whether a search ran or not.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchKeyword.getWindowToken(), 0);
    }

    /**
     * Clears the list and notifies the adapter first, so old rows disappear at once. The request
     * is asynchronous, and the wait indicator stays up until serviceDataBack calls endWait.
     */
    public void reloadData(){
        curPage = 1;
        dataList.clear();
        adapter.notifyDataSetChanged();
        loadData();
        beginWait("正在更新数据....");
    }

    private void loadMoreData(){
        // For example, curPage 2 and totalPage 3 reads page 3; at curPage 3 nothing happens.
        // totalPage is not refreshed here.
        if(totalPage>curPage){
            curPage = curPage + 1;
            DBPage localPage = null;
            if(mKeywordsArray==null){
                localPage = service.getNearbyHouseQueryTopic(curPage);
            }else{
                localPage = service.searchNearbyHouseQueryTopic(mKeywordsArray,curPage);
            }
            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Only sends the request; the rows are appended later in serviceDataBack.
     */
    public void loadData(){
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
        // Only the addition-list result is handled; other function types are ignored.
        if(funcType==HouseInfoService.tGET_ADDITION_LIST){ //实现serviceDataBack方法，用来接收并且处理服务器返回的数据。
            if(isSuc==false){
                showMsg("更新没有成功["+msg+"]");
            }

            // The page is read and appended even when the request failed, so whatever the query
            // returns is still shown after the error message.
            DBPage localPage = null;
            if(mKeywordsArray==null){
                localPage = service.getNearbyHouseQueryTopic(curPage);
            }else{
                localPage =service.searchNearbyHouseQueryTopic(mKeywordsArray,curPage);
            }
            // This is where totalPage is refreshed for later loadMoreData calls.
            totalPage = localPage.getTotalPage();
            dataList.addAll(localPage.getDataList());
            adapter.notifyDataSetChanged();
            endWait();
            // Stops the pull-to-refresh spinner started by onRefresh.
            swipeLayout.setRefreshing(false);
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
        // Plays the reverse of the slide used to open this screen.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
