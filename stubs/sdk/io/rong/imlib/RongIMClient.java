// Stand-in for the Rong IM client (a hosted IM service): its data types, the connect callback and the unread counts.
package io.rong.imlib;

import java.util.HashMap;
import java.util.Map;

public class RongIMClient {
	/** Unread messages per conversation ("PRIVATE:12"), from what was delivered and not yet opened. */
	private final Map<String, Integer> unread = new HashMap<String, Integer>();

	public RongIMClient() {
	}

	/** The sum over all conversations. */
	public synchronized int getTotalUnreadCount() {
		int total = 0;
		for (int n : unread.values()) {
			total += n;
		}
		return total;
	}

	/** A delivered message counts as unread in its conversation. */
	public synchronized void received(Message message) {
		String key = key(message.type, message.targetId);
		Integer n = unread.get(key);
		unread.put(key, n == null ? 1 : n + 1);
	}

	/** Opening a conversation reads all its messages. */
	public synchronized void clearMessagesUnreadStatus(ConversationType type, String targetId) {
		unread.remove(key(type, targetId));
	}

	private static String key(ConversationType type, String targetId) {
		return type + ":" + targetId;
	}

	public interface ConnectCallback {
		void onSuccess(String userId);

		void onError(ErrorCode errorCode);

		enum ErrorCode {
			TOKEN_INCORRECT(2004);

			private final int value;

			ErrorCode(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}
	}

	public enum ConversationType {
		PRIVATE, CUSTOMER_SERVICE
	}

	public static class UserInfo {
		private final String userId;
		private final String name;
		private final String portraitUri;

		public UserInfo(String userId, String name, String portraitUri) {
			this.userId = userId;
			this.name = name;
			this.portraitUri = portraitUri;
		}

		public String getUserId() {
			return userId;
		}
	}

	public static class Message {
		private final ConversationType type;
		private final String targetId;
		private final MessageContent content;

		public Message(ConversationType type, String targetId, MessageContent content) {
			this.type = type;
			this.targetId = targetId;
			this.content = content;
		}
	}

	public abstract static class MessageContent {
	}
}
