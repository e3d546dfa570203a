/*
 * Writes debug messages to the Android log under one library tag.
 */
package com.zaltetro.lib.utils;

import android.util.Log;

public class KFLog {
	private static final String TAG = "zaltetro";

	public static void d(String message) {
		Log.d(TAG, message);
	}
}
