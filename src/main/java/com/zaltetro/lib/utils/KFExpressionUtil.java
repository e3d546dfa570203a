/*
 * Converts emoticon names in text to codes, and codes to inline images. CNtoFace rewrites [name]
 * tokens, and getExpressionString puts an ImageSpan on each regex match that names a drawable.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KFExpressionUtil {

	/**
	 * Replaces each [name] of the emoticon names with its code, zaltetro_f and the name's index
	 * in three digits.
	 */
	public static String CNtoFace(Context context, String content) {
		String[] names = context.getResources().getStringArray(
				KFResUtil.getResofR(context).getArray("zaltetro_expression_names"));
		for (int i = 0; i < names.length; i++)
			content = content.replace("[" + names[i] + "]",
					String.format(Locale.US, "zaltetro_f%03d", i));
		return content;
	}

	/**
	 * Puts the drawable named by each match of the regex in place of the match.
	 */
	public static SpannableString getExpressionString(Context context, String content,
			String regex) {
		SpannableString spannableString = new SpannableString(content);
		Matcher matcher = Pattern.compile(regex).matcher(content);
		while (matcher.find()) {
			int resId = KFResUtil.getResofR(context).getDrawable(matcher.group());
			// Matches with no drawable of that name get id 0 and stay plain text. In "Hi
			// zaltetro_f000 and zaltetro_f105" the second span starts at index 21.
			if (resId != 0)
				spannableString.setSpan(new ImageSpan(context, resId), matcher.start(),
						matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}
}
