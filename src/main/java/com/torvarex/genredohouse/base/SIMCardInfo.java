package com.torvarex.genredohouse.base;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMCardInfo {
	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The line 1 number; null or "" when there is none or reading it is not permitted. */
	public String getNativePhoneNumber() {
		try {
			return telephonyManager == null ? null : telephonyManager.getLine1Number();
		} catch (Exception e) {
			return null;
		}
	}
}
