package com.lorvimex.androidplugin.time;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The device's current local time (default time zone) as text: getTime gives "HH:mm:ss" on the
 * 24-hour clock, getHour, getMinute and getSecond its two-digit fields, e.g. "07:05:09", "07",
 * "05", "09".
 */
public class TimeController
{
	public TimeController(Activity activity) {
	}

	private String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	public String getTime() {
		return now("HH:mm:ss");
	}

	public String getHour() {
		return now("HH");
	}

	public String getMinute() {
		return now("mm");
	}

	public String getSecond() {
		return now("ss");
	}
}
