package com.zaltetro.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaltetro.imageloader.ImageLoader;
import com.zaltetro.lib.R;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.xmpp.XmppTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubs.KFServer;

@RunWith(RobolectricTestRunner.class)
public class KFChatActivityTest {
	HttpServer server;
	KFChatActivity activity;
	ListView list;
	static final String AVATAR = "http://127.0.0.1:8700/img/alice.png";

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	KFChatActivity serveAndOpen(Intent intent) throws Exception {
		server = KFServer.start(8700);
		open(intent);
		waitFor(() -> list.getCount() == 1);
		return activity;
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

	String content(int position) {
		return text(row(position), R.id.zaltetro_message_item_content).getText().toString();
	}

	boolean outgoing(int position) {
		return row(position).findViewById(R.id.zaltetro_message_item_send_progress) != null;
	}

	boolean showsPicture(ImageView view, String url) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeFile(ImageLoader.getInstance(activity).getCachedFile(url).getPath()));
	}

	ImageView header(int position) {
		return (ImageView) row(position).findViewById(R.id.zaltetro_message_item_header);
	}

	void clickLink(String label) {
		TextView view = text(row(0), R.id.zaltetro_message_item_content);
		Spanned text = (Spanned) view.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label))
				span.onClick(view);
	}

	void receive(String content, String voicelength) {
		activity.sendBroadcast(new Intent(KFConstants.ACTION_MESSAGE).setPackage(activity.getPackageName())
				.putExtra("msgid", content).putExtra("agentname", "agent1").putExtra("content", content).putExtra("voicelength", voicelength));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void answerDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void send(String line) {
		((TextView) activity.findViewById(R.id.zaltetro_chat_input)).setText(line);
		activity.findViewById(R.id.zaltetro_chat_send).performClick();
	}

	@Test
	public void greetsAndSends() throws Exception {
		serveAndOpen(new Intent());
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

	@Test
	public void showsWhoSpeaks() throws Exception {
		serveAndOpen(new Intent());
		clickLink("Talk to a human agent");
		waitFor(() -> list.getCount() == 3 && ImageLoader.getInstance(activity).getCachedFile(AVATAR).exists());
		assertEquals("Alice", text(row(2), R.id.zaltetro_message_item_agentnickname).getText().toString());
		assertTrue(showsPicture(header(2), AVATAR));
		send("Hi Alice");
		waitFor(() -> list.getCount() == 5);
		assertEquals("Hi Alice", content(4));
		assertFalse(outgoing(4));

		String from = "http://127.0.0.1:8700/img/from.png", to = "http://127.0.0.1:8700/img/to.png";
		open(new Intent().putExtra("fromAvatar", from).putExtra("toAvatar", to));
		waitFor(() -> list.getCount() == 1);
		send("hello");
		waitFor(() -> list.getCount() == 3 && ImageLoader.getInstance(activity).getCachedFile(to).exists()
				&& ImageLoader.getInstance(activity).getCachedFile(from).exists());
		assertTrue(showsPicture(header(0), from));
		assertTrue(showsPicture(header(1), to));
		assertFalse(showsPicture(header(0), to));
	}

	@Test
	public void robotLinks() throws Exception {
		XmppTag.getInstance(RuntimeEnvironment.getApplication()).setNickname("Tom");
		serveAndOpen(new Intent());
		clickLink("Where is my order?");
		assertTrue(outgoing(1) && content(1).equals("Where is my order?"));
		waitFor(() -> list.getCount() == 3);
		assertEquals("Open Orders: each order shows where it is now.", content(2));

		clickLink("Talk to a human agent");
		assertEquals(activity.getString(R.string.zaltetro_robot_is_routing_human_service), content(3));
		waitFor(() -> list.getCount() == 5);
		assertEquals("Hello Tom, I am Alice. How can I help you?", content(4));

		clickLink("Start again");
		assertTrue(outgoing(5) && content(5).equals(activity.getString(R.string.zaltetro_robot_get_default)));
		waitFor(() -> list.getCount() == 7);
		assertEquals(content(0), content(6));

		clickLink("Leave a message");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Please call me back");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list.getCount() == 8);
		assertEquals("Thank you, your message is left. We will answer it soon.", content(7));
	}

	@Test
	public void tapsHideKeyboardAndPanels() throws Exception {
		serveAndOpen(new Intent());
		View row = row(0);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (View view : new View[] {row, text(row, R.id.zaltetro_message_item_content), row.findViewById(R.id.zaltetro_message_item_content_image)}) {
			activity.bottomPanel.setVisibility(View.VISIBLE);
			activity.extraPanel.setVisibility(View.VISIBLE);
			imm.showSoftInput(activity.findViewById(R.id.zaltetro_chat_input), 0);
			view.performClick();
			assertFalse(shadowOf(imm).isSoftInputVisible());
			assertEquals(View.GONE, activity.bottomPanel.getVisibility());
			assertEquals(View.GONE, activity.extraPanel.getVisibility());
		}
	}

	@Test
	public void resendsFailedMessage() throws Exception {
		open(new Intent());
		send("hi");
		View error = row(0).findViewById(R.id.zaltetro_message_item_send_error);
		waitFor(() -> row(0).findViewById(R.id.zaltetro_message_item_send_error).getVisibility() == View.VISIBLE);
		server = KFServer.start(8700);
		error.performClick();
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.zaltetro_message_item_send_error).getVisibility());
		error.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One task at a time, so the spinner is seen before the server's answer arrives.
		for (int i = 0; i < 9 && row(0).findViewById(R.id.zaltetro_message_item_send_progress).getVisibility() != View.VISIBLE; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.zaltetro_message_item_send_progress).getVisibility());
		waitFor(() -> list.getCount() == 2);
		assertEquals(View.GONE, row(0).findViewById(R.id.zaltetro_message_item_send_progress).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.zaltetro_message_item_send_error).getVisibility());
		assertEquals("hi", content(0));
		assertFalse(outgoing(1));
	}

	@Test
	public void playsVoice() throws Exception {
		open(new Intent());
		for (String clip : new String[] {"/a.wav", "/b.amr"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
		receive("/a.wav", "3");
		receive("/b.amr", "10");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TextView a = voice(0), b = voice(1);
		assertEquals(120, a.getMaxWidth());
		assertEquals(300, b.getMaxWidth());
		assertEquals("3\"", text(list.getChildAt(0), R.id.zaltetro_message_item_voice_length).getText().toString());

		a.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing_f2, icon(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing, icon(a));
		a.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing_f2, icon(a));

		b.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing, icon(a));
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing_f2, icon(b));
		b.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing, icon(b));
	}

	TextView voice(int position) {
		return text(list.getChildAt(position), R.id.zaltetro_message_item_content_voice);
	}

	int icon(TextView voice) {
		return shadowOf(voice.getCompoundDrawables()[0]).getCreatedFromResId();
	}
}
