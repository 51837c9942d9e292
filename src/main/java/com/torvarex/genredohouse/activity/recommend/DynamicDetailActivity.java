/*
 * Shows one shared post, received as a serialized map in the "data" extra, together with its paged
 * comments, and lets the user add comments or replies. viewDidLoad fills the header from that map,
 * wires the list and the input bar, then asks CustService for page 1 of comments. Every service
 * result comes back through serviceDataBack, which branches on funcType. Tapping a comment sets
 * reply-target fields that the next add request sends; a successful add clears them, posts a
 * RefreshEvent for the dynamic list and reloads page 1. Users whose id parses below 10 also get a
 * delete button.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class DynamicDetailActivity extends BaseActivity implements OnRefreshListener,OnScrollListener,ServiceDelegate {
	private static final String TAG = "torvarex:DynamicDetailActivity";
	/**
	 * Filled from the intent map in viewDidLoad; every header field and id is read from it by key.
	 */
	private DataRow mDataIn=new DataRow();
	
	private TextView mContent;
	private TextView mName;
	private TextView mTime;
	private ImageView mImg;
	private ImageView mFace;
	private ImageView mSex;
	
	/**
	 * resp_to_user_id and resp_to_desc name the comment being replied to and are blanked to reply
	 * to the post itself. target_user_id is the post's user_id. mSubId identifies the post in
	 * every comment request.
	 */
	private String resp_to_user_id;
	private String resp_to_desc;
	private String target_user_id;
	private String mSubId;
	private ImageView mBack;
    private SwipeRefreshLayout mSwipeLayout;
    private EditText mCommentText;
    private ListView mListView;
    private DataAdapter mAdapter;
    private CustService mService;
    private ProgressDialog mDialog;
    private RelativeLayout mLayout;
    private TextView mEmptyView;
    private TextView resp_name_text;
    private Button mSend;
    private Button delBtn;
    /**
     * mCurPage is the page last requested. mTotalPage starts at 1, so no paging happens until a
     * result reports a larger total.
     */
    private int mCurPage=1;
    private int mTotalPage=1;
    private List<DataRow> mDataList =new ArrayList<DataRow>();
    
	@Override
	protected void viewDidLoad(Bundle bundle) {
		setContentView(R.layout.activity_dynamic_detail);
		
		// The "data" extra must be a non-null HashMap for this cast and putAll to succeed.
		mDataIn.putAll((HashMap)getIntent().getSerializableExtra("data"));
		mSubId=mDataIn.getString("sub_id");
		target_user_id=mDataIn.getString("user_id");
		initNavView();
		initSubjectView();
		initCommentView();
		
		// When the boolean extra "MyDynamicsActivity" is true, the comment input bar is hidden; it
		// defaults to false, which shows it.
		if(getIntent().getBooleanExtra("MyDynamicsActivity", false)){
			mLayout.setVisibility(View.GONE);
		}else{
			mLayout.setVisibility(View.VISIBLE);
		}
		
		// The service must exist before loadData sends the first request; this activity receives
		// its results.
		mService=new CustService(1, this);
		loadData();
		
		// delBtn is looked up before initAdmin, which needs it.
		delBtn=(Button)findViewById(R.id.dynamic_detail_del);
		initAdmin();
	}
	
	private void initAdmin(){
		// The button shows only when the user id is non-empty and parses below 10: "7" shows it,
		// "12" does not. A non-numeric id makes parseInt throw.
		String uid=LocalHelper.share().user.getData().user_id;
		if(StringHelper.isNotEmpty(uid)&&Integer.parseInt(uid)<10){
			delBtn.setVisibility(View.VISIBLE);

			delBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					beginWait("分享删除中...");
					mService.requestForDelDynamicComment(mSubId);
				}
			});
			
		}
	}
	
	private void initNavView(){
		mBack=(ImageView)findViewById(R.id.dynamic_detail_back);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		mLayout=(RelativeLayout)findViewById(R.id.dynamic_detail_crl);
		resp_name_text=(TextView)findViewById(R.id.dynamic_detail_comment_resp);
		mCommentText=(EditText)findViewById(R.id.dynamic_detail_contents);
		mCommentText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Pressing Delete on an empty field drops the reply target, so the next comment
				// goes to the post itself. Returning false lets the field still handle the key.
				if (keyCode == KeyEvent.KEYCODE_DEL&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if(StringHelper.isEmpty(mCommentText.getText().toString())){
						resp_to_user_id="";
						resp_to_desc="";
						resp_name_text.setText(resp_to_desc);
					}
				}
				return false;
			}
		});
		
		mSend=(Button)findViewById(R.id.dynamic_detail_add_comment);
		mSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String commentText=mCommentText.getText().toString();
				
				// Users who are not logged in are sent to the login screen, and the typed text
				// stays in the field.
				if (!LocalHelper.share().isLogined()) {
					Toast.makeText(DynamicDetailActivity.this,"请先登陆",Toast.LENGTH_SHORT).show();
					Intent itt=new Intent(DynamicDetailActivity.this,LoginActivity.class);
					startActivity(itt);
					overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				}else{
					// Blank text sends nothing and shows no message.
					if(!StringHelper.isBlank(commentText)){
						beginWait("评论提交中...");
						mService.requestForAddDynamicComment(mSubId, commentText, resp_to_user_id,resp_to_desc,target_user_id);
					}
				}
			}
		});
	}
	
	private void initSubjectView(){
		mName=(TextView) findViewById(R.id.dynamic_item_username);
		mName.setText(mDataIn.getString("nick_name"));
		mContent=(TextView) findViewById(R.id.dynamic_item_content);
		mContent.setText(mDataIn.getString("content"));
		mTime=(TextView) findViewById(R.id.dynamic_item_time);
		mTime.setText(mDataIn.getString("create_date"));
		
		mSex = (ImageView)findViewById(R.id.dynamic_item_usersex);
		String sex=mDataIn.getString("sex");
		// Any value other than "男", including null, gets the girl icon.
		if("男".equals(sex)){
			mSex.setImageResource(R.drawable.body_boy);
		}else{
			mSex.setImageResource(R.drawable.body_girl);
		}
		
		mImg=(ImageView) findViewById(R.id.dynamic_item_image);
		mFace=(ImageView) findViewById(R.id.dynamic_item_face);
		
		String imgUrl=mDataIn.getString("img");
		String faceUrl=mDataIn.getString("user_face");
		ImageHttpHelper.getInstance().setFaceImg(faceUrl, mFace);
		ImageHttpHelper.getInstance().setNetImg(imgUrl, mImg);
	}
	
	private void initCommentView(){
		mEmptyView=(TextView)findViewById(R.id.empty_text);
		
		mListView=(ListView)findViewById(R.id.listview);
		mListView.setDivider(null);
		mListView.setEmptyView(mEmptyView);
		mAdapter=new DataAdapter(this,mDataList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				if(mDataList.size()>index){
					DataRow comm=mDataList.get(index);
					resp_to_user_id=comm.getString("user_id");
					resp_to_desc=comm.getString("nick_name");
					// The "@" is added only to the label; resp_to_desc itself stays as the bare
					// nick name sent with the comment.
					resp_name_text.setText("@"+resp_to_desc);
					mCommentText.requestFocus();
			    	InputMethodManager imm = (InputMethodManager) mCommentText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.showSoftInput(mCommentText, InputMethodManager.SHOW_FORCED);
				}
			}
		});
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh1);
		mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE,Color.YELLOW, Color.LTGRAY);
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
		// Called first for every result, so the progress dialog closes whichever request finished.
		endWait();
		if (funcType == CustService.tDYNAMIC_COMMENT_GET) {// 分享评论列表
			mSwipeLayout.setRefreshing(false);
			if(isSuc){
				// An empty page leaves the list and mTotalPage unchanged; after a refresh, which
				// already cleared the list, the empty view then shows.
				if(reData.getData().size()>0){
					// Page 1 replaces the list and later pages append: 10 rows on page 2 added to
					// 10 existing rows give 20.
					if(mCurPage==1){
						mDataList.clear();
					}
					mTotalPage=reData.getTotalPage();
					mDataList.addAll(reData.getData());
					mAdapter.notifyDataSetChanged();
					if(mCurPage==1){
						mListView.setSelection(0);
					}
				}
			}else{
				Log.e(TAG, "获取分享评论列表失败: "+msg);
			}
		} else if (funcType == CustService.tDYNAMIC_COMMENT_ADD) {// 添加分享评论
			if (isSuc) {
				resp_to_user_id="";
				resp_to_desc="";
				resp_name_text.setText(resp_to_desc);
				mCommentText.setText("");
				mCommentText.clearFocus();
		    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
		    	
				// Other screens listening for REFRESH_DYNAMIC_LIST can update, and loadData
				// refetches page 1 so the new comment appears.
				EventCenter.share().post(new RefreshEvent(RefreshEvent.REFRESH_DYNAMIC_LIST,true));
				loadData();
			}else{
				Log.e(TAG, "添加评论失败: "+msg);
			}
		}else if (funcType == CustService.tDYNAMIC_COMMENT_DEL) {
			if (isSuc) {
				// Deletion only shows a message; this screen stays open with its content.
				Toast.makeText(this,"删除成功，请返回刷新分享",Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this,"删除失败["+msg+"]",Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Clearing first lets the empty view show while page 1 loads.
	 */
	@Override
	public void onRefresh() {
		mDataList.clear();
		mAdapter.notifyDataSetChanged();
		loadData();
	}
	
	/**
	 * Always restarts at page 1 and opens the progress dialog, which serviceDataBack closes.
	 */
	private void loadData() {
		beginWait("评论更新中...");
		mCurPage=1;
		mService.requestForGetDynamicCommentList(mSubId, mCurPage);
	}
	
	/**
	 * Runs without the progress dialog, and mCurPage advances as soon as the request is sent. With
	 * mTotalPage 3 and mCurPage 1 it requests page 2; at page 3 it stops.
	 */
	private void loadMoreData() {
		if(mTotalPage>mCurPage){
			mCurPage+=1;
			mService.requestForGetDynamicCommentList(mSubId, mCurPage);
		}
	}

	@Override
	public void beginWait(String msg) {
		// mDialog holds the most recent dialog, which is the one endWait dismisses.
		mDialog = ProgressDialog.show(this, "提示", msg);
	}

	@Override
	public void endWait() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Fires when scrolling stops with the last row visible.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				loadMoreData();
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation as the back arrow.
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}
	
	/**
	 * Caches the child views of one comment row, stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView content;
		TextView time;
		ImageView face;
		ImageView sex;
	}
	
	/**
	 * Binds mDataList, the same list object the activity edits, so notifyDataSetChanged shows its
	 * changes; item ids are just positions.
	 */
	public class DataAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List dataList;
		private Context context;
		
		public DataAdapter(Context mcontext, List datas) {
			context=mcontext;
			inflater = LayoutInflater.from(mcontext);
			dataList = datas;
		}
		
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return dataList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_dynamic_comment_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.dynamic_comment_item_username);
				holder.content = (TextView) convertView.findViewById(R.id.dynamic_comment_item_content);
				holder.time = (TextView) convertView.findViewById(R.id.dynamic_comment_item_time);
				holder.face=(ImageView)convertView.findViewById(R.id.dynamic_comment_item_face);
				holder.sex=(ImageView)convertView.findViewById(R.id.dynamic_comment_item_usersex);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			DataRow temp = (DataRow) dataList.get(position);
			
			holder.name.setText(temp.getString("nick_name"));
			String resp_to_desc=temp.getString("resp_to_desc");
			// When resp_to_desc is non-empty, the text is prefixed as a reply: resp_to_desc "A"
			// with content "hi" shows "回复 A： hi".
			holder.content.setText((StringHelper.isNotEmpty(resp_to_desc)?("回复 "+resp_to_desc+"： "):"")+temp.getString("content"));
			holder.time.setText(DateHelper.friendly_time(temp.getString("create_date")));
			
			String sex=temp.getString("sex");
			if("男".equals(sex)){
				holder.sex.setImageResource(R.drawable.body_boy);
			}else{
				holder.sex.setImageResource(R.drawable.body_girl);
			}
			
			//姓名下View所在用户的头像
			String faceUrl=temp.getString("user_face");
			ImageHttpHelper.getInstance().setFaceImg(faceUrl, holder.face);
			// A new listener is set on each bind because rows are recycled, so a tap uses this
			// row's user_id.
			holder.face.setOnClickListener(new OnCommentClick(temp.getString("user_id")));
			
			return convertView;
		}
	}
	
	/**
	 * Opens HouseDetailActivity with a DataRow whose only key is "user_id", taken from the tapped
	 * comment's author.
	 */
	public class OnCommentClick implements OnClickListener{
		String user_id;
		public OnCommentClick(String uid){
			this.user_id=uid;
		}
		@Override
		public void onClick(View arg0) {
			DataRow thisData=new DataRow();
			thisData.set("user_id", user_id);
			Intent itt = new Intent(DynamicDetailActivity.this,HouseDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", thisData);
			itt.putExtras(bundle);
			startActivity(itt);
			DynamicDetailActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		}
	}
}
