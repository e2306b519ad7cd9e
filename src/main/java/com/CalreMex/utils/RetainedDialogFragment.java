package com.CalreMex.utils;

import android.support.v4.app.DialogFragment;

/**
 * The dialogs whose constructors call setRetainInstance(true), so that they keep what they were
 * given across a configuration change. This keeps such a dialog on the new screen.
 */
public class RetainedDialogFragment extends DialogFragment {

	@Override
	public void onDestroyView() {
		// The kept dialog goes with the old screen without its dismiss message, which would
		// otherwise remove this fragment from the new screen.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

}
