package com.selsadex.tools;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateConverter {

	/** The cloud's date form, in UTC, e.g. "2015-06-01T08:30:00.000Z". */
	private static final String CLOUD_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private DateConverter() {
	}

	/**
	 * Parses a date in the cloud's form. A missing or unreadable date gives Date(0), i.e. one that
	 * has long expired.
	 */
	public static Date convert(String cloudDate) {
		SimpleDateFormat format = new SimpleDateFormat(CLOUD_DATE_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(cloudDate);
		} catch (ParseException | NullPointerException e) {
			AiLog.e("DateConverter", "Cannot read date " + cloudDate);
			return new Date(0);
		}
	}

	/**
	 * Date and time in the device's own format.
	 */
	public static String format(Context ctx, Date date) {
		return DateFormat.getDateFormat(ctx).format(date) + " "
				+ DateFormat.getTimeFormat(ctx).format(date);
	}
}
