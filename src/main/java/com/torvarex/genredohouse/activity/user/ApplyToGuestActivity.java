/*
 * Builds and sends a request to visit another user, whose id arrives in the launching intent. The
 * commit button checks, in order, the login state, category, visitor count, start and end dates,
 * and that the end date comes after the start; it then shows a progress dialog and asks
 * CustService to add the invitation. The result comes back asynchronously through serviceDataBack,
 * which closes the progress dialog and, on success, posts a list-refresh event and finishes.
 * Picking a category can force the deposit checkbox on, and the checkbox in turn shows or hides
 * the deposit contact field.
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
import com.torvarex.genredohouse.base.LogHelper;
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

public class ApplyToGuestActivity extends Activity implements ServiceDelegate {
	private static final String TAG = "torvarex:ApplyToGuestActivity";
	
	/* service */
	private CustService mService;
	
	/* param */
	private AlertDialog mDialog;
	/**
	 * Target user of the request; onCreate overwrites the empty default with the "user_id" extra,
	 * which getStringExtra returns as null when the launching intent lacks it.
	 */
	private String mUserId = "";
	/**
	 * Set by beginWait and dismissed by endWait, both from the result callback and from onDestroy.
	 */
	private ProgressDialog mPDialog;
	
	/* UI */
	private ImageView mBack;
	private Button mCommit;
	private TextView mType;
	private TextView mPerson;
	private TextView mBeginTime;
	private TextView mEndTime;
	private CheckBox mCashFund;
	private TextView mSecurityProtocol;
	private EditText mCashFundContact;
	private EditText mContents;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_apply_to_guest);
		
		this.mUserId = this.getIntent().getStringExtra("user_id");
		
		// Passing this activity as the delegate routes the service's results to serviceDataBack
		// below.
		this.mService = new CustService(1, this);
		this.initView();
	}
	
	private void initView() {
		this.mBack = (ImageView) this.findViewById(R.id.apply_to_guest_back);
		this.mCommit = (Button) this.findViewById(R.id.apply_to_guest_send);
		this.mType = (TextView) this.findViewById(R.id.apply_to_guest_choose_type);
		this.mPerson = (TextView) this.findViewById(R.id.apply_to_guest_choose_person);
		this.mBeginTime = (TextView) this.findViewById(R.id.apply_to_guest_begin_time);
		this.mEndTime = (TextView) this.findViewById(R.id.apply_to_guest_end_time);
		this.mCashFund = (CheckBox) this.findViewById(R.id.cash_fund);
		this.mSecurityProtocol = (TextView) this.findViewById(R.id.security_protocol);
		this.mCashFundContact = (EditText) this.findViewById(R.id.cash_fund_contact);
		this.mContents = (EditText) this.findViewById(R.id.apply_to_guest_content1);
		// 返回事件
		this.mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// 提交申请
		this.mCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each check shows a toast and stops at the first failure, so only one problem is
				// reported per tap.
				if (!LocalHelper.share().isLogined()) {
					Toast.makeText(ApplyToGuestActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
				} else if (StringHelper.isEmpty(mType.getText().toString())) {
					Toast.makeText(ApplyToGuestActivity.this, "请选择申请类别", Toast.LENGTH_SHORT).show();
				} else if (StringHelper.isEmpty(mPerson.getText().toString())) {
					Toast.makeText(ApplyToGuestActivity.this, "请选择到访人数", Toast.LENGTH_SHORT).show();
				} else if (StringHelper.isEmpty(mBeginTime.getText().toString())) {
					Toast.makeText(ApplyToGuestActivity.this, "请选择开始时间", Toast.LENGTH_SHORT).show();
				} else if (StringHelper.isEmpty(mEndTime.getText().toString())) {
					Toast.makeText(ApplyToGuestActivity.this, "请选择结束时间", Toast.LENGTH_SHORT).show();
				} else {
					// Both dates are parsed with the same yyyy-MM-dd pattern the pickers are
					// expected to write into the text views.
					Date startDate = DateHelper.parseString(mBeginTime.getText().toString(), "yyyy-MM-dd");
					int diff = DateHelper.getDateDiff(DateHelper.parseString(mEndTime.getText().toString(), "yyyy-MM-dd"), 
							startDate, true);
					// Rejects an end date equal to or earlier than the start, since getDateDiff is
					// called with the end date first and the result must be positive.
					if (diff <= 0) {
						Toast.makeText(ApplyToGuestActivity.this, "结束时间必须大于开始时间", Toast.LENGTH_SHORT).show();
					} else {
						// The progress dialog stays up until serviceDataBack receives the tINV_ADD
						// result.
						beginWait("申请提交中...");
						String contents = mContents.getText().toString();
						// The deposit choice and its contact go along in the note (bz).
						if (mCashFund.isChecked()) {
							contents += "（缴纳保证金，联系方式：" + mCashFundContact.getText().toString() + "）";
						}
						// The picked dates go as the validity text (有效期), which the invitation list shows.
						String yxq = "有效期" + mBeginTime.getText() + "至" + mEndTime.getText();
						// The visitor count and category are sent as the raw text shown in their
						// views.
						mService.requestForAddInvitation(mUserId, 
								mPerson.getText().toString(), yxq, 
								mType.getText().toString(), contents);
						// Counted as soon as the request is sent, before the server answers, so
						// failed submissions are counted as well.
						LogHelper.share().addInvApply();
					}
				}
			}
		});
		// 选择到访人数
		this.mPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().visit_person_arr);
				SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(ApplyToGuestActivity.this, mPerson.getText().toString(), arr, "请选择人数");
				// mDialog keeps only the most recently shown choice dialog, which onDestroy
				// dismisses.
				mDialog = singleDia.showDialog(mPerson);
			}
		});
		// 选择申请类型
		this.mType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().visit_type_arr);
				List<String> descArr = Arrays.asList(LocalHelper.share().enumData.getData().visit_type_desc_arr);
				SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(ApplyToGuestActivity.this, mType.getText().toString(), arr, descArr, "请选择类别", new SingleChooseDelegate() {
					@Override
					public void onClickOption(String option) {
						// A category whose text contains "交换" checks the deposit box and locks it;
						// any other category clears it and lets the user choose. Because
						// setChecked fires the checkbox listener, the contact field is shown or
						// hidden in the same step.
						if (option.indexOf("交换") < 0) {
							mCashFund.setChecked(false);
							mCashFund.setClickable(true);
						} else {
							mCashFund.setChecked(true);
							mCashFund.setClickable(false);
						}
					}
				});
				mDialog = singleDia.showDialog(mType);
			}
		});
		// 时间设置
		this.mBeginTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker receives the text view so the chosen date is written straight into
				// it; the commit check later reads it back from there.
				DateTimePickDialogUtil picker = new DateTimePickDialogUtil(ApplyToGuestActivity.this, null);
				picker.dateTimePicKDialog(mBeginTime);
				picker.setCancelReturn("", "取消");
			}
		});
		this.mEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DateTimePickDialogUtil picker = new DateTimePickDialogUtil(ApplyToGuestActivity.this, null);
				picker.dateTimePicKDialog(mEndTime);
				picker.setCancelReturn("", "取消");
			}
		});
		// 保证金
		this.mCashFund.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// The contact field is visible exactly while the deposit box is checked, and its
				// text is appended to the note only in that state.
				if (arg1) {
					mCashFundContact.setVisibility(View.VISIBLE);
				} else {
					mCashFundContact.setVisibility(View.GONE);
				}
			}
		});
		
		this.mSecurityProtocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent itt = new Intent(ApplyToGuestActivity.this, WebViewActivity.class);
				itt.putExtra("type", "help");
				// Opens the help page from the configured main URL in the in-app web view, sliding
				// in from the right.
				itt.putExtra("url", Configuration.getMainUrl() + "/html/" + "android_help.html");
				ApplyToGuestActivity.this.startActivity(itt);
				ApplyToGuestActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
	}
	private void beginWait(String msg){
		this.mPDialog = ProgressDialog.show(this, "提示", msg);
	}
	/**
	 * Guarded because no progress dialog exists until a request has been sent.
	 */
	private void endWait(){
		if(this.mPDialog != null){
			this.mPDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a choice dialog or the progress dialog still open so it does not outlive the
		// activity window.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		endWait();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId, int funcType) {
		switch (funcType) {
		case CustService.tINV_ADD:
			// The progress dialog is closed only for the invitation result; other function types
			// fall through the switch untouched.
			this.endWait();
			if (isSuc) {
				// The refresh event lets the screen listing applied invitations reload before this
				// activity closes.
				EventCenter.share().post(new RefreshEvent(RefreshEvent.REFRESH_APPLYINVITATION_LIST, true));
				Toast.makeText(this, "申请已发出，等待对方同意", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// On failure the form stays open with its input intact, so the user can correct it
				// and send again.
				Log.e(TAG, "申请做客发送失败 " + msg);
				Toast.makeText(this, "申请做客发送失败 " + msg, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same slide-back animation as the back icon, so both ways of leaving look alike.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
}
