/*
 * Drives the chat, FAQ and browser screens under Robolectric against a local HTTP stub server on
 * port 8700, checking the rows the chat list adapter builds. Background network threads and
 * main-looper work meet through waitFor, which sleeps and idles the looper until a condition
 * holds. Rows are inspected by building fresh views from the adapter, so each check reflects the
 * current message entities. Tests that start no server see every request fail, which is how failed
 * sends are produced. The server is stopped after each test so the next one can bind the port
 * again.
 */
package com.zaltetro.lib.ui.activity;

import static com.zaltetro.lib.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubs.KFServer;

@RunWith(RobolectricTestRunner.class)
public class KFChatActivityTest {
	/**
	 * Matches the port the stub server is started on, so picture URLs built from it are served by
	 * it.
	 */
	static final String SERVER = "http://127.0.0.1:8700";
	HttpServer server;
	KFChatActivity activity;
	ListView list;

	/**
	 * Stops the server so the next test can bind the same port.
	 */
	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Advances the main looper's clock, running delayed tasks such as animation frames that fall
	 * within that time.
	 */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about 5 s, idling the main looper each time so
	 * broadcasts and posted picture updates from background threads are delivered; the final
	 * assertion fails the test on timeout.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	void serveAndOpen(Intent intent) throws Exception {
		server = KFServer.start(8700);
		open(intent);
		// The robot greeting is the first row, so one row means the join answer has arrived.
		waitFor(() -> list.getCount() == 1);
	}

	void open(Intent intent) {
		// setup runs the activity through create, start and resume; every chat test uses user u1.
		activity = Robolectric.buildActivity(KFChatActivity.class, intent.putExtra("userId", "u1")).setup().get();
		list = (ListView) activity.findViewById(zaltetro_chat_list);
	}

	View view(int position, int id) {
		// Passing null as the recycled view makes the adapter build a new row from the current
		// entity state.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	TextView text(int position, int id) {
		return (TextView) view(position, id);
	}

	String content(int position) {
		return text(position, zaltetro_message_item_content).getText().toString();
	}

	boolean outgoing(int position) {
		// Only outgoing rows have a send-progress view, which is how the two directions are told
		// apart.
		return view(position, zaltetro_message_item_send_progress) != null;
	}

	boolean showsPicture(int position, int id, String url) {
		ImageView view = (ImageView) view(position, id);
		// The shown bitmap must equal the decoded cache file of that URL, which proves it came
		// through ImageLoader.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeFile(ImageLoader.getInstance(activity).getCachedFile(url).getPath()));
	}

	boolean cached(String url) {
		return ImageLoader.getInstance(activity).getCachedFile(url).exists();
	}

	<T> T span(int position, Class<T> kind) {
		Spanned text = (Spanned) text(position, zaltetro_message_item_content).getText();
		return text.getSpans(0, text.length(), kind)[0];
	}

	void clickLink(String label) {
		TextView view = text(0, zaltetro_message_item_content);
		Spanned text = (Spanned) view.getText();
		// Clicks every clickable span whose covered text equals the label.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label))
				span.onClick(view);
	}

	void answerDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling after the click runs what the button posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void send(String line) {
		((TextView) activity.findViewById(zaltetro_chat_input)).setText(line);
		activity.findViewById(zaltetro_chat_send).performClick();
	}

	Intent startedActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void greetsAndSends() throws Exception {
		serveAndOpen(new Intent());
		// The first row shows its time, and the robot appears under the nickname Robot with the
		// default female icon.
		assertEquals(View.VISIBLE, view(0, zaltetro_message_item_timestamp_textview).getVisibility());
		assertEquals("Robot", text(0, zaltetro_message_item_agentnickname).getText().toString());
		assertTrue(content(0).contains("How do I return an item?"));
		assertEquals(R.drawable.zaltetro_ic_sex_female,
				shadowOf(((ImageView) view(0, zaltetro_message_item_header)).getDrawable()).getCreatedFromResId());

		send("Where is my order");
		// Right after sending, the outgoing row is in the sending state.
		assertEquals(View.VISIBLE, view(1, zaltetro_message_item_send_progress).getVisibility());
		waitFor(() -> list.getCount() == 3);
		// The reply came within five minutes, so row 1 hides its time; its status is now sent, so
		// neither indicator shows.
		assertEquals(View.GONE, view(1, zaltetro_message_item_timestamp_textview).getVisibility());
		assertEquals(View.GONE, view(1, zaltetro_message_item_send_progress).getVisibility());
		assertEquals(View.GONE, view(1, zaltetro_message_item_send_error).getVisibility());
		assertEquals("Open Orders: each order shows where it is now.", content(2));
	}

