package com.CalreMex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.CalreMex.R;
import com.CalreMex.activity.OpenUrlActivity;

/**
 * Dialog offering to open the link from a V alert in OpenUrlActivity, passing the link and title
 * as extras.
 */
public class DialogFragmentOpenLinkYesNo extends RetainedDialogFragment {
	
	/**
	 * The Activity from where it was called
	 */
	private Activity activity; 
	/**
	 * The text of the Alert
	 */
	private String text;
	/**
	 * The title of the Alert
	 */
	private String title;
	/**
	 * The link 
	 */
	private String link;
	
	
	/**
     * Constructor DialogFragment with text.
     * @param my_activity the activity from where it is called
     * @param linkValues the push of the Alert
     */
	public DialogFragmentOpenLinkYesNo(Activity my_activity, String linkValues) {
        // Kept across a configuration change, so the dialog keeps what it was given.
        setRetainInstance(true);
        this.activity=my_activity;
        // A limit of -1 keeps trailing empty fields, so "url|text|" gives three parts with an
        // empty title; with fewer than two separators, reading index 1 or 2 throws.
        String[] link_place=linkValues.split("\\|", -1);
        // link|message|title
        link=link_place[0];
        text=link_place[1];
        title=link_place[2];
    }

	/**
	 * The framework restores the fragment through this one; a configuration change keeps the instance.
	 */
	public DialogFragmentOpenLinkYesNo() {
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		
		
		// The dialog is built on the fragment's own host, the new one after a configuration change.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity); 
	
		// sets title
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.open) + title);
	
		// sets message
		alertDialogBuilder.setMessage(text);
			
		// On open link click
		alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.open),new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,int which) {
		    		
		    		
		    	
		    	Intent launchNewIntent = new Intent(activity,OpenUrlActivity.class);
		    	launchNewIntent.putExtra("url", link);
		        launchNewIntent.putExtra("title", title);
		    	startActivity(launchNewIntent);
		    	// The transition is applied after startActivity, so it affects the launch of
		    	// OpenUrlActivity.
		    	activity.overridePendingTransition(R.anim.push_up_in, R.anim.hold);
		    
		    }
		  });
		
		
		alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.close),null);
		// create alert dialog
		return alertDialogBuilder.create();
	}

}
