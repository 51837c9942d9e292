// Stand-in helper for the QQ sign-in service: the one QQ account, read from stubs/qq_identity.properties.
package com.tencent.connect.auth;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * stubs/qq_identity.properties under the working directory, or the file named by the system property
 * stub.qq.file. Keys: openid, access_token, expires_in, nickname, figureurl_qq_2, gender.
 */
public final class StubIdentity {
	public static Properties read() throws IOException {
		Properties p = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("stub.qq.file", "stubs/qq_identity.properties")), "UTF-8")) {
			p.load(in);
		}
		return p;
	}

	private StubIdentity() {
	}
}
