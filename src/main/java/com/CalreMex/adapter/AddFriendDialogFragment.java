/*
 * Shows a confirmation dialog for one pending invitation and, on the positive button, sends a
 * message through SendMessageTask and removes the invitation from the list adapter. The creating
 * constructor fills the fields that onCreateDialog and its button listeners read later, and
 * setRetainInstance keeps those values when the activity is recreated. addContact selects both the
 * dialog text and the prefix put before the contact's email in the sent message.
 */
package com.CalreMex.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.CalreMex.R;
import com.CalreMex.helper.Entity;
import com.CalreMex.task.SendMessageTask;
import com.CalreMex.utils.MyLocation;
import com.CalreMex.utils.RetainedDialogFragment;

public class AddFriendDialogFragment extends RetainedDialogFragment {
	/**
	 * The invitation shown: its text goes into the dialog message and its email into the sent
	 * message.
	 */
	Entity contact;
	Activity context;
	/**
	 * A value of 1 picks the first message text and the "[W]" prefix; any other value picks the
	 * second text and "[WN]".
	 */
	int addContact;
	/**
	 * Index of the contact in adapter; the positive button removes whatever item sits at this
	 * index when it is pressed.
	 */
	int position;
	private Handler handler;
	private ArrayAdapter<Entity> adapter;
	
	public AddFriendDialogFragment(Activity context, ArrayAdapter<Entity> adapter, Entity contact, int addContact, int position, Handler handler) {
		// Kept across a configuration change, so the dialog keeps what it was given.
		setRetainInstance(true);
		this.context = context;
		this.contact = contact;
		this.addContact = addContact;
		this.position = position;
		this.handler = handler;
		this.adapter = adapter;
	}

	/**
	 * The framework restores the fragment through this one; a configuration change keeps the instance.
	 */
	public AddFriendDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host of this fragment, the new one after a configuration change.
		context = getActivity();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(context.getResources().getString(R.string.dialog_title_pending_invitation));
		if (addContact == 1) {
			alertDialogBuilder.setMessage(context.getResources().getString(R.string.dialog_text_accept_invitation1) + contact.getText() 
					+ context.getResources().getString(R.string.dialog_text_accept_invitation2));
		}
		else {
			alertDialogBuilder.setMessage(context.getResources().getString(R.string.dialog_text_reject_invitation) + contact.getText() + "?");
		}
		alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (addContact == 1) {
					// The task is started first, and the row is then removed at once without
					// waiting for the task's result.
					new SendMessageTask("[W]".concat(contact.getEmail()), context, handler, MyLocation.getInstance(context).getLastLocationCalculated(), getResources().getString(R.string.safety_email), 0f, "1").execute();
				}
				else {
					new SendMessageTask("[WN]".concat(contact.getEmail()), context, handler, MyLocation.getInstance(context).getLastLocationCalculated(), getResources().getString(R.string.safety_email), 0f, "1").execute();
				}
				adapter.remove(adapter.getItem(position));
			}
		});
		alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Nothing is sent and the list is left unchanged.
				dialog.dismiss();
			}
		});
		return alertDialogBuilder.create();
	}
	
}
