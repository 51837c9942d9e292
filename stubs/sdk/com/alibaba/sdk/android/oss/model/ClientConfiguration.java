// Stand-in for the old Aliyun OSS SDK's connection settings.
package com.alibaba.sdk.android.oss.model;

public class ClientConfiguration {
	private int connectTimeout = 15000;
	private int socketTimeout = 15000;
	/** Kept: each upload here is one connection of its own. */
	private int maxConnections = 10;

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}
}
