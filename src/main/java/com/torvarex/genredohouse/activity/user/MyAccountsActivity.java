/*
 * Shows the account's active and locked point balances, read once in onCreate from price_hold and
 * price_lock in the cached user info, with a back button that closes the screen.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.LocalHelper;

public class MyAccountsActivity extends Activity {
	private ImageView mBack;
	private TextView mActivePoints, mUnActivePoints;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_accounts);
		mBack = (ImageView) findViewById(R.id.my_accounts_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				MyAccountsActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		mActivePoints = (TextView) findViewById(R.id.text_active_points);
		mUnActivePoints = (TextView) findViewById(R.id.text_unactive_points);
		// Adding "" turns the int into a String, so setText shows the number instead of treating
		// it as a resource id; the values are not read again in onResume.
		mActivePoints.setText(LocalHelper.share().userInfoData.getInt("price_hold") + "");
		mUnActivePoints.setText(LocalHelper.share().userInfoData.getInt("price_lock") + "");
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
		MyAccountsActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
