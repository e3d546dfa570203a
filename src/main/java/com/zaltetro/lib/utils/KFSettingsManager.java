/*
 * Stores each agent's nickname and avatar in private shared preferences, under keys made of a
 * prefix and the agent name.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the server has told of each agent, by agent name.
 */
public class KFSettingsManager {
	private SharedPreferences preferences;

	private KFSettingsManager(Context context) {
		preferences = context.getSharedPreferences("zaltetro_settings", Context.MODE_PRIVATE);
	}

	public static KFSettingsManager getSettingsManager(Context context) {
		return new KFSettingsManager(context);
	}

	public String getAgentnickname(String agentname) {
		// With no stored nickname, the agent name itself is returned.
		return preferences.getString("nickname_" + agentname, agentname);
	}

	public void setAgentnickname(String agentname, String nickname) {
		// commit writes at once on the calling thread, which is a background thread when KFAPIs
		// stores these values.
		preferences.edit().putString("nickname_" + agentname, nickname).commit();
	}

	public String getAgentavatar(String agentname) {
		return preferences.getString("avatar_" + agentname, null);
	}

	public void setAgentavatar(String agentname, String avatar) {
		preferences.edit().putString("avatar_" + agentname, avatar).commit();
	}
}
