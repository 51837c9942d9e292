/*
 * Searches houses by whitespace-separated keywords and shows the matches in a list, loading the
 * next page when scrolling stops on the last row. beginSearch resets the page counter and the
 * shared dataList, then fetches page 1 from the service and records the total page count. The
 * service returns a DBPage directly rather than going through the delegate callback. loadMoreData
 * then appends later pages using the stored keyword array. Tapping a row opens the detail screen
 * with that row's DataRow.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.HouseItemAdapter;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class RecommendSearchActivity extends Activity implements AbsListView.OnScrollListener,
        ServiceDelegate {
    private static final String TAG = "torvarex:RecommendSearchActivity";
    private ImageView mBack;
    private Button mSearch;
    private EditText mKeyword;
    private TextView mEmptyView;
    private ListView mListView;
    private HouseItemAdapter mAdapter;
    private ProgressDialog mPd;

    /**
     * The adapter is built on this same list instance, so the list is cleared and refilled in
     * place and never replaced; each change is followed by notifyDataSetChanged.
     */
    private List<DataRow> dataList = new ArrayList<DataRow>();
    private int mCurPage = 1;
    /**
     * Pages are 1-based. mTotalPage stays 0 until a search runs, so loadMoreData does nothing
     * before then, because 0 > 1 is false.
     */
    private int mTotalPage = 0;
    private HouseInfoService mService;
    /**
     * Later pages are fetched with the terms kept here, so editing the text box after a search
     * does not change what loadMoreData asks for.
     */
    private String[] mKeywordsArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_search);
        mBack = (ImageView) findViewById(R.id.recommend_search_back);
        mSearch = (Button) findViewById(R.id.recommend_search_search);
        mKeyword = (EditText) findViewById(R.id.recommend_search_keyword);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search runs first and the keyboard is hidden afterwards, using the button's
                // window token.
                beginSearch();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearch.getWindowToken(),0);
            }
        });

        // Passes this activity as the delegate, but the search calls here read their result from
        // the returned DBPage, and serviceDataBack is left empty.
        mService = new HouseInfoService(1, this);
        mAdapter = new HouseItemAdapter(this, dataList);
        mEmptyView = (TextView) findViewById(R.id.empty_text);

        mListView = (ListView) findViewById(R.id.recommend_search_listview);
        mListView.setDivider(null);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Ignores taps on any position that the current list does not hold.
                if (dataList.size() > index)
                {
                    DataRow thisData = dataList.get(index);

                    Intent itt = new Intent(RecommendSearchActivity.this, HouseDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", thisData);
                    itt.putExtras(bundle);
                    startActivity(itt);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void beginSearch() {
        String keywords = mKeyword.getText().toString();
        if (StringHelper.isBlank(keywords)) {
            Toast.makeText(this, "请输入有效的关键字", Toast.LENGTH_SHORT).show();
        } else {
            // Splits on runs of whitespace, so "north   park" becomes the two terms "north" and
            // "park".
            mKeywordsArray = keywords.split("\\s+");

            // The progress dialog is shown before the service call and dismissed after it, with
            // the list reset to page 1 in between.
            beginWait("正在搜索。。。");

            mCurPage = 1;
            dataList.clear();

            DBPage page = mService.getHouseListBySearch(mKeywordsArray, mCurPage);
            dataList.addAll(page.getDataList());
            mTotalPage = page.getTotalPage();
            mAdapter.notifyDataSetChanged();

            endWait();
        }
    }

    private void loadMoreData() {
        // With mTotalPage 3 and mCurPage 1, the first call loads page 2 and the second loads page
        // 3. After that the condition fails and nothing more is fetched.
        if (mTotalPage > mCurPage) {
            mCurPage++;
            DBPage localPage = mService.getHouseListBySearch(mKeywordsArray, mCurPage);
            dataList.addAll(localPage.getDataList());
            mAdapter.notifyDataSetChanged();
        }
    }

    private void beginWait(String msg) {
        // Dismisses any dialog still open before mPd is overwritten, so no earlier dialog is left
        // without a reference.
        endWait();
        mPd = ProgressDialog.show(this, "提示", msg);
    }

    private void endWait() {
        if (mPd != null) {
            mPd.dismiss();
        }
    }

    @Override
    public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId, int funcType) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                // Loads more only when scrolling comes to rest with the final row visible.
                if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    loadMoreData();
                }
                break;
            case SCROLL_STATE_FLING:
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The slide-out animation is applied after the default back handling finishes the
        // activity.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
