/*
 * Checks the chat list opened from the main screen's chat icon. It covers one row per friend in
 * the order the assertions fix, an unread count, and the last connection time of a friend without
 * messages. It also covers an avatar, a tap that opens the chat, and a refresh that swaps its
 * button for a spinner while it reloads. Both friends report positions at different times on the
 * server, and one sends two messages that the main screen stores as unread before the list opens.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.provider.SafetyContract;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat list opened from the main screen's chat menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest extends TwoPhonesTestBase {

	/**
	 * Reads a TextView from a row that is already laid out.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void listsFriendsNewestFirstWithUnreadCountsRefreshesAndOpensTheChat() throws Exception {
		String ana = register(ANA, "Ana"), bea = register(BEA, "Bea"), ciro = register(CIRO, "Ciro");
		befriend(ANA, ana, BEA, bea);
		befriend(ANA, ana, CIRO, ciro);
		// CIRO's reported time, kept to build the expected last-connection label.
		String old = "2020/05/06 07:08:09 +0100";
		call("/insert?cuenta=" + CIRO + "&sats=" + ciro + "&lat=19.4&long=-99.1&posicioncorrecta=S&time=" + enc(old));
		call("/insert?cuenta=" + BEA + "&sats=" + bea + "&lat=19.4&long=-99.1&posicioncorrecta=S&time=" + enc("2024/01/02 03:04:05 +0100"));
		phoneOf(ANA, ana);
		setLocationProvidersEnabled(true);
		sendMessage(BEA, bea, ANA, "uno");
		sendMessage(BEA, bea, ANA, "dos");
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		deliverFix(app(), 19.43, -99.13);
		// Waits until both messages are stored with message_read = 1, the unread flag that the
		// list counts.
		waitFor(() -> countRows(SafetyContract.Messages.CONTENT_URI, "message_read = ?", "1") == 2);

		main.findViewById(R.id.menu_top_icon_chat).performClick();
		ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) chats.findViewById(R.id.chatListView);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Bea", text(list, 0, R.id.chatListRowText));
		// The unread count is shown as text; a friend with nothing unread shows an empty string
		// rather than 0.
		assertEquals("2", text(list, 0, R.id.chatNotifications));
		assertEquals("Ciro", text(list, 1, R.id.chatListRowText));
		assertEquals("", text(list, 1, R.id.chatNotifications));
		// Converts the reported time with the device's default zone and locale into day/month and
		// hours:minutes, which the row shows after the last_conexion text.
		String since = new SimpleDateFormat("dd/MM HH:mm").format(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").parse(old));
		assertEquals(chats.getString(R.string.last_conexion) + since, text(list, 1, R.id.chatListRowTime));
		// The friend without messages still gets an avatar drawable.
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.chatListImage)).getDrawable());

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent chat = shadowOf(chats).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(BEA, chat.getStringExtra("friend_email"));
		assertEquals("Bea", chat.getStringExtra("friend_name"));

		// A friend added only on the server, who shows up in the list only after the refresh
		// below.
		String dora = register("dora@calremex.test", "Dora");
		befriend(ANA, ana, "dora@calremex.test", dora);
		View refresh = chats.findViewById(R.id.refreshTitleBar), spinner = chats.findViewById(R.id.titleProgressBar);
		refresh.performClick();
		// While the reload runs, the spinner replaces the refresh button; both switch back once it
		// is done.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.GONE, refresh.getVisibility());
		waitFor(() -> spinner.getVisibility() == View.GONE && list.getChildCount() == 3);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals("Dora", text(list, 0, R.id.chatListRowText));
	}
}
