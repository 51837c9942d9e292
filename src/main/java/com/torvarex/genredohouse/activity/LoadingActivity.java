/*
 * Splash screen that shows the loading layout for about 1.5 seconds from creation, then routes
 * once. It goes to the guide until the k_show_guide flag is 1; otherwise it opens the main screen
 * if logged in, or the login screen if not. It finishes itself after starting the next activity.
 */
package com.torvarex.genredohouse.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.base.LocalHelper;

import org.tmal.thu.a;

public class LoadingActivity extends Activity {

	/**
	 * Set when the instance is constructed, before onCreate, so goNext measures elapsed time from
	 * that point.
	 */
	private long open_time = System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.loading);
		goNext();
		a.b(this);
	}

	public void goNext() {
		int LOAD_DISPLAY_TIME = 1500;
		long nowTime = System.currentTimeMillis();
		// Waits only what is left of 1500 ms, floored at 0, e.g. 200 ms elapsed leaves a 1300 ms
		// delay.
		if (nowTime - open_time > LOAD_DISPLAY_TIME) {
			LOAD_DISPLAY_TIME = 0;
		} else {
			LOAD_DISPLAY_TIME = LOAD_DISPLAY_TIME - (int) (nowTime - open_time);
		}
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent();
				String showGuide = LocalHelper.share().getFromFile("k_show_guide");
				if (!"1".equals(showGuide)) {
					intent.setClass(LoadingActivity.this, GuideActivity.class);
					startActivity(intent);
				} else {
					if (LocalHelper.share().isLogined()) {
						intent.setClass(LoadingActivity.this, MainContentActivity.class);
						startActivity(intent);
					} else {
						intent.setClass(LoadingActivity.this, LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
				// Takes the splash off the back stack, so Back does not return to it.
				finish();
			}
		}, LOAD_DISPLAY_TIME);
	}
}