	@Test
	public void showsWhoSpeaks() throws Exception {
		serveAndOpen(new Intent());
		// Asking for a human adds a notice row and then the agent's greeting, whose avatar is
		// downloaded into the cache.
		clickLink("Talk to a human agent");
		String avatar = SERVER + "/img/alice.png";
		waitFor(() -> list.getCount() == 3 && cached(avatar));
		assertEquals("Alice", text(2, zaltetro_message_item_agentnickname).getText().toString());
		assertTrue(showsPicture(2, zaltetro_message_item_header, avatar));
		send("Hi Alice");
		waitFor(() -> list.getCount() == 5);
		// Row 4 is an incoming row with the text just sent, after the outgoing row 3.
		assertTrue(!outgoing(4) && content(4).equals("Hi Alice"));

		String from = SERVER + "/img/from.png", to = SERVER + "/img/to.png";
		// A second chat screen with avatar extras: incoming rows use fromAvatar and outgoing rows
		// use toAvatar.
		open(new Intent().putExtra("fromAvatar", from).putExtra("toAvatar", to));
		waitFor(() -> list.getCount() == 1);
		send("hello");
		waitFor(() -> list.getCount() == 3 && cached(to) && cached(from));
		assertTrue(showsPicture(0, zaltetro_message_item_header, from));
		assertTrue(showsPicture(1, zaltetro_message_item_header, to));
	}

	@Test
	public void followsRobotLinks() throws Exception {
		// The nickname is stored before the screen opens, and the agent's greeting later addresses
		// the user by it.
		XmppTag.getInstance(RuntimeEnvironment.getApplication()).setNickname("Tom");
		serveAndOpen(new Intent());
		clickLink("Where is my order?");
		// A question link is sent at once as an outgoing message.
		assertTrue(outgoing(1) && content(1).equals("Where is my order?"));
		waitFor(() -> list.getCount() == 3);
		assertEquals("Open Orders: each order shows where it is now.", content(2));

		clickLink("Talk to a human agent");
		// The routing notice is added locally from a string resource before the agent answers.
		assertEquals(activity.getString(R.string.zaltetro_robot_is_routing_human_service), content(3));
		waitFor(() -> list.getCount() == 5);
		assertEquals("Hello Tom, I am Alice. How can I help you?", content(4));

		clickLink("Start again");
		// Start again sends the default robot string, and the robot repeats its first greeting.
		assertTrue(outgoing(5) && content(5).equals(activity.getString(R.string.zaltetro_robot_get_default)));
		waitFor(() -> list.getCount() == 7);
		assertEquals(content(0), content(6));

		// The leave-message link opens a dialog; its text is posted on OK, and the thanks comes
		// back as a new row.
		clickLink("Leave a message");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Please call me back");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list.getCount() == 8);
		assertEquals("Thank you, your message is left. We will answer it soon.", content(7));
	}

	@Test
	public void tapsHideKeyboardAndPanels() throws Exception {
		serveAndOpen(new Intent());
		View row = list.getAdapter().getView(0, null, list);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The row, its text and its image view are each tapped while both panels and the keyboard
		// are shown, and each tap must hide all three.
		for (View view : new View[] {row, row.findViewById(zaltetro_message_item_content), row.findViewById(zaltetro_message_item_content_image)}) {
			activity.bottomPanel.setVisibility(View.VISIBLE);
			activity.extraPanel.setVisibility(View.VISIBLE);
			imm.showSoftInput(activity.findViewById(zaltetro_chat_input), 0);
			view.performClick();
			assertFalse(shadowOf(imm).isSoftInputVisible());
			assertEquals(View.GONE, activity.bottomPanel.getVisibility());
			assertEquals(View.GONE, activity.extraPanel.getVisibility());
		}
	}

