/*
 * Robolectric tests of the main screen's settings list, run against the stub server. Each test
 * registers an account, logs in through the intro form and builds the main screen from the intent
 * the intro starts. The tests then tap the settings rows by position: 0 help, 1 about, 3 control
 * panel, 4 log out. Each started intent is built into its activity, as the OS would do, so that
 * its title, its WebView address or the intents it sends can be checked. The log-out tests answer
 * the dialog and then inspect the stored session.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Help, control panel, about and log out from the settings list of the main screen (the profile: ProfileActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSettingsTest extends ServerTestBase {
	/**
	 * The account registered before each test with the base's PASSWORD; openMainScreen logs into
	 * it.
	 */
	private static final String EMAIL = "eva@calremex.test";

	@Before
	public void register() throws Exception {
		register(EMAIL, "Eva");
	}

	@Test
	public void helpOpensTheInfoPageAndTheControlPanelCarriesSessionAndPosition() {
		grantPermissions();
		// A fixed device id lets the control panel address be asserted exactly through its udid
		// parameter.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		setLocationProvidersEnabled(true);
		MainScreenActivity main = openMainScreen();
		// The fix goes to the application context's LocationManager after the main screen opens;
		// its coordinates are the lat and long expected in the panel address.
		deliverFix(app(), 19.4326, -99.1332);

		OpenUrlActivity help = open(main, 0, OpenUrlActivity.class);
		assertEquals(main.getString(R.string.help), title(help));
		assertEquals(main.getString(R.string.info_url), shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

		OpenUrlActivity panel = open(main, 3, OpenUrlActivity.class);
		assertEquals(main.getString(R.string.control_panel), title(panel));
		// The session token is read back from connectionPrefs, where the login stored it because
		// "remember" was ticked.
		String sats = connectionPrefs().getString("sats", "");
		// Expected order: the panel base, then the account URL-encoded, the token, language es,
		// platform android, the device id and the delivered coordinates.
		assertEquals(main.getString(R.string.control_panel_url) + "cuenta=" + enc(EMAIL) + "&sats=" + sats
				+ "&lg=es&tipo=android&udid=356938035643809&lat=19.4326&long=-99.1332",
				shadowOf((WebView) panel.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void aboutShowsItsTitleAndItsLinksOpenThePages() throws Exception {
		AboutActivity about = open(openMainScreen(), 1, AboutActivity.class);
		// With a twitter-scheme viewer installed, the twitter buttons are expected to send the app
		// address rather than the web one.
		deviceHasAnAppFor("twitter");
		assertEquals(about.getString(R.string.about), title(about));
		int[][] links = { { R.id.nordobaLink, R.string.nordoba_link }, { R.id.nordobaLogo, R.string.nordoba_link },
				{ R.id.safetyLink, R.string.app_name }, { R.id.safetyIcon, R.string.app_name } };
		for (int[] link : links) {
			about.findViewById(link[0]).performClick();
			Intent page = nextActivity(about);
			assertEquals(OpenUrlActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(about.getString(link[1]), page.getStringExtra("title"));
			// Text and logo share one link each: the app_name rows expect the product address, the
			// vendor rows the vendor address.
			assertEquals(link[1] == R.string.app_name ? "http://www.product.example" : "http://www.vendor.example", page.getStringExtra("url"));
		}
		assertEquals("twitter://user?screen_name=sampledev", twitter(about, R.id.twitterEugenio, "@sampledev"));
		assertEquals("twitter://user?screen_name=sampleapp", twitter(about, R.id.twitterSafety, "@sampleapp"));
	}

	@Test
	public void withoutATwitterAppTheTwitterButtonsOpenTheWebAddress() throws Exception {
		AboutActivity about = open(openMainScreen(), 1, AboutActivity.class);
		// Only an https viewer is installed, so the expected addresses are the web ones.
		deviceHasAnAppFor("https");

		assertEquals("https://twitter.com/#!/sampledev", twitter(about, R.id.twitterEugenio, "@sampledev"));
		assertEquals("https://twitter.com/#!/sampleapp", twitter(about, R.id.twitterSafety, "@sampleapp"));
	}

	@Test
	public void loggingOutAfterYesShowsTheFormPageWithTheSessionClearedAndTheNextLaunchTheIntro() {
		MainScreenActivity main = openMainScreen();
		AlertDialog dialog = logOutDialog(main);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent next = nextActivity(main);
		assertTrue(main.isFinishing());
		// The intro is built from the intent the main screen started; screen 3 and radio_btn_3
		// show that it opened on the form page.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
		assertEquals(3, ((HorizontalPager) intro.findViewById(R.id.horizontal_pager)).getCurrentScreen());
		assertEquals(R.id.radio_btn_3, ((RadioGroup) intro.findViewById(R.id.tabs)).getCheckedRadioButtonId());
		SharedPreferences prefs = connectionPrefs();
		// The defaults are true, so a key that was removed rather than set to false would fail
		// here.
		assertFalse(prefs.getBoolean("DISC", true));
		assertFalse(prefs.getBoolean("rememberPassword", true));
		assertEquals("", prefs.getString("sats", null));
		// A fresh launch after log-out goes to the intro, because no remembered session is left.
		assertEquals(IntroActivity.class.getName(), screenAfterLaunch());
	}

	@Test
	public void noKeepsTheMainScreen() {
		MainScreenActivity main = openMainScreen();
		AlertDialog dialog = logOutDialog(main);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The looper must run before the dialog reports itself closed; after that, no screen has
		// started and the token is still stored.
		waitFor(() -> !dialog.isShowing());
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(connectionPrefs().getString("sats", "").length() > 0);
	}

	private MainScreenActivity openMainScreen() {
		// logIn returns the intent the intro starts, and that intent builds the main screen.
		return Robolectric.buildActivity(MainScreenActivity.class, logIn(EMAIL, PASSWORD)).setup().get();
	}

	/** Opens the settings panel and taps the row. */
	static void tapSetting(MainScreenActivity main, int row) {
		main.findViewById(R.id.menu_top_icon_settings).performClick();
		ListView list = main.findViewById(R.id.ajustesListView);
		// The list may fill only after the looper runs, and getChildAt(row) is null until it does.
		waitFor(() -> list.getChildCount() > row);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
	}

	/** Taps the settings row and opens the screen it starts, as the OS does. */
	private static <T extends Activity> T open(MainScreenActivity main, int row, Class<T> screen) {
		tapSetting(main, row);
		Intent next = nextActivity(main);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static AlertDialog logOutDialog(MainScreenActivity main) {
		tapSetting(main, 4);
		AlertDialog[] dialog = new AlertDialog[1];
		// The latest dialog could be another one, so the wait also requires the log_out title.
		waitFor(() -> (dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()
				&& shadowOf(dialog[0]).getTitle().toString().equals(main.getString(R.string.log_out)));
		assertEquals(main.getString(R.string.want_to_exit), shadowOf(dialog[0]).getMessage().toString());
		return dialog[0];
	}

	/** The device's installed apps: one that views addresses of the scheme, and no other outside the app. */
	private static void deviceHasAnAppFor(String scheme) throws Exception {
		// With checkActivities on, an intent can only be started when an installed activity
		// resolves it. This makes the about screen's choice depend on which viewer exists.
		shadowOf(app()).checkActivities(true);
		// A made-up viewer named after the scheme, for example com.example.https.Viewer for
		// "https".
		ComponentName viewer = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Viewer");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** Checks the twitter button's label, taps it and gives the address of the ACTION_VIEW it sends. */
	private static String twitter(AboutActivity about, int button, String handle) {
		TextView view = about.findViewById(button);
		assertEquals(handle, view.getText().toString());
		view.performClick();
		Intent sent = nextActivity(about);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		// The button is expected to send ACTION_VIEW with the address as its data.
		return sent.getData().toString();
	}

	private static String title(Activity screen) {
		// Each checked screen shows its title in chatTitleBarText.
		return ((TextView) screen.findViewById(R.id.chatTitleBarText)).getText().toString();
	}
}
