// Stand-in for the Rong IM kit (a hosted IM service with its own chat screens): connects, keeps the providers and listeners, delivers other users' messages, and names the chat screens by Intent.
package io.rong.imkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * A non-empty token connects (the stand-in has no IM server to look it up, so the token itself names the user);
 * an empty one fails with code 2004. The chat screens belong to the IM kit: the start calls send an Intent with
 * action ACTION_CONVERSATION (extras conversation_type, target_id, title), ACTION_CONVERSATION_LIST or
 * ACTION_FRIEND_SELECT to this app's package. deliver stands in for the IM service sending another user's message.
 */
public class RongIM {
	public static final String ACTION_CONVERSATION = "io.rong.intent.action.CONVERSATION";
	public static final String ACTION_CONVERSATION_LIST = "io.rong.intent.action.CONVERSATION_LIST";
	public static final String ACTION_FRIEND_SELECT = "io.rong.intent.action.FRIEND_SELECT";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static RongIM instance;
	private static GetUserInfoProvider userInfoProvider;
	private static GetFriendsProvider friendsProvider;
	private static ConversationBehaviorListener behaviorListener;

	private RongIMClient client;
	private OnReceiveMessageListener receiveListener;
	private OnSendMessageListener sendListener;
	private ConnectionStatusListener statusListener;

	public static void init(Context context) {
		if (instance == null) {
			instance = new RongIM();
		}
	}

	/** null before init. */
	public static RongIM getInstance() {
		return instance;
	}

	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		if (instance == null) {
			throw new IllegalStateException("RongIM.init has not been called");
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (token == null || token.length() == 0) {
					callback.onError(RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT);
					return;
				}
				instance.client = new RongIMClient();
				instance.tellStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
				callback.onSuccess(token);
			}
		});
	}

	public static void setGetUserInfoProvider(GetUserInfoProvider provider, boolean cache) {
		userInfoProvider = provider;
	}

	public static void setGetFriendsProvider(GetFriendsProvider provider) {
		friendsProvider = provider;
	}

	public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		behaviorListener = listener;
	}

	/** null while not connected. */
	public RongIMClient getRongIMClient() {
		return client;
	}

	public void disconnect(boolean receivePush) {
		if (client != null) {
			client = null;
			tellStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
		}
	}

	public void setReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveListener = listener;
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		sendListener = listener;
	}

	public void setConnectionStatusListener(ConnectionStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * The IM service delivers a text from that user to the connected client: it counts as unread in their private
	 * conversation and reaches the app's receive listener on the main thread. Nothing is delivered while not connected.
	 */
	public static void deliver(final String fromUserId, final String text) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (instance == null || instance.client == null) {
					return;
				}
				RongIMClient.Message message = new RongIMClient.Message(RongIMClient.ConversationType.PRIVATE, fromUserId,
						new TextMessage(text));
				instance.client.received(message);
				if (instance.receiveListener != null) {
					instance.receiveListener.onReceived(message, 0);
				}
			}
		});
	}

	public void startPrivateChat(Context context, String targetId, String title) {
		startConversation(context, RongIMClient.ConversationType.PRIVATE, targetId, title);
	}

	public void startCustomerServiceChat(Context context, String targetId, String title) {
		startConversation(context, RongIMClient.ConversationType.CUSTOMER_SERVICE, targetId, title);
	}

	public void startConversationList(Context context) {
		startScreen(context, new Intent(ACTION_CONVERSATION_LIST));
	}

	public void startFriendSelect(Context context) {
		startScreen(context, new Intent(ACTION_FRIEND_SELECT));
	}

	private void startConversation(Context context, RongIMClient.ConversationType type, String targetId, String title) {
		if (client != null) {
			client.clearMessagesUnreadStatus(type, targetId);
		}
		Intent intent = new Intent(ACTION_CONVERSATION);
		intent.putExtra("conversation_type", type.name());
		intent.putExtra("target_id", targetId);
		intent.putExtra("title", title);
		startScreen(context, intent);
	}

	private void startScreen(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("RongIM", "no IM screen for " + intent.getAction());
		}
	}

	private void tellStatus(ConnectionStatusListener.ConnectionStatus status) {
		if (statusListener != null) {
			statusListener.onChanged(status);
		}
	}

	public interface ConnectionStatusListener {
		void onChanged(ConnectionStatus status);

		enum ConnectionStatus {
			CONNECTED("连接成功"), CONNECTING("连接中"), DISCONNECTED("连接已断开"),
			KICKED_OFFLINE_BY_OTHER_CLIENT("账号已在其他设备登录"), NETWORK_UNAVAILABLE("网络不可用"), UNKNOWN("未知状态");

			private final String message;

			ConnectionStatus(String message) {
				this.message = message;
			}

			public String getMessage() {
				return message;
			}
		}
	}

	public interface ConversationBehaviorListener {
		boolean onClickUserPortrait(Context context, RongIMClient.ConversationType conversationType, RongIMClient.UserInfo user);

		boolean onClickMessage(Context context, RongIMClient.Message message);
	}

	public interface OnReceiveMessageListener {
		void onReceived(RongIMClient.Message message, int left);
	}

	public interface OnSendMessageListener {
		RongIMClient.Message onSent(RongIMClient.Message message);
	}

	public interface GetUserInfoProvider {
		RongIMClient.UserInfo getUserInfo(String userId);
	}

	public interface GetFriendsProvider {
		List<RongIMClient.UserInfo> getFriends();
	}
}
