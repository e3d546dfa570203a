/*
 * Keeps the user's nickname in its own private shared preferences file, read and written through a
 * fresh wrapper each time.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's own nickname, which the host app sets.
 */
public class XmppTag {
	private SharedPreferences preferences;

	private XmppTag(Context context) {
		preferences = context.getSharedPreferences("zaltetro_user", Context.MODE_PRIVATE);
	}

	public static XmppTag getInstance(Context context) {
		return new XmppTag(context);
	}

	public String getNickname() {
		// An unset nickname reads as an empty string.
		return preferences.getString("nickname", "");
	}

	public void setNickname(String nickname) {
		preferences.edit().putString("nickname", nickname).commit();
	}
}
