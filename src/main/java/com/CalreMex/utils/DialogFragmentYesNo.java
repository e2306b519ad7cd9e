package com.CalreMex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.CalreMex.R;

/**
 * Yes/no confirmation that sends a tag with no text; the flow matches DialogFragmentWithText,
 * camera branch included.
 */
public class DialogFragmentYesNo extends RetainedDialogFragment {
	
	/**
	 * The Activity from where it was called
	 */
	private Activity activity; 
	/**
	 * The name of the tag
	 */
	private String name;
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
     * Constructor DialogFragment with Yes/No.
     * @param my_activity the activity from where it is called
     * @param my_handler the handler of the Main (only if it is called from the Camera)
     * @param my_name the name of the tag
     * @param my_email the email of the receiver
     * @param my_activityIsCamera if it was called from the camera it is true
     * @param my_heading the angle of the tag (if we are on the camera)
     */
	public DialogFragmentYesNo(Activity my_activity,Handler my_handler, String my_name,String my_email, boolean my_activityIsCamera, float my_heading) {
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
	public DialogFragmentYesNo() {
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host of this fragment, the new one after a configuration change.
		activity = getActivity();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity); 
	
		// sets title
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.send_tag_title));
	
		// sets message
		alertDialogBuilder.setMessage(activity.getResources().getString(R.string.send_tag_text)+name+"?");
			
		// sets positive button	        
		alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.SEND),new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,int which) {
		      
		    	if(activityIsCamera){
		    		if(handler!=null){
				    	Message message=Message.obtain();
				    	message.what=300;
				    	// Only the bracketed name is sent, with the same code 300 as
				    	// DialogFragmentWithText, so the receiver gets both forms through one
				    	// case.
				    	message.obj="["+name+"]";
				    	handler.sendMessage(message);
				    }
		    		// The activity finishes whether or not a handler was given.
		    		activity.finish();
		    	}else{
		    		// Send location, searching for up to one minute
		        	MyLocation locationClass =  MyLocation.getInstance(activity);
		        	// The heading from the constructor is forwarded; location updates run for at
		        	// most 60000 ms.
		        	locationClass.startUpdates(new SendMessageLocationResult(activity, "["+name+"]",email, handler, heading), 60000L);
		    	}
		   
		    }
		  });
		
		
		alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.CANCEL),new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,int which) {
		      // Cancel closes the activity only when it is the camera.
		      if(activityIsCamera) {
		    	  activity.finish();
		      }
		    }
		  });
		// create alert dialog
		return alertDialogBuilder.create();
	}

}
