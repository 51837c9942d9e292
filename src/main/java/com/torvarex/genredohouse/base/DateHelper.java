package com.torvarex.genredohouse.base;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

	public static String getNowYYYYMMDD() {
		return formatDate(new Date(), "yyyy-MM-dd");
	}

	public static String getNowYYYYMMDDHHMMSS() {
		return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatDate(Date date, String format) {
		if (date == null)
			return "";
		return new SimpleDateFormat(format, Locale.US).format(date);
	}

	/** Digits only, e.g. 20240131235959123: used in file names. */
	public static String formatDateTimeLong(Date date) {
		return formatDate(date, "yyyyMMddHHmmssSSS");
	}

	/** null when the text does not parse. */
	public static Date parseString(String text, String format) {
		if (StringHelper.isEmpty(text))
			return null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setLenient(false);
			return sdf.parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Whole days from b to a (a later gives a positive number). onlyDay: compare calendar days and
	 * ignore the time of day (today vs a date picked for today gives 0); otherwise whole 24-hour
	 * spans. A null date gives 0.
	 */
	public static int getDateDiff(Date a, Date b, boolean onlyDay) {
		if (a == null || b == null)
			return 0;
		if (onlyDay) {
			// Rounded, so a daylight-saving day of 23 or 25 hours still counts as one.
			return (int) Math.round((startOfDay(a).getTimeInMillis() - startOfDay(b).getTimeInMillis()) / 86400000.0);
		}
		return (int) ((a.getTime() - b.getTime()) / 86400000L);
	}

	/** Age in whole years from a "yyyy-MM-dd" birth date; 0 when unknown. */
	public static int getAgeFromBirth(String birth) {
		Date date = parseString(birth, "yyyy-MM-dd");
		if (date == null)
			return 0;
		Calendar b = Calendar.getInstance();
		b.setTime(date);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < b.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == b.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH)))
			age--;
		return age;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" to 刚刚 / N分钟前 / N小时前 / 昨天 / the date. Text that does not parse
	 * comes back as it is.
	 */
	public static String friendly_time(String time) {
		Date date = parseString(time, "yyyy-MM-dd HH:mm:ss");
		if (date == null)
			return time == null ? "" : time;
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000L;
		if (minutes < 1)
			return "刚刚";
		if (minutes < 60)
			return minutes + "分钟前";
		if (minutes < 24 * 60)
			return (minutes / 60) + "小时前";
		if (getDateDiff(new Date(), date, true) == 1)
			return "昨天";
		return formatDate(date, "yyyy-MM-dd");
	}

	private static Calendar startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
