package com.torvarex.genredohouse.activity.todo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.BaseActivity;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.service.OrderService;

/**
 * 做客申请详情: one visit application (type 1) read from the local h_apply_info, opened with the
 * String extra "apply_id". The applicant is the user_* side, the host the target_* side.
 */
public class OrderApplyDetailActivity extends BaseActivity {

	@Override
	protected void viewDidLoad(Bundle savedInstanceState) {
		setContentView(layoutId());
		findViewById(R.id.order_apply_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		DataRow apply = new OrderService(1, null).getApplyFromDB(getIntent().getStringExtra("apply_id"));
		if (apply == null) {
			showMsg("没有找到该申请");
			finish();
			return;
		}
		ImageHttpHelper.getInstance().setFaceImg(apply.getString("user_face"),
				(ImageView) findViewById(R.id.order_apply_user_face));
		ImageHttpHelper.getInstance().setFaceImg(apply.getString("target_face"),
				(ImageView) findViewById(R.id.order_apply_target_face));
		setText(R.id.order_apply_user_name, apply.getString("user_name"));
		setText(R.id.order_apply_target_name, apply.getString("target_name"));
		setText(R.id.order_apply_state, Configuration.getOrderApplyState(apply.getString("status")));
		setText(R.id.order_apply_date, apply.getString("start_date") + " 到达 ~ " + apply.getString("end_date") + " 离开");
		setText(R.id.order_apply_person, apply.getString("person"));
		setText(R.id.order_apply_bz, apply.getString("bz"));
		setText(R.id.order_apply_create_date, apply.getString("create_date"));
		showPay(apply);
	}

	protected int layoutId() {
		return R.layout.activity_order_apply_detail;
	}

	/** A visit: the guest pays the price in points and, if asked, a deposit. */
	protected void showPay(DataRow apply) {
		setText(R.id.order_apply_price, apply.getString("price") + "串");
		setText(R.id.order_apply_bzj, depositText(apply, "user_bzj"));
	}

	/** The deposit asked for and what one side (user_bzj or target_bzj) has paid of it. */
	protected String depositText(DataRow apply, String paidCol) {
		if (apply.getInt("bzj_need") <= 0) return "不需要保证金";
		return "需缴纳" + apply.getString("bzj_need") + "元，已缴纳" + apply.getInt(paidCol) + "元";
	}

	protected void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	@Override
	protected void viewDidFinish() {
	}

	@Override
	protected void handleEvent(BaseEvent event) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
