// Stand-in for the old Aliyun OSS SDK's service (a storage server): its settings, and signed PUTs to http://<bucket>.<host>/<key>.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;
import com.alibaba.sdk.android.oss.storage.OSSFile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OSSService {
	private Context context;
	private String hostId;
	private AuthenticationType authenticationType;
	private TokenGenerator tokenGenerator;
	private long clockOffsetMillis;
	private ClientConfiguration configuration = new ClientConfiguration();

	public void setApplicationContext(Context context) {
		this.context = context;
	}

	public void setGlobalDefaultHostId(String hostId) {
		this.hostId = hostId;
	}

	public void setAuthenticationType(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	public void setGlobalDefaultTokenGenerator(TokenGenerator tokenGenerator) {
		this.tokenGenerator = tokenGenerator;
	}

	/** The server's clock now, in seconds: request dates follow it rather than the device clock. */
	public void setCustomStandardTimeWithEpochSec(long epochSec) {
		clockOffsetMillis = epochSec * 1000 - System.currentTimeMillis();
	}

	public void setClientConfiguration(ClientConfiguration configuration) {
		this.configuration = configuration;
	}

	public OSSBucket getOssBucket(String bucketName) {
		return new OSSBucket(bucketName);
	}

	public OSSData getOssData(OSSBucket bucket, String objectKey) {
		return new OSSData(this, bucket, objectKey);
	}

	public OSSFile getOssFile(OSSBucket bucket, String objectKey) {
		return new OSSFile(this, bucket, objectKey);
	}

	/**
	 * Stand-in helper for OSSData and OSSFile: a PUT of an object with the headers Content-Type, Date (RFC 1123, GMT)
	 * and Authorization = the token generator's token for ("PUT", "", type, date, "", "/bucket/key").
	 */
	public HttpURLConnection openPut(String bucketName, String objectKey, String type) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date(System.currentTimeMillis() + clockOffsetMillis));
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + bucketName + "." + hostId + "/" + objectKey).openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		connection.setConnectTimeout(configuration.getConnectTimeout());
		connection.setReadTimeout(configuration.getSocketTimeout());
		connection.setRequestProperty("Content-Type", type);
		connection.setRequestProperty("Date", date);
		if (tokenGenerator != null) {
			connection.setRequestProperty("Authorization", tokenGenerator.generateToken("PUT", "", type, date, "", "/" + bucketName + "/" + objectKey));
		}
		return connection;
	}
}
