// Stand-in for the old Aliyun OSS SDK's entry point: one shared service.
package com.alibaba.sdk.android.oss;

public class OSSServiceProvider {
	private static final OSSService service = new OSSService();

	public static OSSService getService() {
		return service;
	}
}
