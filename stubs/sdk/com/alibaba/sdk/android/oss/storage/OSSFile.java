// Stand-in for the old Aliyun OSS SDK's file object: uploads a file's bytes the way OSSData does.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class OSSFile {
	private final OSSService service;
	private final OSSBucket bucket;
	private final String objectKey;
	private File file;
	private String type = "application/octet-stream";

	public OSSFile(OSSService service, OSSBucket bucket, String objectKey) {
		this.service = service;
		this.bucket = bucket;
		this.objectKey = objectKey;
	}

	public void setUploadFilePath(String path, String type) throws FileNotFoundException {
		File f = new File(path);
		if (!f.isFile()) {
			throw new FileNotFoundException(path);
		}
		file = f;
		if (type != null) {
			this.type = type;
		}
	}

	public void uploadInBackground(SaveCallback callback) {
		try {
			OSSData.put(service, bucket, objectKey, file == null ? null : Files.readAllBytes(file.toPath()), type, callback);
		} catch (IOException e) {
			callback.onFailure(objectKey, new OSSException(e.toString()));
		}
	}
}
