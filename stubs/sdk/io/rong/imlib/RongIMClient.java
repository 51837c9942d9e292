// Stand-in for the Rong IM client (a hosted IM service): its data types, the connect callback and the unread count.
package io.rong.imlib;

public class RongIMClient {
	public RongIMClient() {
	}

	/** No message reaches this stand-in, so nothing is ever unread. */
	public int getTotalUnreadCount() {
		return 0;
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
	}

	public abstract static class MessageContent {
	}
}
