/*
 * Shows a new-version dialog at most once per interval of days. share keeps one shared instance
 * and points it at the caller's context. checkUpdate compares the offered version with the app's
 * version and checks the last day shown, kept in SharedPreferences. When the user accepts, it
 * opens the download address in another app. compareVersion and toInt compare dotted version
 * strings as numbers, part by part.
 */
package com.torvarex.genredohouse.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

public class UpdateManager {
	private static final String PREFS_FILE = "torvarex-update";
	private static final String KEY_LAST_CHECK = "last_check_day";
	/**
	 * There is one instance for the app, and each share call replaces its context, so a
	 * checkUpdate uses whatever context the latest share set.
	 */
	private static UpdateManager _ins;
	private Context context;

	private UpdateManager() {
	}

	/** The context given last is the one the dialog shows on. */
	public static UpdateManager share(Context ctt) {
		if (_ins == null)
			_ins = new UpdateManager();
		_ins.context = ctt;
		return _ins;
	}

	/**
	 * Shows the update dialog when newVer is newer than the app's version, at most once every
	 * Configuration.APP_CHECK_VERSION_DISDAY days.
	 */
	public void checkUpdate(String newVer, final String apkUrl, String desc) {
		if (context == null || compareVersion(newVer, Configuration.APP_VERSION) <= 0)
			return;
		// A finishing activity cannot host a dialog, so the check stops here.
		if (context instanceof Activity && ((Activity) context).isFinishing())
			return;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		Date last = DateHelper.parseString(sp.getString(KEY_LAST_CHECK, ""), "yyyy-MM-dd");
		// For example, if the interval were 7 and the dialog was last shown on the 1st, the 5th
		// gives 4 and returns, while the 8th gives 7 and goes on. An empty or unparsable saved day
		// gives null and never blocks.
		if (last != null && DateHelper.getDateDiff(new Date(), last, true) < Configuration.APP_CHECK_VERSION_DISDAY)
			return;
		// The day is saved before the dialog shows, so a dismissed dialog still counts as this
		// interval's showing.
		sp.edit().putString(KEY_LAST_CHECK, DateHelper.getNowYYYYMMDD()).commit();

		final Context ctt = context;
		new AlertDialog.Builder(ctt).setTitle("发现新版本 " + newVer).setMessage(desc)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							ctt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
						} catch (ActivityNotFoundException e) {
							// no app can open the address
						}
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/** Dotted versions compared part by part as numbers: "1.10" is newer than "1.9". */
	private static int compareVersion(String a, String b) {
		String[] pa = StringHelper.split(a, ".");
		String[] pb = StringHelper.split(b, ".");
		// Missing parts count as 0, so "1.2" equals "1.2.0". Comparing "1.10" with "1.9" gives 10
		// against 9, which returns 1.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? toInt(pa[i]) : 0;
			int vb = i < pb.length ? toInt(pb[i]) : 0;
			if (va != vb)
				return va < vb ? -1 : 1;
		}
		return 0;
	}

	private static int toInt(String s) {
		try {
			// Non-numeric parts, such as "beta", read as 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
