/*
 * Lets a signed-in user compose an invitation to the user whose id arrives in the intent extra
 * user_id. Category and head count come from single-choice dialogs filled from LocalHelper's enum
 * data, and begin and end dates come from date pickers. Send checks login and each field in turn,
 * toasts only the first problem, and refuses an end date that is not after the start. A valid form
 * goes through CustService behind a progress dialog. serviceDataBack closes that dialog and, on
 * success, posts a refresh for the sent-ticket list and closes the screen.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.WebViewActivity;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.component.DateTimePickDialogUtil;
import com.torvarex.genredohouse.component.SingleChooseDelegate;
import com.torvarex.genredohouse.component.SingleChooseDialogUtil;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class InvitateToGuestActivity extends Activity implements ServiceDelegate{
	private static final String TAG = "torvarex:ApplyToGuestActivity";
	private Button mSend;
	private TextView mType;
	private TextView mPerson;
	private TextView mBeginTime;
	private TextView mEndTime;
	private CheckBox mCashFund;
	private TextView mSecurityProtocol;
	private EditText mCashFundContact;
	private EditText mContents;
	private ImageView mBack;
	private CustService mService;
	/**
	 * Holds only the most recently opened chooser, so onDestroy can close it.
	 */
	private AlertDialog mDialog;
	/**
	 * Set by beginWait and dismissed by endWait; endWait does nothing if it was never shown.
	 */
	private ProgressDialog mPDialog;
	private String mUserId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitate_to_guest);
		// The target user id sent with the invitation; it is read once here and not changed later.
		mUserId = getIntent().getStringExtra("user_id");
		mService = new CustService(1, this);
		initView();
	}
	
	private void initView(){
		mBack = (ImageView)findViewById(R.id.invitate_to_guest_back);
		mSend = (Button)findViewById(R.id.invitate_to_guest_send);
		mType = (TextView)findViewById(R.id.invitate_to_guest_choose_type);
		mPerson = (TextView)findViewById(R.id.invitate_to_guest_choose_person);
		mBeginTime = (TextView)findViewById(R.id.invitate_to_guest_begin_time);
		mEndTime = (TextView)findViewById(R.id.invitate_to_guest_end_time);
		mCashFund = (CheckBox)findViewById(R.id.cash_fund);
		mSecurityProtocol = (TextView)findViewById(R.id.security_protocol);
		mCashFundContact = (EditText)findViewById(R.id.cash_fund_contact);
		mContents = (EditText)findViewById(R.id.invitate_to_guest_content1);
		
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InvitateToGuestActivity.this.finish();
				InvitateToGuestActivity.this.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in this order and stop at the first failure, so each tap shows at
				// most one toast.
				if(!LocalHelper.share().isLogined()){
					Toast.makeText(InvitateToGuestActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
				}else if(StringHelper.isEmpty(mType.getText().toString())){
					Toast.makeText(InvitateToGuestActivity.this, "请选择邀请类别", Toast.LENGTH_SHORT).show();
				}else if(StringHelper.isEmpty(mPerson.getText().toString()) ){
					Toast.makeText(InvitateToGuestActivity.this, "请选择邀请人数", Toast.LENGTH_SHORT).show();
				}else if(StringHelper.isEmpty(mBeginTime.getText().toString()) ){
					Toast.makeText(InvitateToGuestActivity.this, "请选择开始时间", Toast.LENGTH_SHORT).show();
				}else if(StringHelper.isEmpty(mEndTime.getText().toString())){
					Toast.makeText(InvitateToGuestActivity.this, "请选择结束时间", Toast.LENGTH_SHORT).show();
				}else{
					// Both picker texts are parsed with the pattern yyyy-MM-dd, so the pickers
					// must write dates in that form.
					Date begin = DateHelper.parseString(mBeginTime.getText().toString(),"yyyy-MM-dd");
					int gap = DateHelper.getDateDiff(DateHelper.parseString(mEndTime.getText().toString(),"yyyy-MM-dd"),begin,true);
					// The end date is passed first, and any gap of zero or less is refused.
					if(gap<=0){
						Toast.makeText(InvitateToGuestActivity.this, "结束时间必须大于开始时间", Toast.LENGTH_SHORT).show();
					}else{
						// The progress dialog opens before the request and is closed only in
						// serviceDataBack, whether the send succeeds or fails.
						beginWait("请帖发送中...");
						String contents = mContents.getText().toString();
						// The deposit choice and its contact go along in the note (bz).
						if(mCashFund.isChecked()){
							contents += "（缴纳保证金，联系方式：" + mCashFundContact.getText().toString() + "）";
						}
						// The picked dates go as the validity text (有效期), which the ticket lists and editor show.
						String yxq = "有效期" + mBeginTime.getText() + "至" + mEndTime.getText();
						// Category and head count are sent as the labels shown in their views, not
						// as indexes.
						mService.requestForInvitateToGuest(mUserId, mPerson.getText().toString(), yxq, mType.getText().toString(), contents);
					}
				}
			}
		});

		mPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Options come from the cached enum data, and the field's current text is passed
				// in as the current choice.
				List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().invitate_person_arr);
				SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(InvitateToGuestActivity.this, mPerson.getText().toString(), arr, "请选择人数");
				mDialog = singleDia.showDialog(mPerson);
			}
		});
		
		mType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().invitate_type_arr);
				List<String> descArr = Arrays.asList(LocalHelper.share().enumData.getData().invitate_type_desc_arr);
				// The category chooser also shows a description per option from a parallel array;
				// its delegate callback is empty, so picking an option triggers nothing extra
				// here.
				SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(InvitateToGuestActivity.this, mType.getText().toString(), arr, descArr, "请选择类别", 
						  new SingleChooseDelegate() {
							@Override
							public void onClickOption(String option) {									
							}
						  });
				mDialog = singleDia.showDialog(mType);
			}
		});
		
		mBeginTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new picker is built on each tap and bound to the tapped field.
				DateTimePickDialogUtil picker = new DateTimePickDialogUtil(InvitateToGuestActivity.this, null);
				picker.dateTimePicKDialog(mBeginTime);
				picker.setCancelReturn("", "取消");
			}
		});
		
		mEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DateTimePickDialogUtil picker = new DateTimePickDialogUtil(InvitateToGuestActivity.this, null);
				picker.dateTimePicKDialog(mEndTime);
				picker.setCancelReturn("", "取消");
			}
		});
		
		// Unchecking hides the contact box with GONE; send uses its text only while the box is
		// checked.
		mCashFund.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mCashFundContact.setVisibility(View.VISIBLE);
				}else{
					mCashFundContact.setVisibility(View.GONE);
				}
			}
		});
		
		mSecurityProtocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent itt = new Intent(InvitateToGuestActivity.this, WebViewActivity.class);
				itt.putExtra("type", "help");
				// The agreement link opens the help page under the main server URL in
				// WebViewActivity.
				itt.putExtra("url",Configuration.getMainUrl()+"/html/android_help.html");
				
				InvitateToGuestActivity.this.startActivity(itt);
				InvitateToGuestActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
	}
	
	private void beginWait(String msg) {
		mPDialog = ProgressDialog.show(this, "提示", msg);
	}

	private void endWait() {
		if (mPDialog != null)
			mPDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An open chooser or progress dialog is dismissed so its window does not outlive the activity.
		if(mDialog != null){
			mDialog.dismiss();
		}
		endWait();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Only funcType is checked because this screen uses one service. On failure the form stays
	 * open with its values, so the user can send again.
	 */
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc,
			String msg, int serviceId, int funcType) {
			if(funcType == CustService.tINVITATE_ADD){
				endWait();
				if(isSuc){
					// Tells other screens through EventCenter to reload the sent-invitation list
					// before this one closes.
					EventCenter.share().post(new RefreshEvent(RefreshEvent.REFRESH_SEND_TICKET_LIST, true));
					Toast.makeText(InvitateToGuestActivity.this, "请帖已发出，等待对方回应", Toast.LENGTH_SHORT).show();
					InvitateToGuestActivity.this.finish();
					InvitateToGuestActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				}else{
					Log.e(TAG, "请帖发送失败 " + msg);
					Toast.makeText(InvitateToGuestActivity.this, "请帖发送失败 " + msg, Toast.LENGTH_SHORT).show();
				}
			}
	}
	
	/**
	 * Plays the same slide-out animation as the back arrow.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}
}
