/*
 * Robolectric tests cover the intro pager, the register and login forms, and the welcome screen,
 * against the stub server. openIntro builds a fresh IntroActivity before each test and keeps its
 * pager. Pages 0 to 2 follow the radio tabs, and page 3 holds either the register or the login
 * form, picked by the two buttons. fillRegister and fillLogin type into the fields, and submit
 * taps a button and waits for the error text. string resolves an expected message by its resource
 * name. swipe builds a synthetic drag so the pager's own touch handling moves the pages.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.CalreMex.HorizontalPager;
import com.CalreMex.R;
import com.CalreMex.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The intro pages, register, log in and welcome. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest extends ServerTestBase {
	/**
	 * Rebuilt in openIntro, so no test sees another's form state.
	 */
	private IntroActivity intro;
	private HorizontalPager pager;

	@Before
	public void openIntro() {
		intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		pager = intro.findViewById(R.id.horizontal_pager);
	}

	@Test
	public void swipesAndRadioTabsMoveTogetherAndTheButtonsPickTheForm() {
		RadioGroup tabs = intro.findViewById(R.id.tabs);
		// Dragging from 90% to 10% of the width moves one page forward, from 0 to 1, and the tab
		// follows.
		swipe(0.9f, 0.1f);
		assertEquals(1, pager.getCurrentScreen());
		assertEquals(R.id.radio_btn_1, tabs.getCheckedRadioButtonId());
		// A tab tap moves the pager too, so pager and tabs stay in step both ways.
		intro.findViewById(R.id.radio_btn_2).performClick();
		assertEquals(2, pager.getCurrentScreen());

		// The register button jumps to page 3, hides the button row and shows only the register
		// form.
		intro.findViewById(R.id.button_registrar).performClick();
		assertEquals(3, pager.getCurrentScreen());
		assertEquals(R.id.radio_btn_3, tabs.getCheckedRadioButtonId());
		assertEquals(View.INVISIBLE, intro.findViewById(R.id.buttons).getVisibility());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.tab_register).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.tab_enter).getVisibility());

		// Swiping back from the form returns to page 2 and brings the buttons back.
		swipe(0.1f, 0.9f);
		assertEquals(2, pager.getCurrentScreen());
		assertEquals(R.id.radio_btn_2, tabs.getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.buttons).getVisibility());
		intro.findViewById(R.id.button_entrar).performClick();
		assertEquals(3, pager.getCurrentScreen());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.tab_enter).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.tab_register).getVisibility());
	}

	@Test
	public void registeringCreatesTheAccountAndOpensWelcomeAndTheSameEmailAgainIsTaken() throws Exception {
		intro.findViewById(R.id.button_registrar).performClick();
		// Email and confirmation match and the password passes the length and space rules, so only
		// the server decides.
		fillRegister("Ana Prueba", "ana@calremex.test", "ana@calremex.test", "secreto1");
		intro.findViewById(R.id.page_four_confirm_register).performClick();

		Intent welcome = nextActivity(intro);
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertEquals("Ana Prueba", welcome.getStringExtra("name"));
		assertEquals("ana@calremex.test", welcome.getStringExtra("email"));
		SharedPreferences prefs = connectionPrefs();
		assertEquals("ana@calremex.test", prefs.getString("cuenta", ""));
		// The profile answer starts with "PE=" and the name, followed by empty fields.
		assertEquals("PE=Ana Prueba||", call("/profile?cuenta=ana@calremex.test&sats=" + prefs.getString("sats", "")));

		// The fields still hold the same data, so a second submit hits the server's duplicate
		// check.
		assertEquals(intro.getString(R.string.already_exists_email), submit(R.id.page_four_confirm_register, R.id.error_message_reg));
	}

	@Test
	public void anEmailWithAPlusSignIsRegisteredAsTyped() throws Exception {
		intro.findViewById(R.id.button_registrar).performClick();
		fillRegister("Ana Prueba", "ana+1@calremex.test", "ana+1@calremex.test", "secreto1");
		intro.findViewById(R.id.page_four_confirm_register).performClick();
		nextActivity(intro);
		// enc encodes the address so a '+' in the query is not read as a space; the profile only
		// matches if the account was stored exactly as typed.
		assertEquals("PE=Ana Prueba||", call("/profile?cuenta=" + enc("ana+1@calremex.test") + "&sats=" + connectionPrefs().getString("sats", "")));
	}

	@Test
	public void eachWrongRegisterFieldShowsItsMessage() {
		intro.findViewById(R.id.button_registrar).performClick();
		// Each row is name, email, confirmation, password and the resource name of the expected
		// message, and breaks one rule: empty field, two-letter name, incomplete email, mismatched
		// confirmation, short password, password with a space.
		String[][] cases = {
				{ "Ana", "", "ana@calremex.test", "secreto1", "error_fields" },
				{ "An", "ana@calremex.test", "ana@calremex.test", "secreto1", "min_name_size" },
				{ "Ana", "ana@", "ana@", "secreto1", "error_email" },
				{ "Ana", "ana@calremex.test", "ana2@calremex.test", "secreto1", "error_different_emails" },
				{ "Ana", "ana@calremex.test", "ana@calremex.test", "abcd", "min_pass_size" },
				{ "Ana", "ana@calremex.test", "ana@calremex.test", "sec reto", "no_space_allowed" } };
		for (String[] c : cases) {
			fillRegister(c[0], c[1], c[2], c[3]);
			// The resource name is the assertion message, so a failing row is identified.
			assertEquals(c[4], string(c[4]), submit(R.id.page_four_confirm_register, R.id.error_message_reg));
		}
		// A null active network makes the device look offline while the fields are valid, so only
		// connectivity can fail.
		shadowOf((ConnectivityManager) intro.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // offline
		fillRegister("Ana", "ana@calremex.test", "ana@calremex.test", "secreto1");
		assertEquals(string("nointernet_send_error"), submit(R.id.page_four_confirm_register, R.id.error_message_reg));
	}

	@Test
	public void loggingInWithRememberOpensTheMainScreenAndTheNextLaunchSkipsTheIntro() throws Exception {
		register("luis@calremex.test", "Luis");
		// logIn registers the login through the form and returns the next intent; a regular
		// account goes to the main screen.
		assertEquals(MainScreenActivity.class.getName(), logIn("luis@calremex.test", PASSWORD).getComponent().getClassName());
		SharedPreferences prefs = connectionPrefs();
		assertEquals("luis@calremex.test", prefs.getString("cuenta", ""));
		assertTrue(call("/profile?cuenta=luis@calremex.test&sats=" + prefs.getString("sats", "")).startsWith("PE=Luis|"));
		// A remembered session makes the next launch skip the intro.
		assertEquals(MainScreenActivity.class.getName(), screenAfterLaunch());
	}

	@Test
	public void anAssistedAccountOpensAssistedModeAlsoOnTheNextLaunch() {
		assertEquals(HandicappedActivity.class.getName(), logIn("asistido@calremex.test", "asistido1").getComponent().getClassName());
		assertEquals(HandicappedActivity.class.getName(), screenAfterLaunch());
	}

	@Test
	public void loginErrorsShowTheirMessages() throws Exception {
		register("luis@calremex.test", "Luis");
		intro.findViewById(R.id.button_entrar).performClick();
		// Rows are email, password and the expected message name: empty email, email without '@',
		// an unknown account, and a wrong password.
		String[][] cases = {
				{ "", PASSWORD, "error_fields" },
				{ "luis.calremex.test", PASSWORD, "error_email" },
				{ "nadie@calremex.test", PASSWORD, "session_error_message" },
				{ "luis@calremex.test", "otra", "nopwd" } };
		for (String[] c : cases) {
			fillLogin(c[0], c[1]);
			assertEquals(c[2], string(c[2]), submit(R.id.page_four_confirm_login, R.id.error_message));
		}
		// With the server stopped, a valid login gets the same no-internet message as being
		// offline.
		server.stop();
		fillLogin("luis@calremex.test", PASSWORD);
		assertEquals(string("nointernet_send_error"), submit(R.id.page_four_confirm_login, R.id.error_message));
	}

	@Test
	public void welcomeShowsTheNameAndEmailAndGoesOnToTheMainScreen() {
		Intent intent = new Intent(intro, WelcomeActivity.class).putExtra("name", "Ana Prueba").putExtra("email", "ana@calremex.test");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		// The welcome screen prefixes the name and the email with its own labels.
		assertEquals("Nombre: Ana Prueba", ((TextView) welcome.findViewById(R.id.welcome_name)).getText().toString());
		assertEquals("Correo: ana@calremex.test", ((TextView) welcome.findViewById(R.id.welcome_email)).getText().toString());
		welcome.findViewById(R.id.welcome_confirm_register).performClick();
		assertEquals(MainScreenActivity.class.getName(), nextActivity(welcome).getComponent().getClassName());
	}

	private void fillRegister(String name, String email, String confirmation, String password) {
		((EditText) intro.findViewById(R.id.page_four_name)).setText(name);
		((EditText) intro.findViewById(R.id.page_four_email_dir)).setText(email);
		((EditText) intro.findViewById(R.id.page_four_email_conf)).setText(confirmation);
		((EditText) intro.findViewById(R.id.page_four_pass_reg)).setText(password);
	}

	private void fillLogin(String email, String password) {
		((EditText) intro.findViewById(R.id.page_four_email)).setText(email);
		((EditText) intro.findViewById(R.id.page_four_password)).setText(password);
	}

	/** Taps the button and gives the message that shows in the error text. */
	private String submit(int button, int errorText) {
		// The error view is looked up before the click, and waitFor polls because the answer may
		// come from background work.
		TextView error = intro.findViewById(errorText);
		intro.findViewById(button).performClick();
		waitFor(() -> error.getText().length() > 0);
		return error.getText().toString();
	}

	private String string(String name) {
		// getIdentifier returns 0 for an unknown name, and getString then throws, so a mistyped
		// case fails loudly.
		return intro.getString(intro.getResources().getIdentifier(name, "string", intro.getPackageName()));
	}

	/** A finger dragged across the pager, from and to a fraction of its width. */
	private void swipe(float from, float to) {
		// Every event shares down time t; ten moves follow at 20 ms steps, then the up at t + 220
		// ms.
		long t = SystemClock.uptimeMillis();
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, y, 0));
		for (int i = 1; i <= 10; i++) {
			// x is interpolated linearly: for a drag from 0.9 to 0.1, step 5 lands at 0.9 + (-0.8)
			// * 5 / 10 = 0.5 of the width.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, (from + (to - from) * i / 10) * w, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to * w, y, 0));
	}
}
