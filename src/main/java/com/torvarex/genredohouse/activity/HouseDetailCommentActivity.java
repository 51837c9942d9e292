/*
 * Lists a house's comments one page at a time and lets a logged-in user post a comment, optionally
 * as a reply to another commenter. The intent extra user_id chooses which comments are shown. If
 * the MyComments extra is true, the input bar is hidden and no reply handlers are attached.
 * HouseInfoService answers both list requests and add requests through serviceDataBack, and
 * funcType tells the two apart. Page 1 replaces the list and later pages are appended. Scrolling
 * to the bottom and stopping requests the next page. The reply target is set when a row is tapped
 * and cleared when delete is pressed in an empty box or a send succeeds.
 */
package com.torvarex.genredohouse.activity;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LogHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

public class HouseDetailCommentActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener,
AbsListView.OnScrollListener,ServiceDelegate{

	private ImageView mBack;
	private ListView mListView;
	private EditText mContents;
	private Button mSend;
	private SwipeRefreshLayout mSwipeLayout;
	private ProgressDialog mPDialog;
	private List<DataRow> mDataList = new ArrayList<DataRow>();
	private String mUserId = "";
	/**
	 * Holds the page most recently requested, starting at 1. loadMoreData moves it forward, and a
	 * failed later page moves it back.
	 */
	private int mCurPage = 1;
	/**
	 * This stays 0 until the first non-empty page arrives, so loadMoreData requests nothing before
	 * then.
	 */
	private int mTotalPage = 0;
	private DataAdapter mAdapter;
	private LinearLayout mNoComment;
	private LinearLayout mHaveComment;
	private HouseInfoService mService;
	
	private static final String TAG = "torvarex:HouseDetailCommentActivity";
	/**
	 * resp_to_user_id and resp_to_desc hold the reply target. They are null until first set and
	 * are reset to empty strings.
	 */
	private String resp_to_user_id;
	private String resp_to_desc;
	private TextView resp_name_text;
	private RelativeLayout mLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_house_detail_comment);
		
		mLayout = (RelativeLayout)findViewById(R.id.house_detail_comment_brl);
		// This must run before initView, because initView reads mLayout's visibility to decide
		// whether to attach the reply handlers.
		if (this.getIntent().getBooleanExtra("MyComments", false)) {
			mLayout.setVisibility(View.GONE);
		}else {
			mLayout.setVisibility(View.VISIBLE);
		}
		
		mUserId = this.getIntent().getStringExtra("user_id");
		initView();
		
		// The service must exist before loadData, which uses it straight away.
		mService = new HouseInfoService(1, this);

		loadData();
	}
	
	private void initView () {
		mBack = (ImageView) this.findViewById(R.id.house_detail_comment_back);
		mContents = (EditText) this.findViewById(R.id.house_detail_comment_contents);
		
		if (mLayout.getVisibility() == View.VISIBLE) {
			mContents.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Pressing delete while the box is already empty drops the reply target and
					// its @name label. Returning false lets the key still reach the EditText.
					if ( keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
							&& StringHelper.isEmpty(mContents.getText().toString())) {
						
						resp_to_user_id = "";
						resp_to_desc = "";
						
						resp_name_text.setText(resp_to_desc);

					}
					return false;
				}
			});
		}
		
		
		mSend = (Button) this.findViewById(R.id.house_detail_comment_add_comment);
		mNoComment= (LinearLayout) this.findViewById(R.id.house_detail_comment_nocomment);
		mHaveComment = (LinearLayout) this.findViewById(R.id.house_detail_comment_havecomment);
		
		resp_name_text = (TextView)this.findViewById(R.id.house_detail_comment_resp);
		
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh1);
		mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.YELLOW,
				Color.LTGRAY);
		mSwipeLayout.setOnRefreshListener(this);

		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new DataAdapter(this,mDataList);

		mListView.setDivider(null);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		
		if (mLayout.getVisibility() == View.VISIBLE) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					
					// This guards against a position beyond the loaded rows.
					if (mDataList.size() > position) {
						
						DataRow comm = mDataList.get(position);
						
						resp_to_user_id = comm.getString("comm_user_id");
						resp_to_desc = comm.getString("comm_user_name");
						
						// The label shows the target's name, for example "@Li", while the IDs
						// travel with the next send.
						resp_name_text.setText("@"+resp_to_desc);
						
						
						// Focuses the box and shows the keyboard so the reply can be typed at
						// once.
						mContents.requestFocus();  					
		                InputMethodManager imm = (InputMethodManager) mContents.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
		                imm.showSoftInput(mContents, InputMethodManager.SHOW_FORCED);  

					}
					
				}
			});
		}

		
		mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 HouseDetailCommentActivity.this.finish();
				 HouseDetailCommentActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		mSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the user is not logged in, no comment is sent. The user is told to log in
				// and the login screen is opened.
				if (!LocalHelper.share().isLogined()) {
					Toast.makeText(HouseDetailCommentActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
					Intent itt = new Intent(HouseDetailCommentActivity.this,LoginActivity.class);
	        		startActivity(itt);
	        		overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	        		
				}else {
					String contents = mContents.getText().toString();
					
					// If StringHelper.isBlank is false, the submit is counted through LogHelper
					// and the comment is sent with the current reply target, which may still be
					// null or empty.
					if (!StringHelper.isBlank(contents)) {
						
						LogHelper.share().addCommSubmit();
						
						mService.requestForAddHouseComment(mUserId, contents,resp_to_user_id,resp_to_desc);
					}
				}
				
			}
		});
	}
	
	private void loadData () {
		beginWait ("房屋评论加载中...");
		
		// Resetting to page 1 makes serviceDataBack clear the old rows before adding the new ones.
		// Pull-to-refresh relies on this.
		mCurPage = 1;
		mService.requestForGetHouseCommentList(mUserId, mCurPage);
	}
	
	private void loadMoreData () {
		// Requests the next page only while pages remain; with mTotalPage 3 and mCurPage 3 nothing
		// is sent. The page number is advanced before the response arrives and stepped back if the
		// page fails.
		if (mTotalPage > mCurPage) {
			mCurPage ++;
			mService.requestForGetHouseCommentList(mUserId, mCurPage);
		}
	}
	
	private void beginWait (String msg) {
		mPDialog = ProgressDialog.show(this, "提示", msg);
	}
	private void endWait () {
		if (mPDialog != null) {
			mPDialog.dismiss();
		}
	}
	@Override
	public void onRefresh() {
		loadData();
	}

	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// The wait dialog is dismissed for every callback, whether it is a list result or an add
		// result.
		endWait();
		if (funcType == HouseInfoService.tGET_HOUSE_COMMENT_LIST) {
			if (isSuc) {
				List<DataRow> result = reData.getData();
				if (result != null && result.size() > 0) {
					// Only page 1 clears the list. Page 2 or later is appended after the rows
					// already shown.
					if (mCurPage == 1) {
						mDataList.clear();
					}
					

					mNoComment.setVisibility(View.INVISIBLE);
					mHaveComment.setVisibility(View.VISIBLE);
					
					// The total page count is refreshed from every non-empty page, and
					// loadMoreData compares it against mCurPage.
					mTotalPage = reData.getTotalPage();
					mDataList.addAll(result);
					mAdapter.notifyDataSetChanged();							 
				} else {
					
					// An empty result shows the no-comment panel only when nothing is loaded yet.
					// An empty later page leaves the existing rows alone.
					if (mDataList.size() < 1) {
						mNoComment.setVisibility(View.VISIBLE);
						mHaveComment.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				Log.e(TAG, "房屋评论列表加载失败 "+msg);
				Toast.makeText(HouseDetailCommentActivity.this, "房屋评论列表加载失败 "+msg,
						Toast.LENGTH_SHORT).show();
				// A failed later page steps the counter back, so the next scroll to the bottom
				// asks for the same page again. For example, a failure on page 3 returns mCurPage
				// to 2. A failure on page 1 leaves it at 1.
				if (mCurPage > 1) {
					mCurPage --;
				}
			}
			// The refresh spinner stops after a list response, whether it succeeded or failed.
			mSwipeLayout.setRefreshing(false);
		}else if (funcType == HouseInfoService.tADD_HOUSE_COMMENT) {
			if (isSuc) {
				
				resp_to_user_id = "";
				resp_to_desc = "";
				resp_name_text.setText(resp_to_desc);
				
				mContents.setText("");
				mContents.clearFocus();
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		        imm.hideSoftInputFromWindow(mContents.getWindowToken(),0);
				// After a successful send, the list is cleared and reloaded from page 1 so the
				// screen reflects the server's current comments.
				mDataList.clear();
				mAdapter.notifyDataSetChanged();
				loadData();
				
			} else {
				Log.e(TAG, "评论发送失败 "+msg);
				Toast.makeText(HouseDetailCommentActivity.this, "评论发送失败 "+msg,
						Toast.LENGTH_SHORT).show();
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
			 // This fires only once scrolling has stopped with the last row visible. For example,
			 // with 20 rows and getLastVisiblePosition() equal to 19, the next page is requested.
			 if (view.getLastVisiblePosition() == (view.getCount() - 1)) { 
				 loadMoreData();
			 }
			 break;
		 }
	}
	
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the same backward slide that the back icon uses.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	/**
	 * The adapter holds the same list object as mDataList, so it sees changes made in
	 * serviceDataBack once notifyDataSetChanged is called.
	 */
	public class DataAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List dataList;
		private Context context;

		public DataAdapter(Context context, List datas) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			dataList = datas;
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
			// A new row inflates its layout once and caches its child views in a ViewHolder stored
			// as the tag. A recycled row reads that holder back instead of looking the views up
			// again.
			if (convertView == null) {
				convertView =  inflater.inflate(R.layout.activity_house_detail_comment_item, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.house_detail_comment_item_username);
				holder.content = (TextView)convertView.findViewById(R.id.house_detail_comment_item_content);
				holder.time = (TextView)convertView.findViewById(R.id.house_detail_comment_item_time);
				holder.face = (ImageView) convertView.findViewById(R.id.house_detail_comment_item_face);
				holder.sex = (ImageView) convertView.findViewById(R.id.house_detail_comment_item_usersex);
				holder.validateText = (TextView)convertView.findViewById(R.id.house_detail_comment_validate);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			DataRow temp = (DataRow) dataList.get(position);
			

			holder.name.setText(temp.getString("comm_user_name"));
			
			String resp_to_desc = temp.getString("resp_to_desc");
			
			// A comment that answers someone is shown with a reply prefix naming that person,
			// followed by the comment text. Otherwise only comm_text is shown.
			holder.content.setText((StringHelper.isNotEmpty(resp_to_desc)?"回复 "+resp_to_desc+"： ":"")+temp.getString("comm_text"));
			holder.time.setText(DateHelper.friendly_time ( temp.getString("comm_date")) );

		
			String sex = temp.getString("comm_user_sex");
			// Only the exact value "男" gets body_boy. Any other value, including null, gets
			// body_girl.
			if ("男".equals(sex)) {
				holder.sex.setImageResource(R.drawable.body_boy);
			}else {
				holder.sex.setImageResource(R.drawable.body_girl);
			}
			
			ImageHttpHelper.getInstance().setFaceImg(temp.getString("comm_user_face"), holder.face);
			
			// A new listener is bound on every call, so a recycled row always opens the profile of
			// the comment it currently shows.
			holder.face.setOnClickListener(new OnCommentClick(temp.getString("comm_user_id")));
			
			String commType = temp.getString("comm_type");
			
			// comm_type values "1", "2" and "3" each map to a label. Hiding the label in every
			// other case matters because a recycled row may still show a label from an earlier
			// comment.
			if ("1".equals(commType)) {
				holder.validateText.setVisibility(View.VISIBLE);
				holder.validateText.setText("做客-房主");
			}else if ("2".equals(commType)) {
				holder.validateText.setVisibility(View.VISIBLE);
				holder.validateText.setText("做客-客人");
			}else if ("3".equals(commType)) {
				holder.validateText.setVisibility(View.VISIBLE);
				holder.validateText.setText("交换居住");
			}else {
				holder.validateText.setVisibility(View.GONE);
			}
			
			
			return convertView;
		}

	}
	
	 /**
	  * Caches one row's child views so getView can rebind them without calling findViewById again.
	  */
	 static class ViewHolder {
		 TextView name;
		 TextView content;
		 TextView time;
		 TextView validateText;
		 ImageView face;
		 ImageView sex;
	 }
	 
	 /**
	  * Opens HouseDetailActivity with a DataRow that carries only the commenter's user_id, passed
	  * as the Serializable extra "data".
	  */
	 public class OnCommentClick implements android.view.View.OnClickListener {

			String user_id;
			public OnCommentClick(String uid) {
				user_id = uid;
			}
			
			@Override
			public void onClick(View view) {

				 DataRow thisData = new DataRow();
				 thisData.set("user_id",user_id);
				
				 Intent itt = new Intent(HouseDetailCommentActivity.this,HouseDetailActivity.class);
				 
				 Bundle bundle = new Bundle();
				 bundle.putSerializable("data", thisData);
				 itt.putExtras(bundle);
				 
				 startActivity(itt);
				 HouseDetailCommentActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}
}