	@Test
	public void resendsFailedMessage() throws Exception {
		// No server is started, so both posts fail and their rows end with the error icon shown.
		open(new Intent());
		send("hi");
		send("yo");
		View row = list.getAdapter().getView(0, null, list), error = row.findViewById(zaltetro_message_item_send_error);
		waitFor(() -> view(0, zaltetro_message_item_send_error).getVisibility() == View.VISIBLE
				&& view(1, zaltetro_message_item_send_error).getVisibility() == View.VISIBLE);
		// The row first shown for "hi" is recycled for "yo"; its failure icon resends "yo".
		list.getAdapter().getView(1, row, list);
		// Starting the server only now makes the resend the first request that succeeds.
		server = KFServer.start(8700);
		error.performClick();
		// Cancelling the resend dialog leaves the row failed.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, view(1, zaltetro_message_item_send_error).getVisibility());
		error.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One task at a time, so the spinner is seen before the server's answer arrives.
		for (int i = 0; i < 9 && view(1, zaltetro_message_item_send_progress).getVisibility() != View.VISIBLE; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, view(1, zaltetro_message_item_send_progress).getVisibility());
		// The resend reused row 1, so the list grows only by the reply; afterwards only row 0
		// stays failed.
		waitFor(() -> list.getCount() == 3);
		assertEquals(View.GONE, view(1, zaltetro_message_item_send_progress).getVisibility());
		assertEquals(View.GONE, view(1, zaltetro_message_item_send_error).getVisibility());
		assertEquals(View.VISIBLE, view(0, zaltetro_message_item_send_error).getVisibility());
		assertTrue(content(1).equals("yo") && !outgoing(2));
	}

	@Test
	public void showsPictureTags() throws Exception {
		serveAndOpen(new Intent());
		String url = SERVER + "/img/tag.png";
		// A message that is an img tag shows the picture from that URL as the row's image.
		send("<img src=\"" + url + "\">");
		waitFor(() -> list.getCount() == 3 && cached(url));
		// Stopping the server before the check proves the picture is read from the cache.
		server.stop(0);
		server = null;
		assertTrue(showsPicture(1, zaltetro_message_item_content_image, url));
		// Tapping the picture opens the cached file in an image viewer.
		view(1, zaltetro_message_item_content_image).performClick();
		Intent intent = startedActivity();
		assertEquals(Uri.fromFile(ImageLoader.getInstance(activity).getCachedFile(url)), intent.getData());
		assertEquals("image/*", intent.getType());
	}

	@Test
	public void showsLocalPictures() throws Exception {
		open(new Intent());
		File file = new File(activity.getCacheDir(), "photo.png");
		// A 400 by 300 image is sampled down by 4, so its thumbnail is 100 px wide.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
		// Sending a file path shows the picture as an inline image span.
		send(file.getPath());
		assertEquals(100, ((BitmapDrawable) span(0, ImageSpan.class).getDrawable()).getBitmap().getWidth());
		view(0, zaltetro_message_item_content).performClick();
		assertEquals(Uri.fromFile(file), startedActivity().getData());
		// A path to a missing file opens nothing when tapped.
		send(new File(activity.getCacheDir(), "none.jpg").getPath());
		view(1, zaltetro_message_item_content).performClick();
		assertNull(startedActivity());
	}

