// Stand-in for the Tencent QQ profile request: answers the nickname, picture and gender of the signed-in QQ account.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.auth.StubIdentity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.Properties;

public class UserInfo {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** The token must carry the account's open id and a live access token. Answers on the main thread. */
	public void getUserInfo(final IUiListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Properties id = StubIdentity.read();
					if (token == null || !id.getProperty("openid", "").equals(token.getOpenId())
							|| !id.getProperty("access_token", "").equals(token.getAccessToken())) {
						listener.onError(new UiError("invalid QQ token"));
						return;
					}
					JSONObject answer = new JSONObject();
					answer.put("ret", 0);
					answer.put("nickname", id.getProperty("nickname"));
					answer.put("figureurl_qq_2", id.getProperty("figureurl_qq_2"));
					answer.put("gender", id.getProperty("gender"));
					listener.onComplete(answer);
				} catch (Exception e) {
					listener.onError(new UiError("QQ profile failed: " + e.getMessage()));
				}
			}
		});
	}
}
