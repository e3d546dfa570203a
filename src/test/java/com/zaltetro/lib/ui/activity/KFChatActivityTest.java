package com.zaltetro.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaltetro.lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.KFServer;

@RunWith(RobolectricTestRunner.class)
public class KFChatActivityTest {
	HttpServer server;
	KFChatActivity activity;
	ListView list;

	@Before
	public void startServer() throws Exception {
		server = KFServer.start(8700);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	KFChatActivity open(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(KFChatActivity.class, intent.putExtra("userId", "u1")).setup().get();
		list = (ListView) activity.findViewById(R.id.zaltetro_chat_list);
		return activity;
	}

	View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	TextView text(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	void send(String line) {
		((TextView) activity.findViewById(R.id.zaltetro_chat_input)).setText(line);
		activity.findViewById(R.id.zaltetro_chat_send).performClick();
	}

	@Test
	public void greetsAndSends() throws Exception {
		open(new Intent());
		waitFor(() -> list.getCount() == 1);
		View greeting = row(0);
		assertEquals(View.VISIBLE, text(greeting, R.id.zaltetro_message_item_timestamp_textview).getVisibility());
		assertEquals("Robot", text(greeting, R.id.zaltetro_message_item_agentnickname).getText().toString());
		assertTrue(text(greeting, R.id.zaltetro_message_item_content).getText().toString().contains("How do I return an item?"));
		assertEquals(R.drawable.zaltetro_ic_sex_female, shadowOf(((ImageView) greeting.findViewById(R.id.zaltetro_message_item_header)).getDrawable()).getCreatedFromResId());

		send("Where is my order");
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.zaltetro_message_item_send_progress).getVisibility());
		waitFor(() -> list.getCount() == 3);
		assertEquals(View.GONE, row(1).findViewById(R.id.zaltetro_message_item_send_progress).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.zaltetro_message_item_send_error).getVisibility());
		assertEquals("Open Orders: each order shows where it is now.", text(row(2), R.id.zaltetro_message_item_content).getText().toString());
	}
}
