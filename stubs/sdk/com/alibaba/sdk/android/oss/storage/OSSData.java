// Stand-in for the old Aliyun OSS SDK's in-memory object: uploads its bytes by HTTP PUT on a background thread.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** The callback is called on the upload thread: onSuccess on HTTP 2xx, onFailure otherwise or on an I/O error. */
public class OSSData {
	private final OSSService service;
	private final OSSBucket bucket;
	private final String objectKey;
	private byte[] data;
	private String type = "application/octet-stream";

	public OSSData(OSSService service, OSSBucket bucket, String objectKey) {
		this.service = service;
		this.bucket = bucket;
		this.objectKey = objectKey;
	}

	public void setData(byte[] data, String type) {
		this.data = data;
		if (type != null) {
			this.type = type;
		}
	}

	public void uploadInBackground(SaveCallback callback) {
		put(service, bucket, objectKey, data, type, callback);
	}

	static void put(final OSSService service, final OSSBucket bucket, final String key, final byte[] bytes, final String type, final SaveCallback callback) {
		Thread upload = new Thread(new Runnable() {
			@Override
			public void run() {
				if (bytes == null) {
					callback.onFailure(key, new OSSException("no data to upload"));
					return;
				}
				try {
					HttpURLConnection connection = service.openPut(bucket.name, key, type);
					connection.setFixedLengthStreamingMode(bytes.length);
					OutputStream out = connection.getOutputStream();
					for (int sent = 0; sent < bytes.length; ) {
						int n = Math.min(8192, bytes.length - sent);
						out.write(bytes, sent, n);
						sent += n;
						callback.onProgress(key, sent, bytes.length);
					}
					out.close();
					int code = connection.getResponseCode();
					String message = connection.getResponseMessage();
					connection.disconnect();
					if (code / 100 == 2) {
						callback.onSuccess(key);
					} else {
						callback.onFailure(key, new OSSException("HTTP " + code + " " + message));
					}
				} catch (IOException e) {
					callback.onFailure(key, new OSSException(e.toString()));
				}
			}
		}, "oss-upload");
		upload.setDaemon(true);
		upload.start();
	}
}
