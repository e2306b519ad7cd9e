package com.CalreMex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.CalreMex.R;

/**
 * View helpers: dialogs, keyboard and compass orientation.
 */
public final class ViewUtils {

	/**
	 * An indeterminate, not cancelable progress dialog with the message. The caller shows it.
	 */
	public static ProgressDialog getProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	/**
	 * Shows an error dialog with the message and a close button.
	 */
	public static void errorDialog(Activity activity, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.title_error_dialog));
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.close), null);
		alertDialogBuilder.show();
	}

	/**
	 * Hides the soft keyboard shown for the window of view.
	 */
	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Corrects a compass heading for the display's rotation (ROTATION_90 adds 90 and so on).
	 * @return the heading in [0, 360)
	 */
	public static double updateOrientation(Activity activity, double heading) {
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		return ((heading + rotation * 90) % 360 + 360) % 360;
	}
}
