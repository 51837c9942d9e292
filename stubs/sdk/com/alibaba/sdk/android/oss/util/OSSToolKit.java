// Stand-in for the old Aliyun OSS SDK's signing helper.
package com.alibaba.sdk.android.oss.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSToolKit {
	/** "OSS " + ak + ":" + base64(HmacSHA1(sk, content)). */
	public static String generateToken(String accessKey, String secretKey, String content) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] sign = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
			return "OSS " + accessKey + ":" + Base64.encodeToString(sign, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("cannot sign", e);
		}
	}
}
