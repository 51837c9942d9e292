/*
 * Lets a logged-in user edit an existing ticket, with the form prefilled from the ticket id,
 * validity, person, type and note strings passed in the launching intent. Pressing send re-reads
 * the on-screen values, requires type, person and validity to be non-empty, shows a progress
 * dialog and hands a DataRow to CustService. The reply arrives later in serviceDataBack, which
 * closes the dialog. On success it posts a refresh event for the received-ticket list and closes
 * the screen; on failure the form stays open.
 */
package com.torvarex.genredohouse.activity.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

public class TicketEditActivity extends Activity implements ServiceDelegate {

	private static final String TAG = "torvarex:ApplyToGuestActivity";

	private ImageView mBack;
	private Button mCommit;
	private EditText mContents;
	private TextView mPerson, mYxq, mType;

	private ProgressDialog mPDialog;

	private String typeStr, personStr, yxqStr, bzStr;

	private AlertDialog mDialog;

	private String mTicketId = "";

	private CustService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_edit);

		// A missing extra gives null here; the text views then show nothing, and the send check
		// rejects an empty type, person or validity.
		mTicketId = getIntent().getStringExtra("ticket_id");
		yxqStr = getIntent().getStringExtra("yxq");
		personStr = getIntent().getStringExtra("person");
		typeStr = getIntent().getStringExtra("type");
		bzStr = getIntent().getStringExtra("bz");

		// The activity passes itself as the delegate, so the modify result comes back through
		// serviceDataBack on this instance.
		mService = new CustService(1, this);
		initView();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.ticket_edit_back);
		mCommit = (Button) findViewById(R.id.ticket_edit_send);
		mContents = (EditText) findViewById(R.id.ticket_edit_content);
		mPerson = (TextView) findViewById(R.id.ticket_edit_choose_person);
		mYxq = (TextView) findViewById(R.id.ticket_edit_choose_yxq);
		mType = (TextView) findViewById(R.id.ticket_edit_choose_type);

		mPerson.setText(personStr);
		mYxq.setText(yxqStr);
		mType.setText(typeStr);
		mContents.setText(bzStr);

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!LocalHelper.share().isLogined()) {
					Toast.makeText(TicketEditActivity.this, "请先登陆",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Values are read again at send time, so edits made on screen replace the
				// prefilled intent values.
				typeStr = mType.getText().toString();
				personStr = mPerson.getText().toString();
				yxqStr = mYxq.getText().toString();
				bzStr = mContents.getText().toString();

				// The note in bzStr is not checked, so only the three chosen fields are mandatory
				// and an empty note is still sent.
				if (StringHelper.isEmpty(typeStr)
						|| StringHelper.isEmpty(personStr)
						|| StringHelper.isEmpty(yxqStr)) {
					Toast.makeText(TicketEditActivity.this, "请补全信息再提交",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// The dialog is shown before the request so that endWait in the callback has
					// something to dismiss; a second tap replaces mPDialog, and endWait then
					// dismisses only the newest dialog.
					beginWait("修改提交中...");
					DataRow data = new DataRow();
					data.put("t_id", mTicketId);
					data.put("user_type", "1");
					// The validity text goes under date_desc and the type text under period;
					// user_type and status are always sent as "1".
					data.put("date_desc", yxqStr);
					data.put("person", personStr);
					data.put("period", typeStr);
					data.put("bz", bzStr);
					data.put("status", "1");

					mService.requestForModifyTicket(data);
				}

			}
		});
	}

	private void beginWait(String msg) {
		mPDialog = ProgressDialog.show(this, "提示", msg);
	}

	/**
	 * The null check covers a reply that arrives when beginWait never ran.
	 */
	private void endWait() {
		if (mPDialog != null) {
			mPDialog.dismiss();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// Replies for any other function type are ignored and leave the dialog as it is.
		if (funcType == CustService.tTICKET_MODIFY) {
			endWait();
			if (isSuc) {
				// 通知待办页面刷新收到的申请
				EventCenter.share().post(
						new RefreshEvent(RefreshEvent.REFRESH_RECEIVED_TICKET_LIST, true));
				Toast.makeText(this, "申请已发出，等待对方确认", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// On failure the activity stays open with the entered values, so the user can send
				// again.
				Log.e(TAG, "申请发送失败 " + msg);
				Toast.makeText(this, "申请发送失败 " + msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// 为Activity切换添加动画
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
