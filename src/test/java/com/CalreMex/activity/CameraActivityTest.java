/*
 * Drives the path from a followed entity's tag button through CameraActivity to the test server,
 * under Robolectric, with a shadow camera that fires the shutter and then hands over fixed JPEG
 * bytes. Before each test the sensor manager gets an accelerometer and a magnetic sensor.
 * openCamera sets up the account and session, waits for the entity's four tags and clicks the
 * chosen one. It then checks the started intent's extras, builds the activity and plays the
 * surface callbacks for the preview. sensors() feeds readings so a heading shows and the shutter
 * appears. The tests cover a sent photo, a heading near south and a cancelled dialog.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;


import com.CalreMex.R;
import com.CalreMex.provider.SafetyContract;
import com.devsmart.android.ui.HorizontalListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** A tag that needs a photo, from the entity's tag view through CameraActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest extends PhoneWithAccountBase {
	/**
	 * Fixed bytes that the shadow camera returns; the first test compares the uploaded image with
	 * them byte for byte.
	 */
	static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9 };

	/** The device's camera: the shutter, then the JPEG bytes (Robolectric's own camera gives none). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			shutter.onShutter();
			// The raw callback is never called. A clone goes to the jpeg callback, so nothing the
			// activity does to its array can change the array the test compares against.
			jpeg.onPictureTaken(JPEG.clone(), null);
		}
	}

	/**
	 * Set afresh before each test and shared by the setup and the sensor feeders.
	 */
	private SensorManager sm;
	private Sensor accel, magnet;

	@Before
	public void compassSensors() {
		// Providers are on before any activity starts, since the tests later deliver a fix that
		// ends up in the sent message.
		setLocationProvidersEnabled(true);
		sm = app().getSystemService(SensorManager.class);
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors are added before any activity is built, so they exist whenever the activity
		// asks the manager for them.
		shadowOf(sm).addSensor(accel);
		shadowOf(sm).addSensor(magnet);
	}

	/** Logs in (an account registered on the server) following the entity, and opens the camera from its tag. */
	private CameraActivity openCamera(String entity, String tag) throws Exception {
		// The account follows the entity by sending SUPPORT a message made of [W] and the entity's
		// address; the value register returned is reused for the session.
		String sats = register("ana@calremex.test", "Ana");
		sendMessage("ana@calremex.test", sats, SUPPORT, "[W]" + entity);
		storeSession("ana@calremex.test", sats);
		MainScreenActivity main = startMain();
		HorizontalListView bar = main.findViewById(R.id.bottomMenuListView);
		// Waits until the bottom bar holds the one followed entity and its four tags are stored
		// locally, so the tag grid is complete once the bar item is clicked.
		waitFor(() -> bar.getChildCount() == 1 && countRows(SafetyContract.Tags.CONTENT_URI, "tag_contact_email = ?", entity) == 4);
		bar.getChildAt(0).performClick();
		GridView grid = main.findViewById(R.id.entities_tags_buttons);
		// Searches the adapter by label; the loop has no bound of its own, so the tag must be
		// among the grid's items.
		int i = 0;
		while (!tag.equals(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString()))
			i++;
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		// Under Robolectric the click only records the intent; the test checks its extras and then
		// builds CameraActivity from it itself.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(tag, started.getStringExtra("tag-name"));
		assertEquals(entity, started.getStringExtra("tag-email"));
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
		// the OS creates the preview surface
		SurfaceView surface = camera.findViewById(R.id.camaraSurface);
		// Each registered callback is told the surface was created and then changed to 480x640, in
		// that order, as the system would report it.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
			cb.surfaceChanged(surface.getHolder(), 0, 480, 640);
		}
		return camera;
	}

	/** The phone lying flat, its top pointing at the given magnetic field direction, for one averaging window. */
	private void sensors(float mx, float my) {
		// Each of the 102 rounds sends one accelerometer reading with gravity along z and one
		// magnetic reading, both stamped with the round number.
		for (int i = 0; i < 102; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { 0, 0, 9.81f })
					.setTimestamp(i).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[] { mx, my, -40 })
					.setTimestamp(i).build());
		}
	}

	@Test
	public void photoWithTextIsSentWithFixAndFrozenHeadingAndTheJpegUploadedUnderTheSameId() throws Exception {
		CameraActivity camera = openCamera("cruzroja@calremex.test", "Accidente");
		View button = camera.findViewById(R.id.takepicture);
		// Before any sensor reading the shutter button is hidden, so no photo can be taken without
		// a heading.
		assertEquals(View.INVISIBLE, button.getVisibility());
		sensors(30, 0);
		TextView heading = camera.findViewById(R.id.heading);
		// With the field along the phone's x axis and gravity along z, the top points west; the
		// shown value is 270.0 rather than -90.
		assertEquals("270.0", heading.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		deliverFix(app(), 19.4361, -99.1401);
		// These readings alone would give a heading of 0.0. Since m[9] below still holds 270.0,
		// the heading sent is the one taken when the button was pressed.
		sensors(0, 30); // the phone turns while the dialog is open
		// Runs the posted work so that the text dialog exists before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = (EditText) shadowOf(dialog).getView();
		text.setText("Choque en la esquina");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !server.entityMessages("cruzroja@calremex.test").isEmpty());
		List<String> kept = server.entityMessages("cruzroja@calremex.test");
		// Splitting with limit -1 keeps trailing empty fields, so the indexes stay fixed. m[1] is
		// the sender, m[2] the tag, m[3] the typed text, and m[4] and m[5] the fix.
		String[] m = kept.get(0).split("\\|", -1);
		assertEquals("ana@calremex.test", m[1]);
		assertEquals("Accidente", m[2]);
		assertEquals("Choque en la esquina", m[3]);
		assertEquals("19.4361", m[4]);
		assertEquals("-99.1401", m[5]);
		assertEquals("S", m[6]);
		// A 32-character id that also names the uploaded image on the server.
		assertEquals(32, m[8].length());
		assertEquals("270.0", m[9]); // the heading at the shutter
		waitFor(() -> server.image(m[8]) != null);
		assertArrayEquals(JPEG, server.image(m[8]));
		// A completed send finishes the activity.
		assertTrue(camera.isFinishing());
	}

	/** Pointing south, the compass readings flip between about π and -π: the heading shows south. */
	@Test
	public void aPhonePointingSouthShowsSouth() throws Exception {
		CameraActivity camera = openCamera("cruzroja@calremex.test", "Accidente");
		// Magnetic x alternates between 0.2 and -0.2 with y at -30, which puts the raw angle just
		// either side of ±180 degrees. A plain average of those angles would land near 0, so the
		// expected 180.0 shows the readings are combined across the wrap.
		for (int i = 0; i < 102; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { 0, 0, 9.81f })
					.setTimestamp(i).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet)
					.setValues(new float[] { i % 2 == 0 ? 0.2f : -0.2f, -30, -40 }).setTimestamp(i).build());
		}
		assertEquals("180.0", ((TextView) camera.findViewById(R.id.heading)).getText().toString());
	}

	@Test
	public void cancelClosesTheCameraWithoutSending() throws Exception {
		CameraActivity camera = openCamera("policia@calremex.test", "Evidencia");
		// Pointing the top north gives a heading, which makes the shutter button usable.
		sensors(0, 30);
		camera.findViewById(R.id.takepicture).performClick();
		deliverFix(app(), 19.4361, -99.1401);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The question in the dialog ends with the tag's name.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Evidencia?"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(camera.isFinishing());
		// The pause and the second idle give any background send time to reach the server, so a
		// late upload would still show up in the empty check.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(server.entityMessages("policia@calremex.test").isEmpty());
	}
}
