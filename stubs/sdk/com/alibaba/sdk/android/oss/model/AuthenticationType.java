// Stand-in for the old Aliyun OSS SDK's signing mode; requests are signed by the app's TokenGenerator.
package com.alibaba.sdk.android.oss.model;

public enum AuthenticationType {
	ORIGIN_AKSK
}
