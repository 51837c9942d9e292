package com.torvarex.genredohouse.base;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityHelper {

	/**
	 * Blowfish (ECB, PKCS5 padding) decryption of enc, the cipher bytes as hex, with the key
	 * string's UTF-8 bytes. Returns the plain text as UTF-8, null on failure.
	 */
	public static String decodeWithBF(String enc, String key) {
		try {
			if (enc == null || enc.length() % 2 != 0)
				return null;
			byte[] data = new byte[enc.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(enc.substring(i * 2, i * 2 + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "Blowfish"));
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
