/*
 * Lets the user choose a status and, depending on whether the enum data counts that status as a
 * "traffic" state, either a wanted location or a set of wished cities, then sends all of it to the
 * server. Starting values come from the "state" intent extra and the cached user info. Coordinates
 * come back from LocationPickActivity through onActivityResult under request code 2000. doSave
 * shows a progress dialog and calls CustService as service 1. serviceDataBack closes that dialog
 * and, on success, finishes the screen and posts UserInfoRefreshEvent.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.component.LocationPickActivity;
import com.torvarex.genredohouse.component.MutiChooseDialogUtil;
import com.torvarex.genredohouse.component.SingleChooseDelegate;
import com.torvarex.genredohouse.component.SingleChooseDialogUtil;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.UserInfoRefreshEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.Arrays;
import java.util.List;

public class UserStatesActivity extends Activity implements ServiceDelegate {
	private ImageView mBack;
	private Button mSave;
	private TextView mStateText;
	private LinearLayout mWantLayout;
	private TextView mWantAddrText;
	private LinearLayout mWishLayout;
	private TextView mWishText;
	private AlertDialog mDialog;
	/**
	 * Status passed in by the caller; null when the intent has no "state" extra.
	 */
	private String mState;
	/**
	 * Created by beginWait and dismissed by endWait; stays null until the first save.
	 */
	private ProgressDialog mPd;
	/**
	 * Coordinates are kept as strings apart from the address text, because the text view shows
	 * only the address; they start from cached user info and are replaced after a location pick.
	 */
	private String lng_want;
	private String lat_want;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_states);
		mState = this.getIntent().getStringExtra("state");
		initView();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.user_states_back);
		mSave = (Button) findViewById(R.id.user_states_save);
		mStateText = (TextView) findViewById(R.id.user_states_text1);
		mWantLayout = (LinearLayout) findViewById(R.id.user_states_want_to_live);
		mWantAddrText = (TextView) findViewById(R.id.user_states_text2);
		mWishLayout = (LinearLayout) findViewById(R.id.user_states_wish_layout);
		mWishText = (TextView) findViewById(R.id.user_states_wish);
		// Without an extra, the text view keeps whatever status the layout gives it, and that text
		// drives the visibility test below.
		if(mState!=null){
		mStateText.setText(mState);
		}
		// The same isStateTraffic test decides visibility here, in doSave and in the chooser
		// callback, so the visible section always matches the displayed status.
		if(LocalHelper.share().enumData.getData().isStateTraffic(mStateText.getText().toString())){
			mWantLayout.setVisibility(View.VISIBLE);
			mWishLayout.setVisibility(View.GONE);
		}else{
			mWantLayout.setVisibility(View.GONE);
			mWishLayout.setVisibility(View.VISIBLE);
		}
		// Both sections are prefilled even though only one is visible, so switching status in the
		// chooser shows the saved value.
		DataRow userInfo = LocalHelper.share().userInfoData;
		lat_want = userInfo.getString("lat_want");
		lng_want = userInfo.getString("lng_want");
		mWantAddrText.setText(userInfo.getString("addr_want"));
		mWishText.setText(userInfo.getString("wish_home"));
		 
		mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
	            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
		
		mStateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseUserState();
			}
		});
		
		mWantAddrText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseLocation();
			}
		});
		
		mWishText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseWish();
			}
		});
		
		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}

		});

	}
	/**
	 * Only a "traffic" status needs a wanted address before saving. The wish list may be empty,
	 * and fields of the hidden section are still sent.
	 */
	private void doSave(){
		if(LocalHelper.share().enumData.getData().isStateTraffic(mStateText.getText().toString())){
			if(StringHelper.isEmpty(mWantAddrText.getText().toString())){
				Toast.makeText(UserStatesActivity.this,"请选择【想住的位置】",Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// set(String, String) skips null values, so a null field is left out of the request rather
		// than sent empty.
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("user_state", mStateText.getText().toString());
		params.set("addr_want",mWantAddrText.getText().toString());
		params.set("lng_want",lng_want);
		params.set("lat_want",lat_want);
		params.set("wish_home",mWishText.getText().toString());
		// Service id 1 is the id serviceDataBack filters on; the activity itself receives the
		// callback.
		CustService srv = new CustService(1, this);
		// The wait dialog opens before the request so the callback's endWait has something to
		// dismiss.
		this.beginWait("保存中...");
		srv.requestForUpdateUserInfo(params);
	}
	private void beginWait(String msg) {
		mPd = ProgressDialog.show(UserStatesActivity.this, "提示", msg);
	}

	private void endWait() {
		// Guards against a callback arriving when no wait dialog was ever shown.
		if (mPd != null) {
			mPd.dismiss();
		}
	}
	private void chooseLocation(){
		Intent itt = new Intent();
		itt.setClass(UserStatesActivity.this,LocationPickActivity.class);
		// Request code 2000 is the case handled in onActivityResult.
		startActivityForResult(itt,2000);
	}
	private void chooseUserState(){
		// user_state_arr and user_state_desc_arr are passed as parallel lists of options and their
		// descriptions.
		List<String> arr =Arrays.asList(LocalHelper.share().enumData.getData().user_state_arr);
		List<String> desc =Arrays.asList(LocalHelper.share().enumData.getData().user_state_desc_arr);
		// The current status text is passed to the chooser as the preselected option.
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this,mStateText.getText().toString(), arr, desc,
                "请选择您的状态", new SingleChooseDelegate() {
					@Override
					public void onClickOption(String option) {
						// The callback only switches which section is visible; the chosen option
						// is tested the same way as in initView.
						if(LocalHelper.share().enumData.getData().isStateTraffic(option)){
							mWantLayout.setVisibility(View.VISIBLE);
							mWishLayout.setVisibility(View.GONE);
						}else{
							mWantLayout.setVisibility(View.GONE);
							mWishLayout.setVisibility(View.VISIBLE);
						}
					}
        });
        
        mDialog = singleDia.showDialog(mStateText);
	}
	private void chooseWish(){
		List<String> arr =Arrays.asList(LocalHelper.share().enumData.getData().city_arr);
		// The comma-separated wish text is split back into a list so the dialog can preselect the
		// cities already chosen.
		List<String> choosedArr =Arrays.asList(StringHelper.split(mWishText.getText().toString(),","));
		MutiChooseDialogUtil dia = new MutiChooseDialogUtil(this, choosedArr, arr,
                "请选择你想去...", 8);
        
        mDialog = dia.showDialog(mWishText);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case 2000:
	       // The picker signals success with resultCode 1, not RESULT_OK. Any other result leaves
	       // the address and coordinates unchanged.
	       if(resultCode==1){
	    	   mWantAddrText.setText(data.getStringExtra("addr"));
	    	   // Concatenation turns the double into text, e.g. 31.2 becomes "31.2"; a missing
	    	   // extra gives "0.0".
	    	   lat_want = data.getDoubleExtra("lat", 0)+"";
	    	   lng_want = data.getDoubleExtra("lng", 0)+"";
	       }
	       break;
	        
	    }
	    super.onActivityResult(requestCode, resultCode, data); 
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
		// Uses the same slide-out animation as the back button.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		if (serviceId == 1) {
			// The dialog is dismissed for any response to service 1, whatever its funcType.
			endWait();
			if (funcType == CustService.tUSER_INFO_UPDATE) {

				if (isSuc) {
					Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
					this.finish();
					this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					// The event is posted after finishing, so screens listening for it reload the
					// user info that was just saved.
					EventCenter.share().post(new UserInfoRefreshEvent(1));
				} else {
					Toast.makeText(this, "保存没有成功[" + msg + "]", Toast.LENGTH_SHORT)
							.show();
				}

			}
		}
	}
}
