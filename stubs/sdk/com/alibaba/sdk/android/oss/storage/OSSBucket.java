// Stand-in for the old Aliyun OSS SDK's bucket: its name.
package com.alibaba.sdk.android.oss.storage;

public class OSSBucket {
	final String name;

	public OSSBucket(String name) {
		this.name = name;
	}
}
