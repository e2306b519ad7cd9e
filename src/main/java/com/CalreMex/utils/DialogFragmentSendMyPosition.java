package com.CalreMex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.CalreMex.R;

/**
 * Dialog that asks for a place name and then sends the current position to friend_email.
 */
public class DialogFragmentSendMyPosition extends RetainedDialogFragment {

	private Context context; 
	private String friend_email;
	private Handler handler;
	
	public DialogFragmentSendMyPosition(Context context, String friend_email, Handler handler) {
        // Kept across a configuration change, so the dialog keeps what it was given.
        setRetainInstance(true);
        this.context=context; 
        this.friend_email=friend_email;
        this.handler=handler;
    }

	/**
	 * The framework restores the fragment through this one; a configuration change keeps the instance.
	 */
	public DialogFragmentSendMyPosition() {
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host of this fragment, the new one after a configuration change.
		context = getActivity();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context); 
	
		// sets title
		alertDialogBuilder.setTitle(context.getResources().getString(R.string.send_position));
	
		// sets message
		alertDialogBuilder.setMessage(context.getResources().getString(R.string.place_name));
		final EditText input = new EditText(context);
		alertDialogBuilder.setView(input);
	
		// sets positive button	        
		alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.SEND),new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,int whichButton) {
		      
		    	// Send location, searching for up to one minute
		    	MyLocation locationClass =  MyLocation.getInstance(context);
		        // The text gets the prefix "[L]", and the heading is fixed at 0.0F; updates run
		        // for at most 60000 ms.
		        locationClass.startUpdates(new SendMessageLocationResult(context, "[L]"+input.getText().toString(),friend_email, handler, 0.0F), 60000L);

		    	// The handler is optional; message 800 carries the raw text without the prefix and
		    	// is sent right after updates start, before any location has been found.
		    	if(handler!=null){
		    		Message message=Message.obtain();
		    		message.what=800;
		    		message.obj=input.getText().toString();
		    		handler.sendMessage(message);
		    	}
		   
		    }
		  });
		
		alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.CANCEL),null);
		// create alert dialog
		return alertDialogBuilder.create();
	}

}
