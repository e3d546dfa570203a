/*
 * Sends form-encoded POST requests to the chat server, each from its own thread, and turns the
 * JSON answers into broadcasts or list adapters. The chat calls share request, which parses the
 * answer as an array of message objects, stores any agent nickname and avatar in
 * KFSettingsManager, and broadcasts each message. The FAQ loaders parse their own arrays and set
 * the adapter on the UI thread. All paths go through post, which builds the form from name and
 * value pairs and throws on any status other than 200.
 */
package com.zaltetro.lib.interfaces;

import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.ui.adapter.FAQExpandableAdapter;
import com.zaltetro.lib.ui.adapter.FAQSectionAdapter;
import com.zaltetro.lib.ui.entity.KFFAQEntity;
import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Calls to the customer-service server at the string resource zaltetro_server_url, each on a
 * background thread. The messages the server answers with are broadcast to the chat screen as
 * KFConstants.ACTION_MESSAGE; sendMessage also broadcasts ACTION_SEND_STATUS for its msgid.
 */
public class KFAPIs {

	/**
	 * Each chat call passes its form fields as alternating names and values; null values are sent
	 * as empty strings.
	 */
	public static void robotJoinChat(String userId, Context context) {
		request(context, null, "/robot/join", "userId", userId);
	}

	public static void robotQueryAnswer(String userId, String code, Context context) {
		request(context, null, "/robot/query", "userId", userId, "code", code);
	}

	public static void joinChatSession(String userId, String nickname, Context context) {
		request(context, null, "/chat/join", "userId", userId, "nickname", nickname);
	}

	/**
	 * The msgid is passed twice: once as a form field and once to request, so the row with this id
	 * learns whether the post went through.
	 */
	public static void sendMessage(String userId, String content, String msgid,
			String sessionid, String type, Context context) {
		request(context, msgid, "/message/send", "userId", userId, "content", content,
				"msgid", msgid, "sessionid", sessionid, "type", type);
	}

	public static void leaveMessage(String userId, String content, Context context) {
		request(context, null, "/message/leave", "userId", userId, "content", content);
	}

	/**
	 * Expects an array of objects with string fields id and content; any parse or network failure
	 * is logged and the list keeps no adapter.
	 */
	public static void loadFAQSections(final ListActivity activity) {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONArray array = new JSONArray(post(activity, "/faq/sections"));
					final ArrayList<KFFAQSectionEntity> sections = new ArrayList<KFFAQSectionEntity>();
					for (int i = 0; i < array.length(); i++)
						sections.add(new KFFAQSectionEntity(array.getJSONObject(i).getString("id"),
								array.getJSONObject(i).getString("content")));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.setListAdapter(new FAQSectionAdapter(activity, sections));
						}
					});
				} catch (Exception e) {
					KFLog.d("loadFAQSections failed: " + e);
				}
			}
		}.start();
	}

	/**
	 * Same flow for one section's questions: the section id is posted, and each object must have
	 * question and answer.
	 */
	public static void loadFAQs(final String id, final ExpandableListActivity activity) {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONArray array = new JSONArray(post(activity, "/faq/list", "id", id));
					final ArrayList<KFFAQEntity> faqs = new ArrayList<KFFAQEntity>();
					for (int i = 0; i < array.length(); i++)
						faqs.add(new KFFAQEntity(array.getJSONObject(i).getString("question"),
								array.getJSONObject(i).getString("answer")));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.setListAdapter(new FAQExpandableAdapter(activity, faqs));
						}
					});
				} catch (Exception e) {
					KFLog.d("loadFAQs failed: " + e);
				}
			}
		}.start();
	}

	/**
	 * Posts the form to the server and broadcasts the messages it answers with. With a msgid, the
	 * sent or failed state of that message is broadcast first.
	 */
	private static void request(Context context, final String msgid, final String path,
			final String... params) {
		// The thread holds only the application context, so a closed activity is not kept alive
		// while the request runs.
		final Context app = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				// Stays null on any failure, network or JSON, which drives both the status value
				// and the early return below.
				JSONArray messages = null;
				try {
					messages = new JSONArray(post(app, path, params));
				} catch (Exception e) {
					KFLog.d(path + " failed: " + e);
				}
				// Status 2 when the answer parsed and 3 otherwise, matching KFChatEntity's sent
				// and failed states; it goes out before any answer messages.
				if (msgid != null)
					broadcast(app, new Intent(KFConstants.ACTION_SEND_STATUS)
							.putExtra("msgid", msgid).putExtra("sendstatus", messages == null ? 3 : 2));
				if (messages == null)
					return;

				KFSettingsManager settingsManager = KFSettingsManager.getSettingsManager(app);
				for (int i = 0; i < messages.length(); i++) {
					JSONObject message = messages.optJSONObject(i);
					String agentname = message.optString("agentname");
					// Only keys present in the message overwrite the stored nickname or avatar, so
					// an absent field keeps the earlier value.
					if (message.has("nickname"))
						settingsManager.setAgentnickname(agentname, message.optString("nickname"));
					if (message.has("avatar"))
						settingsManager.setAgentavatar(agentname, message.optString("avatar"));
					// Missing string fields become empty strings through optString, except
					// voicelength, which is null when absent.
					broadcast(app, new Intent(KFConstants.ACTION_MESSAGE)
							.putExtra("msgid", message.optString("msgid"))
							.putExtra("sessionid", message.optString("sessionid"))
							.putExtra("type", message.optString("type"))
							.putExtra("agentname", agentname)
							.putExtra("content", message.optString("content"))
							.putExtra("voicelength", message.optString("voicelength", null)));
				}
			}
		}.start();
	}

	private static void broadcast(Context context, Intent intent) {
		// Setting the package delivers the intent only to receivers in this app.
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}

	private static String post(Context context, String path, String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Pairs are read two at a time, and a trailing name without a value is dropped; only
		// values are URL-encoded. Example: userId, u1, code, null gives userId=u1&code=.
		for (int i = 0; i + 1 < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));

		// The server address is a string resource found by name, and path is appended as is, as in
		// the base address plus /robot/join.
		String server = context.getString(KFResUtil.getResofR(context).getString("zaltetro_server_url"));
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		// Connecting gives up after 5 s and reading after 10 s; either raises an IOException that
		// the caller logs.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		// Enabling output makes HttpURLConnection send a POST with the form as its body.
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
		// Any status other than 200 becomes an exception, so callers treat it like a network
		// failure.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + connection.getResponseCode());

		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		// The whole body is buffered before it is decoded as UTF-8 and parsed.
		return out.toString("UTF-8");
	}
}
