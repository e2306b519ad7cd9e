/*
 * Tests the contacts panel of the main screen. The invite form sends a friend request that the
 * invitee's account then lists, a malformed address shows an error and sends nothing, and pending
 * requests can be accepted, rejected or left as they are. openContacts opens the panel and picks a
 * tab, pending() and rowName() read the request list, and answer() presses a row button and then a
 * dialog button. contactsOf() reads an account's contact list straight from the server.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.provider.SafetyContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contacts panel of MainScreenActivity: invite form and pending requests. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends TwoPhonesTestBase {

	/**
	 * tab is the id of the tab view to click after the contacts icon.
	 */
	private MainScreenActivity openContacts(int tab) {
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		main.findViewById(R.id.menu_top_icon_contacts).performClick();
		main.findViewById(tab).performClick();
		return main;
	}

	private static ListView pending(MainScreenActivity main) {
		return (ListView) main.findViewById(R.id.pendingRequestListView);
	}

	/** Presses a row's button in the pending list and answers the dialog. */
	private static void answer(MainScreenActivity main, int row, int button, int answer) {
		pending(main).getChildAt(row).findViewById(button).performClick();
		shownDialog().getButton(answer).performClick();
		// Clears the latest-dialog record so that a later shownDialog() cannot return this closed
		// dialog.
		ShadowAlertDialog.reset();
	}

	private static String rowName(MainScreenActivity main, int row) {
		return ((TextView) pending(main).getChildAt(row).findViewById(R.id.pending_request_name)).getText().toString();
	}

	@Test
	public void inviteSendsTheRequestThatTheInviteeFetches() throws Exception {
		phoneOf(ANA, register(ANA, "Ana"));
		String bea = register(BEA, "Bea");
		MainScreenActivity main = openContacts(R.id.contact_invite_friend);
		EditText input = (EditText) main.findViewById(R.id.invite_friend_input_email);
		TextView error = (TextView) main.findViewById(R.id.invite_friend_error_message);

		// The address is typed in mixed case, and the request still reaches BEA's list.
		input.setText("Bea@CalreMex.test");
		main.findViewById(R.id.contact_send_button).performClick();

		// On success both the input field and the error text are empty.
		assertEquals("", input.getText().toString());
		assertEquals("", error.getText().toString());
		waitFor(() -> contactsOf(BEA, bea).contains("IP=" + ANA + "|Ana"));
	}

	@Test
	public void badInviteAddressShowsErrorAndSendsNothing() throws Exception {
		phoneOf(ANA, register(ANA, "Ana"));
		String bea = register(BEA, "Bea");
		MainScreenActivity main = openContacts(R.id.contact_invite_friend);
		((EditText) main.findViewById(R.id.invite_friend_input_email)).setText("bea@");
		main.findViewById(R.id.contact_send_button).performClick();
		// The pause gives any request the click might have started time to reach the server before
		// BEA's list is read.
		waitFor(() -> true);
		Thread.sleep(300);

		assertEquals(main.getString(R.string.error_email),
				((TextView) main.findViewById(R.id.invite_friend_error_message)).getText().toString());
		// BEA's list is exactly R=OK, with no IP entry from ANA.
		assertEquals("R=OK", contactsOf(BEA, bea));
	}

	@Test
	public void acceptingARequestMakesBothFriends() throws Exception {
		String ana = register(ANA, "Ana");
		phoneOf(BEA, register(BEA, "Bea"));
		// [W] followed by an address, sent to SUPPORT, is the friend request; BEA sees it as a
		// pending row.
		sendMessage(ANA, ana, SUPPORT, "[W]" + BEA);
		MainScreenActivity main = openContacts(R.id.contact_pending_requests);
		waitFor(() -> pending(main).getChildCount() == 1);
		assertEquals("Ana", rowName(main, 0));

		answer(main, 0, R.id.pending_request_add, DialogInterface.BUTTON_POSITIVE);

		// After acceptance, ANA is stored locally with contact_type 3, the type the map tests
		// count as friends.
		waitFor(() -> countRows(SafetyContract.Contacts.CONTENT_URI, "contact_email = ? and contact_type = ?", ANA, "3") == 1);
		// The accepted request leaves the pending list.
		assertEquals(0, pending(main).getAdapter().getCount());
		// The server lists BEA as ANA's contact too, so the friendship holds on both sides.
		assertTrue(contactsOf(ANA, ana).startsWith(BEA + "=Bea|"));
		assertTrue(contactsOf(ANA, ana).contains("|3|"));
		main.findViewById(R.id.menu_top_icon_chat).performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class, chat).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.chatListView);
		waitFor(() -> rows.getChildCount() == 1);
		assertEquals("Ana", ((TextView) rows.getChildAt(0).findViewById(R.id.chatListRowText)).getText().toString());
	}

	@Test
	public void rejectDropsTheRequestAndNoKeepsIt() throws Exception {
		String ana = register(ANA, "Ana"), ciro = register(CIRO, "Ciro"), bea = register(BEA, "Bea");
		phoneOf(BEA, bea);
		sendMessage(ANA, ana, SUPPORT, "[W]" + BEA);
		sendMessage(CIRO, ciro, SUPPORT, "[W]" + BEA);
		MainScreenActivity main = openContacts(R.id.contact_pending_requests);
		waitFor(() -> pending(main).getChildCount() == 2);

		// Pressing add and then answering no leaves both requests in place.
		answer(main, 1, R.id.pending_request_add, DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> true);
		assertEquals(2, pending(main).getAdapter().getCount());

		// Rejects the request in row 0, which is ANA's, since CIRO's is the one that remains.
		answer(main, 0, R.id.pending_request_reject, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !contactsOf(BEA, bea).contains("IP=" + ANA));
		assertEquals(1, pending(main).getAdapter().getCount());
		assertEquals("Ciro", rowName(main, 0));
		assertTrue(contactsOf(BEA, bea).contains("IP=" + CIRO));
		assertFalse(contactsOf(ANA, ana).contains(BEA));
		// Rejecting a request stores no contact locally.
		assertEquals(0, countRows(SafetyContract.Contacts.CONTENT_URI, null));
	}

	/**
	 * Wraps call's checked exceptions in AssertionError, so it can run inside waitFor conditions
	 * and still fail the test.
	 */
	private static String contactsOf(String email, String sats) {
		try {
			return call("/contacts?cuenta=" + email + "&sats=" + sats);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
