/*
 * Sends a friend request with an optional message to the user whose id, name and avatar arrive in
 * the launching Intent. The send button checks login and the friend's id and name, opens its own
 * ProgressDialog and calls CustService. serviceDataBack closes the dialog. On success it posts a
 * refresh event for the friend-request list and closes the page.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LogHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

public class ApplyToFriendActivity extends Activity implements ServiceDelegate {

	private static final String TAG = "torvarex:ApplyToFriendActivity";

	private CustService mService;
	private ProgressDialog mPDialog;

	private ImageView mBack;
	private Button mCommit;
	private EditText mContents;

	/**
	 * onCreate overwrites these from the Intent. The send handler checks id and name with isBlank
	 * before use, but the avatar is not checked.
	 */
	private String mFriendId = "";
	private String mFriendName = "";
	private String mFriendFace="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_to_friend);

		mFriendId = getIntent().getStringExtra("friend_id");
		mFriendName = getIntent().getStringExtra("friend_name");
		mFriendFace = getIntent().getStringExtra("friend_face");

		mService = new CustService(1, this);

		initView();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.apply_to_friend_back);
		mCommit = (Button) findViewById(R.id.apply_to_friend_send);
		mContents = (EditText) findViewById(R.id.apply_to_friend_content);

		mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		mCommit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each check stops at the first failure with a toast, and no request is sent.
				if (!LocalHelper.share().isLogined()) {
					Toast.makeText(ApplyToFriendActivity.this, "请先登陆",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (StringHelper.isBlank(mFriendId)
						|| StringHelper.isBlank(mFriendName)) {
					Log.e(TAG, "申请好友失败，对方资料不完善，暂时无法加为好友");
					Toast.makeText(ApplyToFriendActivity.this,
							"申请好友失败，对方资料不完善，暂时无法加为好友",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 获取申请内容
				String contents = mContents.getText().toString();
				// 发送申请
				beginWait("好友申请提交中...");
				// The message may be empty; only id and name are required.
				mService.requestForAddFriend(mFriendId, mFriendName,
						mFriendFace, contents);
				// 统计
				LogHelper.share().addFriendApply();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Each call shows a new dialog and keeps only its reference for endWait.
	 */
	private void beginWait(String msg) {
		mPDialog = ProgressDialog.show(this, "提示", msg);
	}

	private void endWait() {
		// mPDialog is null until the first send, so this check lets endWait run before any dialog
		// was shown.
		if (mPDialog != null) {
			mPDialog.dismiss();
		}
	}

	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// Only the friend-request result is handled. On failure the page stays open so the user
		// can send again.
		if (funcType == CustService.tFRIEND_ADD_APPLY) {
			endWait();
			if (isSuc) {
				EventCenter.share().post(new RefreshEvent(RefreshEvent.REFRESH_APPLYFRIEND_LIST, true));
				Toast.makeText(this, "申请已发出，等待对方同意", Toast.LENGTH_SHORT).show();
				this.finish();
			} else {
				Toast.makeText(this, "申请没有成功[" + msg + "]", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//系统返回键事件
	public void onBackPressed() {
		// Adds the same slide-out animation as the back icon.
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
