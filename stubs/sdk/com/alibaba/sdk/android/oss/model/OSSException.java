// Stand-in for the old Aliyun OSS SDK's upload error.
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {
	public OSSException(String message) {
		super(message);
	}
}
