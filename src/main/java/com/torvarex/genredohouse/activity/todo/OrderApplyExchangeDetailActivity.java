package com.torvarex.genredohouse.activity.todo;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;

/**
 * 交换居住申请详情: one swap application read from h_apply_info, opened with the String extra
 * "apply_id". No price is paid; each side pays the deposit asked for.
 */
public class OrderApplyExchangeDetailActivity extends OrderApplyDetailActivity {

	@Override
	protected int layoutId() {
		return R.layout.activity_order_apply_exchange_detail;
	}

	@Override
	protected void showPay(DataRow apply) {
		setText(R.id.order_apply_user_bzj, depositText(apply, "user_bzj"));
		setText(R.id.order_apply_target_bzj, depositText(apply, "target_bzj"));
	}
}
