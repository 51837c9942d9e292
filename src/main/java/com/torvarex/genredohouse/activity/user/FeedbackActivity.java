/*
 * Lets a logged-in user send a non-blank feedback text through CustService. Commit shows a
 * progress dialog and starts the request, and serviceDataBack closes that dialog for every result
 * before it handles the feedback reply.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

public class FeedbackActivity extends Activity implements ServiceDelegate {
	
	/* service */
	private CustService mService;
	
	/* param */
	private ProgressDialog mPDialog;
	
	/* UI */
	private ImageView mBack;
	private Button mCommit;
	private EditText mContents;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_feedback);
		
		// This activity is the delegate, so the request's outcome arrives in serviceDataBack.
		this.mService = new CustService(1, this);
		
		this.mBack = (ImageView) this.findViewById(R.id.feedback_back);
		this.mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		this.mCommit = (Button) this.findViewById(R.id.feedback_commit);
		this.mCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The login state is checked before the text, so a logged-out user is told to log
				// in even when the field is empty.
				if (!LocalHelper.share().isLogined()) {
					Toast.makeText(FeedbackActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
				} else {
					String contents = mContents.getText().toString();
					if (StringHelper.isBlank(contents)) {
						Toast.makeText(FeedbackActivity.this, "意见不能为空", Toast.LENGTH_SHORT).show();
					}else {
						beginWait("正在提交...");
						mService.requestForAddFeedback(contents);
					}
				}
			}
		});
		// Looked up after the commit listener is attached; that is harmless because the listener
		// reads it only when tapped, after onCreate has finished.
		this.mContents = (EditText) this.findViewById(R.id.feedback_txt);
		
	}
	private void beginWait(String msg){
		this.mPDialog = ProgressDialog.show(this, "提示", msg);
	}
	private void endWait(){
		if(this.mPDialog != null){
			this.mPDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		endWait();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId, int funcType) {
		// The dialog is dismissed before the switch, so it also closes for results of other
		// function types.
		this.endWait();
		switch (funcType) {
		case CustService.tFEEDBACK_ADD:
			if (isSuc) {
				Toast.makeText(this, "我们已收到您的意见，谢谢您的反馈", Toast.LENGTH_SHORT).show();
				// On success the screen closes with the slide-back animation; on failure it stays
				// open with the text kept for another try.
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			} else {
				Toast.makeText(this, "添加反馈意见失败 " + msg, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Matches the back icon's exit animation.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
