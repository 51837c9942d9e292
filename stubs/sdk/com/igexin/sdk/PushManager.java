// Stand-in for the Getui push SDK: initialize gives the app a new client id through its push receiver, as the push service does.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * The receiver gets an Intent with action "com.igexin.sdk.action." + the app's package and the extras action = 10002
 * and clientid. A pushed message is the same Intent with action = 10001 and payload (byte[]).
 */
public class PushManager {
	static final int ACTION_CLIENT_ID = 10002;
	private static PushManager instance;
	private String clientId;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void initialize(Context context) {
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
		}
		Intent intent = new Intent("com.igexin.sdk.action." + context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", ACTION_CLIENT_ID);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}
}
