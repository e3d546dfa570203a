package com.zaltetro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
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
		return Math.abs(timestamp - formerTimestamp) > 5 * 60 * 1000;
	}

	public static String friendlyTime(long timestamp, Context context) {
		String pattern = DateUtils.isToday(timestamp) ? "HH:mm" : "yyyy-MM-dd HH:mm";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
	}

	/**
	 * Shows or hides the soft keyboard of the activity the context is.
	 */
	public static void showSysSoftKeybord(Context context, boolean show) {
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
