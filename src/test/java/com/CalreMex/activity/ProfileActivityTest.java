package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.ServerTestBase;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings row 2 of the main screen, for the stub's account with details and an avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ServerTestBase {
	private static final String EMAIL = "perfil@calremex.test";
	private Intent profile;

	@Before
	public void tapProfileInSettings() {
		mountExternalStorage();
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, logIn(EMAIL, "perfil1")).setup().get();
		MainScreenSettingsTest.tapSetting(main, 2);
		profile = nextActivity(main);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
	}

	@Test
	public void showsTheDefaultAvatarAtOnceThenTheServersProfileAndDownloadedAvatar() {
		ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, profile).create();
		ProfileActivity screen = controller.get();
		assertEquals(48, avatar(screen).getWidth()); // default_avatar.png

		controller.start().postCreate(null).resume().visible();
		waitFor(() -> avatar(screen).getWidth() == 40); // the stub's img/avatar.png
		assertEquals("Pilar Perfil", text(screen, R.id.profileName));
		assertEquals(EMAIL, text(screen, R.id.profileEmail));
		assertEquals("Vecina del barrio Centro", text(screen, R.id.profileDetails));
		String path = connectionPrefs().getString("path_to_my_avatar", "");
		assertTrue(new File(path).isFile());

		// Opened again, the stored avatar shows at once.
		ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, profile).create().get();
		assertEquals(40, avatar(again).getWidth());
	}

	@Test
	public void withTheServerDownItSaysThereIsNoConnection() {
		server.stop();
		ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.nointernet_send_error), ShadowToast.getTextOfLatestToast());
		assertEquals(48, avatar(screen).getWidth());
		assertEquals("", text(screen, R.id.profileName));
	}

	private static Bitmap avatar(ProfileActivity screen) {
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.profileAvatar)).getDrawable()).getBitmap();
	}

	private static String text(ProfileActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
