/*
 * Exercises ChatActivity through its editor, send button and menu against the test server, with
 * one or two simulated phones. openChat builds the activity from a friend's address and name,
 * type() fills the editor and presses send, and rows() and rowText() read back the rendered
 * conversation. The tests cover a text and a named position travelling between two phones, and the
 * read flags when one of two unread chats is opened. They also cover removing one conversation,
 * sending without a network, the single messages observer, and an address that holds a plus sign.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.provider.SafetyContract;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The chat with one friend. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends TwoPhonesTestBase {
	/**
	 * Selects messages from the first argument to the second; callers append further conditions
	 * and pass their arguments in the same order.
	 */
	static final String MESSAGES = "message_sender_email = ? and message_receiver_email = ?";

	private static ChatActivity openChat(String email, String name) {
		Intent intent = new Intent(app(), ChatActivity.class).putExtra("friend_email", email).putExtra("friend_name", name);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.activity_chat_editor)).setText(text);
		chat.findViewById(R.id.activity_chat_send_button).performClick();
	}

	private static ListView rows(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.chat_conversation);
	}

	/**
	 * Only works on a row that is already laid out, which is why callers wait on the child count
	 * first.
	 */
	private static String rowText(ChatActivity chat, int row, int id) {
		return ((TextView) rows(chat).getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void textAndPositionSentFromTheChatReachTheFriend() throws Exception {
		String ana = register(ANA, "Ana"), bea = register(BEA, "Bea");
		befriend(ANA, ana, BEA, bea);
		// Holds ;, |, =, + and non-ASCII characters, so the round trip checks that the text
		// survives the local store and the server unchanged.
		String text = "Café; 1|2 = 3 + ¿señal?";
		phoneOf(ANA, ana);
		setLocationProvidersEnabled(true);
		ChatActivity chat = openChat(BEA, "Bea");
		type(chat, text);
		// Sending clears the editor and stores the message locally at once, before any server
		// reply.
		assertEquals("", ((EditText) chat.findViewById(R.id.activity_chat_editor)).getText().toString());
		assertEquals(1, countRows(SafetyContract.Messages.CONTENT_URI, MESSAGES + " and message_content = ?", ANA, BEA, text));
		shadowOf(chat).clickMenuItem(R.id.menu_send_position);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Casa");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The position row appears before any fix exists; the fix delivered after it is the one
		// the friend's map later shows.
		waitFor(() -> rows(chat).getChildCount() == 2);
		assertEquals(text, rowText(chat, 0, R.id.chat_conversation_row_message_right));
		assertEquals("Casa", rowText(chat, 1, R.id.chat_conversation_row_message_right));
		// The position marker is visible on the position row.
		assertEquals(View.VISIBLE, rows(chat).getChildAt(1).findViewById(R.id.chat_conversation_row_right_h).getVisibility());
		deliverFix(app(), 19.4326, -99.1332);
		waitForTasks();

		// From here the same test plays the friend's phone: a fresh process with BEA's session,
		// whose main screen brings in the two messages.
		newAppProcess();
		phoneOf(BEA, bea);
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		// The friend's own fix is far from the sent one, so the marker's coordinates below can
		// only come from the sender's fix.
		deliverFix(app(), 40.4, -3.7);
		// message_read = 1 marks a message not yet seen. The main screen stores both messages that
		// way, and opening the chat below clears the flag.
		waitFor(() -> countRows(SafetyContract.Messages.CONTENT_URI, MESSAGES + " and message_read = 1", ANA, BEA) == 2);
		ChatActivity beasChat = openChat(ANA, "Ana");
		waitFor(() -> rows(beasChat).getChildCount() == 2);
		assertEquals(text, rowText(beasChat, 0, R.id.chat_conversation_row_message_left));
		assertEquals("Casa", rowText(beasChat, 1, R.id.chat_conversation_row_message_left));
		assertEquals(0, countRows(SafetyContract.Messages.CONTENT_URI, "message_read = 1"));
		View map = rows(beasChat).getChildAt(1);
		assertEquals(View.VISIBLE, map.findViewById(R.id.chat_conversation_row_left_h).getVisibility());
		map.performClick();
		Intent place = shadowOf(beasChat).getNextStartedActivity();
		// The extra's value is compared as it stands.
		assertEquals("MH", place.getStringExtra("type-of-place"));
		ShowPlacesOnMapsActivity shown = Robolectric.buildActivity(ShowPlacesOnMapsActivity.class, place).setup().get();
		List<Marker> markers = ((SupportMapFragment) shown.getSupportFragmentManager().findFragmentById(R.id.show_map)).getMap().getMarkers();
		assertEquals(1, markers.size());
		assertEquals("Casa", markers.get(0).getTitle());
		assertEquals(19.4326, markers.get(0).getPosition().latitude, 1e-4);
		assertEquals(-99.1332, markers.get(0).getPosition().longitude, 1e-4);
	}

	@Test
	public void chatOpenedWhileAnotherFriendsMessageIsUnreadSettles() throws Exception {
		String ana = register(ANA, "Ana"), bea = register(BEA, "Bea"), ciro = register(CIRO, "Ciro");
		befriend(ANA, ana, BEA, bea);
		befriend(ANA, ana, CIRO, ciro);
		phoneOf(ANA, ana);
		for (String friend : new String[] { BEA, CIRO }) {
			// Each friend gets one unread message inserted straight into the provider, with no
			// server involved.
			ContentValues v = new ContentValues();
			v.put("message_sender_email", friend);
			v.put("message_receiver_email", ANA);
			v.put("message_content", "hola");
			v.put("message_date", System.currentTimeMillis());
			v.put("message_read", 1);
			app().getContentResolver().insert(SafetyContract.Messages.CONTENT_URI, v);
		}
		ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		ListView list = (ListView) chats.findViewById(R.id.chatListView);
		chats.findViewById(R.id.refreshTitleBar).performClick();
		waitFor(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent intent = shadowOf(chats).getNextStartedActivity();
		// Which friend lands in row 0 depends on the list's order, so the test reads it from the
		// intent and treats the other as second.
		String first = intent.getStringExtra("friend_email"), second = first.equals(BEA) ? CIRO : BEA;
		// the table's changes, counted as they are made: an endless round of updates fails here
		int[] changes = { 0 };
		// Registered before the chat starts, it counts every change notification; a chat that
		// keeps rewriting the table trips the limit of 50 inside onChange.
		app().getContentResolver().registerContentObserver(SafetyContract.Messages.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				assertTrue("the chat never settles", ++changes[0] < 50);
			}
		});

		Robolectric.buildActivity(ChatActivity.class, intent).setup();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs the main looper one task at a time with a cap of 50, since idling it in one call
		// would not return if tasks kept reposting themselves.
		for (int round = 0; !main.isIdle(); round++) {
			assertTrue("the chat never settles", round < 50);
			main.runOneTask();
		}
		// Only the opened friend's message loses the unread flag; the other friend's message keeps
		// it.
		assertEquals(0, countRows(SafetyContract.Messages.CONTENT_URI, "message_sender_email = ? and message_read = 1", first));
		assertEquals(1, countRows(SafetyContract.Messages.CONTENT_URI, "message_sender_email = ? and message_read = 1", second));
	}

	@Test
	public void removeChatDeletesOnlyThisConversation() throws Exception {
		phoneOf(ANA, register(ANA, "Ana"));
		// Two messages with BEA and two with CIRO, one in each direction for each friend.
		String[][] earlier = { { ANA, BEA }, { BEA, ANA }, { ANA, CIRO }, { CIRO, ANA } };
		for (String[] m : earlier) {
			ContentValues v = new ContentValues();
			v.put("message_sender_email", m[0]);
			v.put("message_receiver_email", m[1]);
			v.put("message_content", "hola " + m[1]);
			v.put("message_date", System.currentTimeMillis());
			app().getContentResolver().insert(SafetyContract.Messages.CONTENT_URI, v);
		}
		ChatActivity chat = openChat(BEA, "Bea");
		// The chat shows only the two messages exchanged with BEA.
		waitFor(() -> rows(chat).getChildCount() == 2);

		shadowOf(chat).clickMenuItem(R.id.menu_remove_chat);

		waitFor(() -> rows(chat).getChildCount() == 0);
		// Ordering by sender gives the two survivors a fixed order; columns 1 and 2 are read as
		// sender and receiver.
		try (Cursor left = app().getContentResolver().query(SafetyContract.Messages.CONTENT_URI, null, null, null, "message_sender_email")) {
			assertEquals(2, left.getCount());
			left.moveToFirst();
			assertEquals(ANA + ">" + CIRO, left.getString(1) + ">" + left.getString(2));
			left.moveToNext();
			assertEquals(CIRO + ">" + ANA, left.getString(1) + ">" + left.getString(2));
		}
	}

	@Test
	public void withoutConnectionNothingIsSent() throws Exception {
		String ana = register(ANA, "Ana"), bea = register(BEA, "Bea");
		befriend(ANA, ana, BEA, bea);
		phoneOf(ANA, ana);
		setLocationProvidersEnabled(true);
		ChatActivity chat = openChat(BEA, "Bea");
		// The network is taken away after the chat has opened, so the sends below meet the missing
		// connection.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		type(chat, "hola");
		assertEquals(chat.getString(R.string.nointernet_send_error), ShadowToast.getTextOfLatestToast());
		// The toast record is cleared so that the next assertion can only pass on a new toast from
		// the menu action.
		ShadowToast.reset();
		shadowOf(chat).clickMenuItem(R.id.menu_send_position);
		waitFor(() -> true);
		assertEquals(chat.getString(R.string.nointernet_send_error), ShadowToast.getTextOfLatestToast());
		// Without a connection no position dialog opens.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Nothing was written locally either: the messages table is empty.
		assertEquals(0, countRows(SafetyContract.Messages.CONTENT_URI, null));
		// The friend's refresh reply must match exactly. The last test shows that a delivered text
		// appears in this same reply as |sender|text|, so an exact match means no such entry.
		assertEquals("I=60", call("/refresh_info?v=1&cuenta=" + BEA + "&sats=" + bea));
	}

	@Test
	public void theChatWatchesMessagesOnce() throws Exception {
		phoneOf(ANA, register(ANA, "Ana"));
		openChat(BEA, "Bea");
		// Observers are matched by their enclosing class, so any inner or anonymous observer that
		// ChatActivity registers counts; a count of exactly one means it registers once.
		assertEquals(1, shadowOf(app().getContentResolver()).getContentObservers(SafetyContract.Messages.CONTENT_URI).stream()
				.filter(o -> o.getClass().getEnclosingClass() == ChatActivity.class).count());
	}

	@Test
	public void textReachesAFriendWhoseAddressHoldsAPlusSign() throws Exception {
		// A + in a query string decodes as a space unless it is percent-encoded, so this address
		// goes through enc wherever it is placed in a URL.
		String bea1 = "bea+1@calremex.test", ana = register(ANA, "Ana"), bea = register(bea1, "Bea");
		// Each account sends SUPPORT a [W] request naming the other. The second request is a raw
		// call, so the encoded address can be used.
		sendMessage(ANA, ana, SUPPORT, "[W]" + bea1);
		call("/send_message?mensaje=" + enc(enc("[W]" + ANA)) + "&destino=" + SUPPORT + "&cuenta=" + enc(bea1) + "&sats=" + bea);
		phoneOf(ANA, ana);
		type(openChat(bea1, "Bea"), "hola");
		waitForTasks();
		// The friend's refresh reply carries the text, with ANA as the sender.
		assertTrue(call("/refresh_info?v=1&cuenta=" + enc(bea1) + "&sats=" + bea).contains("|" + ANA + "|hola|"));
	}
}
