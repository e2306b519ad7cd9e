package com.CalreMex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.CalreMex.R;

/**
 * Tag dialog with free text. From the camera it hands the text back through the handler and
 * finishes the activity; otherwise it sends the text together with the location.
 */
public class DialogFragmentWithText extends RetainedDialogFragment {
	
	/**
	 * The name of the tag
	 */
	private String name;
	/**
	 * The Activity from where it was called
	 */
	private FragmentActivity activity; 
	/**
	 * IS the Activity Camera
	 */
	private boolean activityIsCamera; //If it is camera
	/**
	 * The angle of the tag
	 */
	private float  heading;
	/**
	 * The handler set in the Main
	 */
	private Handler handler; 
	/**
	 * The email from whom we want to send the T tag (if we want to send it).
	 */
	private String email; 
	
	/**
     * Constructor DialogFragment with text.
     * @param my_activity the activity from where it is called
     * @param my_handler the handler of the Main (only if it is called from the Camera)
     * @param my_name the name of the tag
     * @param my_email the email of the receiver
     * @param my_activityIsCamera if it was called from the camera it is true
     * @param my_heading the angle of the tag (if we are on the camera)
     */
	public DialogFragmentWithText(FragmentActivity my_activity,Handler my_handler, String my_name, String my_email, boolean my_activityIsCamera, float my_heading) {
        // Kept across a configuration change, so the dialog keeps what it was given.
        setRetainInstance(true);
        this.activity=my_activity; 
        this.handler=my_handler; 
        this.name=my_name; 
        this.email=my_email; 
        this.activityIsCamera=my_activityIsCamera; 
        this.heading=my_heading;
    }

	/**
	 * The framework restores the fragment through this one; a configuration change keeps the instance.
	 */
	public DialogFragmentWithText() {
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host of this fragment, the new one after a configuration change.
		activity = getActivity();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity); 
	
		// sets title
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.send_tag_title));
	
		// sets message
		alertDialogBuilder.setMessage(activity.getResources().getString(R.string.sent_tag_with_text));
		final EditText input = new EditText(activity);
		alertDialogBuilder.setView(input);
	
		// sets positive button	        
		alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.SEND),new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,int whichButton) {
		      
		    	// The camera branch never starts location updates; heading is used only in the
		    	// other branch.
		    	if(activityIsCamera){
		    		if(handler!=null){
				    	Message message=Message.obtain();
				    	message.what=300;
				    	// The body is the bracketed name followed by the typed text; for example,
				    	// name "Help" and text "hi" give "[Help]hi". The code 300 is the same one
				    	// DialogFragmentYesNo sends.
				    	message.obj="["+name+"]"+input.getText().toString();
				    	handler.sendMessage(message);
				    }
		    		// The activity finishes even when no handler was given.
		    		activity.finish();
		    	}else{
					// Send location, searching for up to one minute
		        	MyLocation locationClass =  MyLocation.getInstance(activity);
		        	// The handler, possibly null, is passed on to SendMessageLocationResult
		        	// together with the heading.
		        	locationClass.startUpdates(new SendMessageLocationResult(activity, "["+name+"]"+input.getText().toString(),email, handler, heading), 60000L);
		    	}
		    }
		  });
		
		alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,int whichButton) {
		      // Cancel also closes the camera activity; from any other caller it only dismisses
		      // the dialog.
		      if(activityIsCamera) {
		    	  activity.finish();
		      }
		    }
		  });
		// create alert dialog
		return alertDialogBuilder.create();
	}

}
