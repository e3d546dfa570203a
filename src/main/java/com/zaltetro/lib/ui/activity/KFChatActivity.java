/*
 * Runs the chat screen: it keeps the message list in memory, shows it through ChatMessageAdapter,
 * and reaches the server only through KFAPIs. Outgoing text gets a new row at once and a random
 * msgid, and the server's answers come back as broadcasts that the receiver turns into incoming
 * rows or send-status changes. The session id and type of the latest incoming message are
 * remembered and stamped on every new row and send. The receiver is registered in onCreate before
 * the robot join and removed in onDestroy.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.adapter.ChatMessageAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The chat screen, opened with the extras "userId", "fromAvatar" and "toAvatar". It joins the
 * robot on create and shows the messages that KFAPIs broadcasts.
 */
public class KFChatActivity extends Activity implements OnClickListener {

	public View bottomPanel, extraPanel;

	private String userId;
	// New messages go to the session of the last message from the server.
	private String sessionid = "";
	/**
	 * Updated together with sessionid by each incoming message.
	 */
	private String type = "";
	private ArrayList<KFChatEntity> messages = new ArrayList<KFChatEntity>();
	private ChatMessageAdapter adapter;
	private ListView listView;
	private EditText inputView;

	/**
	 * Runs on the main thread, so it can change the list and the adapter directly.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (KFConstants.ACTION_SEND_STATUS.equals(intent.getAction())) {
				KFChatEntity entity = findMessage(intent.getStringExtra("msgid"));
				if (entity != null)
					entity.setSendstatus(intent.getIntExtra("sendstatus", 3));
				adapter.notifyDataSetChanged();
			} else {
				// The fields are set before addMessage, which copies them, so the incoming row
				// carries its own session and type.
				sessionid = intent.getStringExtra("sessionid");
				type = intent.getStringExtra("type");
				addMessage(intent.getStringExtra("content"), intent.getStringExtra("msgid"), 0,
						intent.getStringExtra("agentname"))
						.setVoicelength(intent.getStringExtra("voicelength"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KFResUtil res = KFResUtil.getResofR(this);
		setContentView(res.getLayout("zaltetro_activity_chat"));

		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		listView = (ListView) findViewById(res.getId("zaltetro_chat_list"));
		inputView = (EditText) findViewById(res.getId("zaltetro_chat_input"));
		bottomPanel = findViewById(res.getId("zaltetro_chat_bottom_panel"));
		extraPanel = findViewById(res.getId("zaltetro_chat_extra_panel"));
		findViewById(res.getId("zaltetro_chat_send")).setOnClickListener(this);

		adapter = new ChatMessageAdapter(this, userId, messages,
				intent.getStringExtra("fromAvatar"), intent.getStringExtra("toAvatar"));
		listView.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(KFConstants.ACTION_MESSAGE);
		filter.addAction(KFConstants.ACTION_SEND_STATUS);
		// From Android 13 the receiver is registered as not exported, so it gets only broadcasts
		// sent from inside this app, like those KFAPIs sends with its package set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);

		// The robot's greeting arrives through the receiver, which is why the receiver must be
		// registered first.
		KFAPIs.robotJoinChat(userId, this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here matches the registration in onCreate; the adapter's media player is
		// released too.
		unregisterReceiver(receiver);
		adapter.releaseMediaPlayer();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		String content = inputView.getText().toString().trim();
		if (content.length() == 0)
			return;
		inputView.setText("");
		// Each typed message gets a new UUID msgid and is sent in the remembered session.
		sendMessage(content, UUID.randomUUID().toString(), sessionid, type);
	}

	/**
	 * Sends a message. A new msgid adds an outgoing row; a known one is a resend, and its row goes
	 * back to sending.
	 */
	public void sendMessage(String content, String msgid, String sessionid, String type) {
		// A resend passes an existing msgid; its row is reused, so the list does not grow.
		KFChatEntity entity = findMessage(msgid);
		if (entity == null)
			entity = addMessage(content, msgid, 1, "");
		// addMessage stores status 2, so the row is moved to 1 (sending) until the status
		// broadcast arrives.
		entity.setSendstatus(1);
		adapter.notifyDataSetChanged();
		KFAPIs.sendMessage(userId, content, msgid, sessionid, type, this);
	}

	/**
	 * Adds a row without sending it.
	 */
	public void appendMessage(String content, boolean isSend) {
		// Rows added this way keep status 2 and the current session and type.
		addMessage(content, UUID.randomUUID().toString(), isSend ? 1 : 0, "");
	}

	public void goLeaveMessage() {
		KFResUtil res = KFResUtil.getResofR(this);
		final EditText editText = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle(res.getString("zaltetro_leave_message"))
				.setView(editText)
				.setPositiveButton(res.getString("zaltetro_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any reply from the server comes back as a broadcast message.
						KFAPIs.leaveMessage(userId, editText.getText().toString(), KFChatActivity.this);
					}
				})
				.setNegativeButton(res.getString("zaltetro_cancel"), null)
				.show();
	}

	/**
	 * Linear search by msgid; if ids repeat, the first match wins.
	 */
	private KFChatEntity findMessage(String msgid) {
		for (KFChatEntity entity : messages)
			if (entity.getMsgid().equals(msgid))
				return entity;
		return null;
	}

	private KFChatEntity addMessage(String content, String msgid, int issend, String agentname) {
		KFChatEntity entity = new KFChatEntity();
		entity.setContent(content);
		entity.setMsgid(msgid);
		entity.setSessionid(sessionid);
		entity.setType(type);
		entity.setIssend(issend);
		// Every new row starts as sent; sendMessage overrides this for the rows it posts.
		entity.setSendstatus(2);
		entity.setAgentname(agentname);
		entity.setTimestamp(System.currentTimeMillis());
		messages.add(entity);
		adapter.notifyDataSetChanged();
		// Scrolling to the last index keeps the newest row in view.
		listView.setSelection(messages.size() - 1);
		return entity;
	}
}
