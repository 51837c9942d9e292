/*
 * Gives activities a fixed lifecycle: onCreate hands off to the subclass's viewDidLoad, and
 * onDestroy removes the activity from the shared EventCenter before calling viewDidFinish. Events
 * that reach onEvent are passed on to handleEvent. The class also has helpers to show a short
 * toast and to show or dismiss one progress dialog.
 */
package com.torvarex.genredohouse.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.EventCenter;

public abstract class BaseActivity extends Activity {

	private ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	 
		
		viewDidLoad(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// This runs before viewDidFinish, so the subclass's cleanup happens after this activity
		// has been removed from EventCenter.share().
		EventCenter.share().unRegist(this);
		viewDidFinish();
	}

	protected abstract void viewDidLoad(Bundle savedInstanceState);
	protected abstract void viewDidFinish();
	protected abstract void handleEvent(BaseEvent event);
	

	public void onEvent (BaseEvent event) {
		handleEvent(event);
	}
	
	public void showMsg (String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	public void beginWait (String msg) {
		pd = ProgressDialog.show(BaseActivity.this, "提示", msg);
	}
	public void endWait () {
		// pd stays null until beginWait is first called, so calling endWait before any wait does
		// nothing.
		if (pd != null) {
			pd.dismiss();
		}
	}
}
