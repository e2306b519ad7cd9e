package com.CalreMex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.CalreMex.R;

/**
 * Asks whether to log out. YES sends 140 to the handler, which opens IntroActivity with LOGOUT;
 * NO only closes the dialog.
 */
public class DialogFragmentLogoutYesNo extends RetainedDialogFragment {

	/**
	 * The Activity from where it was called
	 */
	private FragmentActivity activity;
	/**
	 * The handler set in the Main
	 */
	private Handler handler;

	/**
	 * Constructor DialogFragment with Yes/No.
	 * @param my_activity the activity from where it is called
	 * @param my_handler the handler of the Main
	 */
	public DialogFragmentLogoutYesNo(FragmentActivity my_activity, Handler my_handler) {
		// Kept across a configuration change, so the dialog keeps what it was given.
		setRetainInstance(true);
		this.activity = my_activity;
		this.handler = my_handler;
	}

	/**
	 * The framework restores the fragment through this one; a configuration change keeps the instance.
	 */
	public DialogFragmentLogoutYesNo() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host of this fragment, the new one after a configuration change.
		activity = getActivity();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// sets title
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.log_out));

		// sets message
		alertDialogBuilder.setMessage(activity.getResources().getString(R.string.want_to_exit));

		alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (handler != null) {
					Message message = Message.obtain();
					message.what = 140;
					handler.sendMessage(message);
				}
			}
		});

		alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.NO), null);
		// create alert dialog
		return alertDialogBuilder.create();
	}

}
