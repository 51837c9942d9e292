// Stand-in for the Tencent QQ login (a sign-in service): login signs in the account of stubs/qq_identity.properties.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.auth.StubIdentity;

import org.json.JSONObject;

import java.util.Properties;

/** There is no QQ app to hand over to: login answers its listener on the main thread itself. */
public class Tencent {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String appId;
	private String openId;
	private String accessToken;
	private long expiresAt;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Properties id = StubIdentity.read();
					JSONObject answer = new JSONObject();
					answer.put("ret", 0);
					answer.put("openid", id.getProperty("openid"));
					answer.put("access_token", id.getProperty("access_token"));
					answer.put("expires_in", id.getProperty("expires_in"));
					setOpenId(id.getProperty("openid"));
					setAccessToken(id.getProperty("access_token"), id.getProperty("expires_in"));
					listener.onComplete(answer);
				} catch (Exception e) {
					listener.onError(new UiError("QQ login failed: " + e.getMessage()));
				}
			}
		});
		return 0;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	/** expiresIn is in seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		try {
			expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			expiresAt = 0;
		}
	}

	/** An expired session carries no access token. */
	public QQToken getQQToken() {
		return new QQToken(appId, openId, System.currentTimeMillis() < expiresAt ? accessToken : null);
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
		expiresAt = 0;
	}

	/** login never goes through an activity result here, so there is nothing to hand on. */
	public static boolean handleResultData(Intent data, IUiListener listener) {
		return false;
	}
}
