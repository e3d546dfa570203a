/*
 * Opens a file in whatever installed app views images, by starting an ACTION_VIEW intent with a
 * file URI.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class KFFileUtils {

	public static void viewLargeImage(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		context.startActivity(intent);
	}
}
