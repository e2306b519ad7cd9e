/*
 * Shows the user's profile. The avatar is drawn at once from a stored file path or a bundled
 * default image, and GetProfileTask then reports the name, the details and avatar changes to
 * MainHandler as message codes. The email always comes from PARAM_CUENTA in the "connectionPrefs"
 * preferences.
 */
package com.CalreMex.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.CalreMex.R;
import com.CalreMex.task.GetProfileTask;
import com.CalreMex.utils.ConnectionUtil;
import com.CalreMex.utils.ServerRequestConstant;

import java.lang.ref.WeakReference;

public class ProfileActivity extends Activity implements ServerRequestConstant {

	private MainHandler mHandler = new MainHandler(this);

	private SharedPreferences connectionPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded before refreshAvatar runs, since that method and setName read from these
		// preferences.
		connectionPrefs = getSharedPreferences("connectionPrefs", MODE_PRIVATE);
		// Must come before setContentView for the custom title bar to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.chat_title_bar);
		((TextView) findViewById(R.id.chatTitleBarText)).setText(getResources().getString(R.string.profile));
		refreshAvatar();
		new GetProfileTask(this, mHandler).execute();
	}
		
	private void refreshAvatar() {
		String pathToAvatar = connectionPrefs.getString(PARAM_PATH_TO_MY_AVATAR, "");
		Bitmap bitmap;
		// An empty stored path falls back to the bundled default avatar; otherwise the file at
		// that path is decoded.
		if ("".equalsIgnoreCase(pathToAvatar)) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
		} else {
			bitmap = BitmapFactory.decodeFile(pathToAvatar);
		}
		ImageView profileImage = (ImageView) findViewById(R.id.profileAvatar);
		profileImage.setImageBitmap(bitmap);
	}
	
	/**
	 * Along with the name, the email is refreshed from PARAM_CUENTA, with an empty default.
	 */
	private void setName(String name) {
		TextView profileName = (TextView) findViewById(R.id.profileName);
		profileName.setText(name);
		TextView profileEmail = (TextView) findViewById(R.id.profileEmail);
		profileEmail.setText(connectionPrefs.getString(PARAM_CUENTA, ""));
	}
	
	private void setDetails(String details) {
		TextView profileDetails = (TextView) findViewById(R.id.profileDetails);
		profileDetails.setText(details);
	}
	
	@Override
	protected void onResume() {
		ConnectionUtil.synchronizeDataWithServer(this);
		super.onResume();
	}
	
	/**
	 * UI Handler
	 */
	static class MainHandler extends Handler {
		/**
		 * A weak reference keeps the task's handler from holding on to a closed activity; messages
		 * that arrive after that are ignored.
		 */
		private final WeakReference<ProfileActivity> mActivity;
		
		public MainHandler(ProfileActivity activity){
			mActivity = new WeakReference<ProfileActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ProfileActivity activity = mActivity.get();
			if (activity != null) {
				// Code 100 expects a String name in msg.obj and 200 a String with details, 300
				// rereads the avatar from the stored path, and 400 shows a no-internet toast.
				switch (msg.what){
					case 400:
						Toast.makeText(activity, 
									   activity.getResources().getString(R.string.nointernet_send_error), 
									   Toast.LENGTH_SHORT).show();
						break;
					case 100:
						activity.setName((String) msg.obj);
						break;
					case 200:
						activity.setDetails((String) msg.obj);
						break;
					case 300:
						activity.refreshAvatar();
						break;
				}
			}
		}
	}
}
