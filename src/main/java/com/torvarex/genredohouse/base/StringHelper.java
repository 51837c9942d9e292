package com.torvarex.genredohouse.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StringHelper {
	private static final Random random = new Random();

	/** null or "" */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** null, "" or only whitespace (full-width space included) */
	public static boolean isBlank(String s) {
		if (s == null)
			return true;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i)))
				return false;
		}
		return true;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * Splits on the literal separator (no regex). Every field is kept, empty ones and trailing
	 * ones too: "a||||||b|||" on "|||" gives a, "", b, "". null or "" gives an empty array.
	 */
	public static String[] split(String s, String sep) {
		if (isEmpty(s))
			return new String[0];
		if (isEmpty(sep))
			return new String[] { s };
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(sep, start)) >= 0) {
			parts.add(s.substring(start, pos));
			start = pos + sep.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static String[] listToArr(List<String> list) {
		if (list == null)
			return new String[0];
		return list.toArray(new String[list.size()]);
	}

	/** A string of len random digits. */
	public static String getRandomStr(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/** 全角转半角 */
	public static String ToDBC(String s) {
		if (s == null)
			return null;
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
				c[i] = (char) (c[i] - 0xFEE0);
			}
		}
		return new String(c);
	}

	/** 中国大陆手机号：1 开头，第二位 3-9，共 11 位数字 */
	public static boolean isMoblie(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}
}
