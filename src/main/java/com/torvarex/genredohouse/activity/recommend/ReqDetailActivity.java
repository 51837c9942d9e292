/*
 * Shows the comment thread for one item passed in the "data" extra. A logged-in user can post a
 * comment or reply to another commenter, and pages load through pull-to-refresh and
 * scroll-to-bottom. CustService request methods return nothing; every result comes back through
 * serviceDataBack, which branches on funcType. A comment-list result replaces or extends
 * mDataList, while a successful add clears the reply state, posts a RefreshEvent and reloads page
 * 1. mCurPage and mTotalPage are shared by loadData, loadMoreData and that callback. The reply
 * target fields are set by tapping a comment and cleared after a post or by pressing delete on an
 * empty box.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.BaseActivity;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReqDetailActivity
        extends
        BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        ServiceDelegate {
    private static final String TAG = "torvarex:ReqDetailActivity";

    private DataAdapter mAdapter;
    /**
     * Starts empty and is filled from the intent's serializable "data" extra, which is cast to
     * HashMap for putAll.
     */
    private DataRow mDataIn = new DataRow();
    private SwipeRefreshLayout mSwipeLayout;
    private ListView mListView;
    private TextView mEmptyView;
    private Button delBtn;

    private ImageView mBack;
    private RelativeLayout mLayout;

    private TextView resp_name_text;
    private EditText mCommentText;
    private Button mSend;

    private ProgressDialog mDialog;
    private CustService mService;

    private int mCurPage = 1;
    /**
     * Starts at 1, so loadMoreData cannot request page 2 until a list callback has reported a
     * larger total.
     */
    private int mTotalPage = 1;
    private List<DataRow> mDataList = new ArrayList<DataRow>();

    /**
     * Reply target: null until a comment is tapped, and "" after it is cleared. Both fields are
     * sent with every new comment.
     */
    private String resp_to_user_id;
    private String resp_to_desc;
    /**
     * Owner of the item, taken from the incoming data and passed with each new comment.
     */
    private String target_user_id;
    /**
     * Identifies the thread for both the comment-list and the add-comment requests.
     */
    private String mSubId;


    @Override
    protected void viewDidLoad(Bundle savedInstanceState) {
        setContentView(R.layout.activity_req_detail);

        mDataIn.putAll((HashMap) getIntent().getSerializableExtra("data"));
        mSubId = mDataIn.getString("sub_id");
        target_user_id = mDataIn.getString("user_id");

        // initNavView must run before the visibility check below, because it assigns mLayout.
        // initCommentView must run before loadData, because the callback uses mSwipeLayout,
        // mAdapter and mListView.
        initNavView();
        initCommentView();

        // When the "MyReqActivity" extra is true, mLayout is hidden; otherwise it is shown.
        if(getIntent().getBooleanExtra("MyReqActivity", false)) {
            mLayout.setVisibility(View.GONE);
        }
        else {
            mLayout.setVisibility(View.VISIBLE);
        }

        mService = new CustService(1, this);

        loadData();

        // The delete button is looked up here and hidden at once by initAdmin.
        delBtn = (Button) findViewById(R.id.dynamic_detail_del);

        initAdmin();

    }


    private void initAdmin() {
        delBtn.setVisibility(View.GONE);
    }

    private void initNavView() {

        mBack = (ImageView) findViewById(R.id.dynamic_detail_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        mLayout = (RelativeLayout) findViewById(R.id.dynamic_detail_crl);

        resp_name_text = (TextView) findViewById(R.id.dynamic_detail_comment_resp);

        mCommentText = (EditText) findViewById(R.id.dynamic_detail_contents);
        mCommentText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Delete pressed on an already empty box cancels the reply target and clears the
                // "@name" label. Returning false lets the EditText still handle the key.
                if( keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN ) {
                    if ( StringHelper.isEmpty( mCommentText.getText().toString() ) ) {
                        resp_to_user_id = "";
                        resp_to_desc = "";
                        resp_name_text.setText( resp_to_desc );
                    }
                }
                return false;
            }
        });

        mSend = (Button) findViewById(R.id.dynamic_detail_add_comment);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String commentText = mCommentText.getText().toString();

                // A user who is not logged in is sent to the login screen, and the typed comment
                // stays in the box.
                if ( ! LocalHelper.share().isLogined() ) {
                    Toast.makeText(ReqDetailActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
                    Intent itt = new Intent(ReqDetailActivity.this, LoginActivity.class);
                    startActivity(itt);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else if ( ! StringHelper.isBlank(commentText)) {
                    beginWait("评论提交中...");
                    mService.requestForAddReqComment(mSubId,
                                                     commentText,
                                                     resp_to_user_id,
                                                     resp_to_desc,
                                                     target_user_id);
                }
            }
        });
    }

    private void initCommentView() {
        mEmptyView = (TextView) findViewById(R.id.empty_text);

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setDivider(null);
        mListView.setEmptyView(mEmptyView);

        mAdapter = new DataAdapter(this, mDataList);

        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                if (mDataList.size() > index) {
                    DataRow comm = mDataList.get(index);

                    // Tapping a comment makes its author the reply target, shows "@nick_name",
                    // focuses the input and opens the keyboard.
                    resp_to_user_id = comm.getString("user_id");
                    resp_to_desc = comm.getString("nick_name");
                    resp_name_text.setText( "@" + resp_to_desc );

                    mCommentText.requestFocus();

                    InputMethodManager im = (InputMethodManager) mCommentText.getContext()
                                                                   .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Shows the keyboard, and leaves it open when it is already shown.
                    im.showSoftInput(mCommentText,
                            InputMethodManager.SHOW_FORCED);
                }
            }
        });

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh1);
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.YELLOW, Color.LTGRAY);
        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void viewDidFinish() {
    }

    @Override
    protected void handleEvent(BaseEvent event) {
    }

    @Override
    public void serviceDataBack(RetData reData, boolean isSuc, String msg,
                                int serviceId, int funcType) {

        // Runs for every callback, dismissing the dialog opened by loadData or by the send button.
        endWait();

        if (funcType == CustService.tREQUEMENT_COMMENT_GET) {
            // Stops the pull-to-refresh spinner whether the request succeeded or not.
            mSwipeLayout.setRefreshing(false);

            if (isSuc) {
                // An empty page leaves both the list and mTotalPage unchanged.
                if (reData.getData().size() > 0) {
                    // Page 1 replaces the list and later pages append to it. After a post,
                    // loadData resets mCurPage to 1, so the reloaded thread replaces the old one.
                    if (mCurPage == 1) {
                        mDataList.clear();
                    }

                    mTotalPage = reData.getTotalPage();
                    mDataList.addAll(reData.getData());
                    mAdapter.notifyDataSetChanged();

                    // Only a fresh first page scrolls back to the top; appended pages keep the
                    // current scroll position.
                    if (mCurPage == 1)
                        mListView.setSelection(0);
                }
            } else {
                Log.e(TAG, "获取动态评论列表失败: " + msg);
            }
        } else if (funcType == CustService.tREQUEMENT_COMMENT_ADD) {
            if (isSuc) {
                // A successful post clears the reply target, the label and the input, then hides
                // the keyboard.
                resp_to_user_id = "";
                resp_to_desc = "";
                resp_name_text.setText(resp_to_desc);
                mCommentText.setText("");
                mCommentText.clearFocus();

                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);

                // Broadcasts a refresh of the requirement list through EventCenter so other
                // screens can update their lists.
                EventCenter.share().post(
                        new RefreshEvent(RefreshEvent.REFRESH_REQUIREMENT_LIST, true));

                loadData();
            } else {
                Log.e(TAG, "添加评论失败: " + msg);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Empties the list right away, so old comments disappear while page 1 reloads.
        mDataList.clear();
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    private void loadData() {
        // Always restarts at page 1, so pull-to-refresh and post-comment reloads never keep
        // appended pages.
        beginWait("评论更新中...");

        mCurPage = 1;
        mService.requestForGetReqCommentList(mSubId, mCurPage);
    }

    private void loadMoreData() {
        // With mTotalPage 4 and mCurPage 2, this requests page 3, and the callback appends it.
        if (mTotalPage > mCurPage) {
            mCurPage++;
            mService.requestForGetReqCommentList(mSubId, mCurPage);
        }
    }

    @Override
    public void beginWait(String msg) {
        // Keeps the dialog so that endWait, called from serviceDataBack, can dismiss it.
        mDialog = ProgressDialog.show(this, "提示", msg);
    }

    @Override
    public void endWait() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:

                // Triggers paging only when scrolling stops with the final comment row visible.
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

    /**
     * Renders rows from the list it is given, which is mDataList itself, so changes made by the
     * activity show after notifyDataSetChanged.
     */
    public class DataAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List dataList;

        public DataAdapter(Context context, List datas) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.dataList = datas;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates and caches child views only when no recycled row is passed in; otherwise it
            // reuses the ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_dynamic_comment_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.dynamic_comment_item_username);
                holder.content = (TextView) convertView.findViewById(R.id.dynamic_comment_item_content);
                holder.time = (TextView) convertView.findViewById(R.id.dynamic_comment_item_time);
                holder.face = (ImageView) convertView.findViewById(R.id.dynamic_comment_item_face);
                holder.sex = (ImageView) convertView.findViewById(R.id.dynamic_comment_item_usersex);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataRow temp = (DataRow) dataList.get(position);

            holder.name.setText(temp.getString("nick_name"));

            String resp_to_desc = temp.getString("resp_to_desc");

            // Prefixes replies with the target's name. For example, resp_to_desc "A" and content
            // "ok" display as "回复 A： ok", while an empty resp_to_desc shows just "ok".
            holder.content.setText(
                    ( StringHelper.isNotEmpty(resp_to_desc) ? ("回复 " + resp_to_desc + "： " ) : "")
                            +
                            temp.getString("content"));

            holder.time.setText(DateHelper.friendly_time(temp.getString("create_date")));


            String sex = temp.getString("sex");
            // Any value other than "男", including null, gets the body_girl icon.
            if ("男".equals(sex)) {
                holder.sex.setImageResource(R.drawable.body_boy);
            } else {
                holder.sex.setImageResource(R.drawable.body_girl);
            }

            ImageHttpHelper.getInstance().setFaceImg(temp.getString("user_face"), holder.face);
            // A new listener is set on each bind, so a recycled row opens the author of the
            // comment it now shows.
            holder.face.setOnClickListener(new OnCommentClick(temp.getString("user_id")));

            return convertView;
        }
    }

    /**
     * Opens HouseDetailActivity with a DataRow that holds only the captured user_id.
     */
    public class OnCommentClick implements View.OnClickListener{

        String user_id;


        public OnCommentClick(String uid){
            this.user_id = uid;
        }

        @Override
        public void onClick(View view) {
            DataRow thisData = new DataRow();
            thisData.set("user_id", user_id);

            Intent itt = new Intent(ReqDetailActivity.this, HouseDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", thisData);
            itt.putExtras(bundle);
            startActivity(itt);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);


        }


    }

    /**
     * Holds a row's child views so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView name;
        TextView content;
        TextView time;
        ImageView face;
        ImageView sex;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Plays the slide-out animation after the default back handling finishes the activity.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
