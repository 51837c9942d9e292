package com.torvarex.genredohouse;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.im.IMHelper;
import com.igexin.sdk.PushManager;

/**
 * Application
 *
 */
public class MyApplication extends Application {

	private static final String TAG = MyApplication.class.getName();
	
	public static MyApplication instance = null;
	
	public static MyApplication getApplication(){
		return instance;
	}
	
	@Override
	public void onCreate() {
		// The static flag makes the setup below run at most once, even if onCreate is entered
		// again.
		if (!isCreated) {
			isCreated = true;
			Log.i(TAG, "串门儿趣-初始化----");
			instance = this;
			DeviceHelper.init(getApplicationContext());
			SDKInitializer.initialize(getApplicationContext());
							
			//IM-push，仅在主进程中初始化
			if ("com.torvarex.genredohouse".equals(getCurProcessName(this))) {
				// Only the main process, whose name equals the package, sets up IM and push.
				IMHelper.init(this);
				PushManager.getInstance().initialize(this.getApplicationContext());
			}
		}
	}

	private static boolean isCreated = false;
	/**
	 * Returns the name of the running process whose pid matches this one, or null when none
	 * matches.
	 */
	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}
}
