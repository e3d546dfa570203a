/*
 * Small helpers for the chat screen: screen width, when to show a timestamp, time formatting, the
 * soft keyboard and the link scheme.
 */
package com.zaltetro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KFUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * True when the two times are more than five minutes apart.
	 */
	public static boolean showTime(long timestamp, long formerTimestamp) {
		// Five minutes is 300000 ms. Times 300001 ms apart show a new timestamp and times 299999
		// ms apart do not, whichever of the two comes first.
		return Math.abs(timestamp - formerTimestamp) > 5 * 60 * 1000;
	}

	public static String friendlyTime(long timestamp, Context context) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// Times from today show only hours and minutes, and other days add the date, all in the
		// default time zone and locale.
		if (day.format(new Date(timestamp)).equals(day.format(new Date())))
			return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp));
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timestamp));
	}

	/**
	 * Shows or hides the soft keyboard of the activity the context is.
	 */
	public static void showSysSoftKeybord(Context context, boolean show) {
		// The context must be an Activity, or the cast throws.
		Activity activity = (Activity) context;
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show)
			imm.showSoftInput(activity.getCurrentFocus(), 0);
		else
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Links with this prefix open KFWebBrowserActivity, which the manifest registers for the
	 * zaltetro scheme.
	 */
	public static String getUrlScheme(Context context) {
		return "zaltetro://" + context.getPackageName();
	}
}