	@Test
	public void playsVoice() throws Exception {
		open(new Intent());
		for (String clip : new String[] {"/a.wav", "/b.amr"}) {
			// Each clip is registered with the media shadow as 1000 ms long and then arrives as if
			// broadcast by KFAPIs, with lengths of 3 and 10 s.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
			activity.sendBroadcast(new Intent(KFConstants.ACTION_MESSAGE).setPackage(activity.getPackageName())
					.putExtra("msgid", clip).putExtra("agentname", "agent1").putExtra("content", clip)
					.putExtra("voicelength", clip.endsWith("wav") ? "3" : "10"));
		}
		idleFor(100);
		TextView a = (TextView) list.getChildAt(0).findViewById(zaltetro_message_item_content_voice);
		TextView b = (TextView) list.getChildAt(1).findViewById(zaltetro_message_item_content_voice);
		// The voice bubble is wider for the longer clip: 120 for 3 s and 300 for 10 s.
		assertTrue(a.getMaxWidth() == 120 && b.getMaxWidth() == 300);
		assertEquals("3\"", text(0, zaltetro_message_item_voice_length).getText().toString());

		a.performClick();
		// While a clip plays the icon animates, and after 600 ms the second frame shows.
		idleFor(600);
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing_f2, icon(a));
		idleFor(1000);
		// The 1000 ms clip has ended, so the icon is back to its idle picture.
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing, icon(a));
		a.performClick();
		idleFor(600);
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing_f2, icon(a));

		b.performClick();
		idleFor(600);
		// Starting b leaves a on its idle icon while b animates.
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing, icon(a));
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing_f2, icon(b));
		b.performClick();
		// After 1.5 s, longer than the clip, b is idle again.
		idleFor(1500);
		assertEquals(R.drawable.zaltetro_chatfrom_voice_playing, icon(b));
	}

	int icon(TextView voice) {
		// The left compound drawable is the voice icon, and its source resource id tells which
		// frame shows.
		return shadowOf(voice.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void showsEmoticons() {
		open(new Intent());
		send("Hi [smile] and [train]");
		Spanned text = (Spanned) text(0, zaltetro_message_item_content).getText();
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		// [smile] and [train] sit at indexes 0 and 105 of the emoticon names; "Hi " plus 13
		// characters plus " and " puts the second span at 21.
		assertEquals("Hi zaltetro_f000 and zaltetro_f105", text.toString());
		assertEquals(R.drawable.zaltetro_f000, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.zaltetro_f105, shadowOf(spans[1].getDrawable()).getCreatedFromResId());
		assertEquals(21, text.getSpanStart(spans[1]));
	}

	@Test
	public void opensWebLinks() {
		open(new Intent());
		send("Orders: http://example.com/a?b=1");
		URLSpan link = span(0, URLSpan.class);
		// The web address is wrapped in the app's scheme, so the link opens inside the app.
		assertEquals("zaltetro://com.zaltetro.lib/?zaltetro_uid=http://example.com/a?b=1", link.getURL());
		link.onClick(text(0, zaltetro_message_item_content));
		Intent intent = startedActivity();
		// The manifest maps the wrapped link to KFWebBrowserActivity, which loads the address
		// after the marker.
		assertEquals(KFWebBrowserActivity.class.getName(),
				activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		KFWebBrowserActivity browser = Robolectric.buildActivity(KFWebBrowserActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://example.com/a?b=1", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void listsFAQSections() throws Exception {
		server = KFServer.start(8700);
		// The FAQ screen needs only the server; its adapter appears once the sections arrive.
		KFFAQActivity faq = Robolectric.buildActivity(KFFAQActivity.class).setup().get();
		waitFor(() -> faq.getListAdapter() != null);
		assertEquals(2, faq.getListAdapter().getCount());
		View row = faq.getListAdapter().getView(1, null, faq.getListView());
		assertEquals("Orders", ((TextView) row).getText().toString());
		row.performClick();
		// Tapping a section starts the detail screen with that section's id and name.
		Intent intent = shadowOf(faq).getNextStartedActivity();
		assertEquals(KFFAQDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("id").equals("2") && intent.getStringExtra("content").equals("Orders"));
	}

	@Test
	public void expandsFAQs() throws Exception {
		server = KFServer.start(8700);
		KFFAQDetailActivity detail = Robolectric.buildActivity(KFFAQDetailActivity.class,
				new Intent().putExtra("id", "2").putExtra("content", "Orders")).setup().get();
		// The title comes from the intent at once, before the questions load.
		assertEquals("Orders", detail.getTitle().toString());
		waitFor(() -> detail.getExpandableListAdapter() != null);
		ExpandableListView faqs = detail.getExpandableListView();
		assertEquals("Where is my order?", detail.getExpandableListAdapter().getGroup(0));
		// Clicking a question expands it, and its single child shows the answer.
		faqs.performItemClick(null, 0, 0);
		assertTrue(faqs.isGroupExpanded(0));
		TextView answer = (TextView) detail.getExpandableListAdapter().getChildView(0, 0, true, null, faqs);
		assertEquals("Open Orders: each order shows where it is now.", answer.getText().toString());
	}
}
