/*
 * Shows a camera preview with a live compass heading, then sends the photo with its heading and a
 * location fix to the server. Accelerometer and magnetic readings reach onSensorChanged, which
 * averages the azimuth over batches of events, shows the heading and reveals the shutter button.
 * The shutter callback freezes that heading and starts a six-second location search. The JPEG
 * callback keeps the image and opens a text or yes/no dialog, which is given mHandler. Sending
 * runs on message 300 only once both the message text and a location fix are present, so whichever
 * arrives last triggers it.
 */
package com.CalreMex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.CalreMex.R;
import com.CalreMex.task.SendImageTask;
import com.CalreMex.task.SendMessageTask;
import com.CalreMex.utils.ConnectionUtil;
import com.CalreMex.utils.DialogFragmentWithText;
import com.CalreMex.utils.DialogFragmentYesNo;
import com.CalreMex.utils.MyLocation;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.CalreMex.utils.StringUtils;
import com.CalreMex.utils.SurfaceHolderCallback;
import com.CalreMex.utils.TimeUtils;
import com.CalreMex.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

public class CameraActivity extends FragmentActivity implements SensorEventListener, ServerRequestConstant  {
	
	private static final String TAG = "CamaraActivity";
	
	private FragmentActivity activity;
	private SurfaceHolder surfaceHolder;
	private SensorManager mSensorManager;
	/**
	 * Latest accelerometer and magnetic vectors; every event needs both, since each rotation
	 * matrix is built from the pair.
	 */
	private float[] mGData = new float[3];
	private float[] mMData = new float[3];
	/**
	 * 4x4 rotation and inclination matrices (16 floats) filled by getRotationMatrix.
	 */
	private float[] mR = new float[16];
	private float[] mI = new float[16];
	private float[] mOrientation = new float[3];
	private TextView headingView;
	
	private final float rad2deg = (float)(180.0f/Math.PI);
	/**
	 * mCount counts events in the current averaging window; buffer and bufferCos hold the running
	 * sums of the azimuth's sine and cosine.
	 */
	private int mCount;
	private double buffer;
	private double bufferCos;
	private String name;
	private String email; 
	/**
	 * heading is the latest averaged value shown on screen; pictureHeading is the copy frozen at
	 * the shutter and sent with the photo.
	 */
	private double heading,pictureHeading;
	private DecimalFormat df;
	private ImageView cameraView;
	private byte[] imageToSend;
	private int needsText;
	private MyLocation.LocationResult locationResult;
	private Location locationToSend;
	/**
	 * gotLocation and msgToSend together decide when sendMessage may run.
	 */
	private boolean gotLocation=false;
	private String msgToSend=null;

	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The anonymous callbacks use this alias to reach the activity.
		activity=this;

		setContentView(R.layout.activity_camera);
		//grab the tags
		name=getIntent().getExtras().getString("tag-name");
		email=getIntent().getExtras().getString("tag-email");
		//1 for text, 0 for pic only
		needsText=getIntent().getExtras().getInt("tag-needsText");
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		SurfaceView surfaceView = (SurfaceView)findViewById(R.id.camaraSurface);
		headingView = (TextView) findViewById(R.id.heading);
		headingView.setVisibility(View.VISIBLE);
	    cameraView=(ImageView) findViewById(R.id.takepicture);
	    // The shutter button stays hidden until onSensorChanged finishes its first heading window.
	    cameraView.setVisibility(View.INVISIBLE);
		df = new DecimalFormat();
		  df.setMinimumFractionDigits(1);
		  df.setMaximumFractionDigits(1);

		
		surfaceHolder = surfaceView.getHolder();
		
		callback=new SurfaceHolderCallback(surfaceHolder);
		surfaceHolder.addCallback(callback);
		
		// Push buffers are required for a camera preview on older Android versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		ImageView buttonTakePicture = (ImageView) findViewById(R.id.takepicture);
		buttonTakePicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callback.takePicture(myShutterCallback,
						myPictureCallback_RAW, myPictureCallback_JPG);
			}
		});
		
		 locationResult= new MyLocation.LocationResult() {
			  @Override
			  public void gotLocation(Location location) {
				  Log.d(TAG,"got the good location");
				  // The location kept is the one stopUpdates returns, not the callback argument.
				  locationToSend=MyLocation.getInstance(activity).stopUpdates();
				  gotLocation=true;
				  //Try to send the message if we already have it, if it's not there the send will come after
				  if(msgToSend!=null && mHandler!=null){
						Message msg = Message.obtain();
						msg.what = 300;
						mHandler.sendMessage(msg);
				  }
			  }
			};
		
		super.onCreate(savedInstanceState);
	}
	
	
	final Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			headingView.setVisibility(View.GONE);
			// Freezing the heading here stops later sensor updates from changing the value sent
			// with this photo.
			pictureHeading=heading;
	 	  	//start the location search, limited to 6 seconds
	  		gotLocation=false;
			MyLocation.getInstance(activity).startUpdates(locationResult, 6*1000);
			Log.d(TAG, "onShutter() - "+heading);
		}
	};
	
	final Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] arg0, Camera arg1) {
			Log.d(TAG, "myPictureCallback_RAW() - ");
		}};

	final Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		    // The JPEG bytes are kept for sendMessage, which sends them only if non-empty.
		    imageToSend=data;
			Log.d(TAG, "myPictureCallback_JPG() - ");
			if(1==needsText){
				FragmentManager fm = activity.getSupportFragmentManager();
		        DialogFragmentWithText dialogWithText = new DialogFragmentWithText(activity, mHandler, name, email, true, (float) pictureHeading);
		        dialogWithText.show(fm, "MyDialog");
			}
			else{
				FragmentManager fm = activity.getSupportFragmentManager();
		        DialogFragmentYesNo dialog = new DialogFragmentYesNo(activity, mHandler, name, email, true, (float) pictureHeading);
		        dialog.show(fm, "MyDialog");
			}
		}};
		
	
		
		private SurfaceHolderCallback callback;

		// ------------------OVERRIDE METHODS--------------------

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events from any other sensor return early and leave the sums untouched.
			int type = event.sensor.getType();
			float[] data;

			if (type == Sensor.TYPE_ACCELEROMETER) {
				data = mGData;
			} else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
				data = mMData;
			} else {
				return;
			}
			for (int i=0 ; i<3 ; i++)
				data[i] = event.values[i];

			// Until both sensors have reported, one of the two vectors is still zeros.
			SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
			SensorManager.getOrientation(mR , mOrientation);
			// The sines and cosines of the azimuth are summed over a window of events, and atan2 of
			// the two sums gives their mean direction, so readings either side of south (near π and
			// -π) do not average to north. atan2 gives radians in [-π, π]; adding 360 and taking mod
			// 360 maps into [0, 360). For example, a mean of -0.5 rad is -28.6°, which becomes 331.4°.
			if(mCount++ >= 100) 
			{

				double trueHeading=(Math.atan2(buffer, bufferCos) * rad2deg + 360) % 360;
				// With the post-increment, events at mCount 0 to 99 add 100 samples, and the event
				// at 100 only computes and resets, so its own azimuth is never added.
				heading=ViewUtils.updateOrientation(this, trueHeading);
				headingView.setText(df.format(heading) );
			    // The first finished window makes the shutter button usable.
			    cameraView.setVisibility(View.VISIBLE);
				
				buffer= 0 ;
				bufferCos= 0 ;
				mCount =0 ;
			}
			else
			{
			      // mOrientation[0] is the azimuth in radians.
			      buffer += Math.sin(mOrientation[0]);
			      bufferCos += Math.cos(mOrientation[0]);
			}
		}

		@Override
		protected void onResume() {
			Log.d(TAG, "onResume()");
			
			//synchronize the data with the server
			ConnectionUtil.synchronizeDataWithServer(this);
			
			
			// Both sensors report at game rate into onSensorChanged and are registered again on
			// each resume.
			Sensor gsensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor msensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			mSensorManager.registerListener(this, gsensor,
					SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(this, msensor,
					SensorManager.SENSOR_DELAY_GAME);
			super.onResume();
		}

		@Override
		protected void onPause() {
			super.onPause();
			Log.d(TAG, "Unregistered");
			// Unregistering both sensors on pause stops event delivery while the screen is not
			// visible.
			mSensorManager.unregisterListener(this);
		}
		
		/**
		 * Builds one key, the hex MD5 of the stored account value joined with the current
		 * timestamp, and gives it to both tasks so the message and image carry the same key. The
		 * key stays "-1" if hashing throws. The image task starts only for non-empty image bytes.
		 */
		private void sendMessage(String msgToSend) {

			SharedPreferences prefs = this.getSharedPreferences("connectionPrefs", MODE_PRIVATE);
			String md5Cadena="-1";
			
			try {
				// An empty string stands in when no account value is stored.
				byte[] bytesOfCadena = prefs.getString(PARAM_CUENTA,"").concat(TimeUtils.getCurrentTimestamp()).getBytes("UTF-8");
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] thedigest = md.digest(bytesOfCadena);
				md5Cadena=StringUtils.getHexStringFromBytes(thedigest);
			}
			catch (UnsupportedEncodingException e){
				Log.w(TAG, "UnsupportedEncodingException ",e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Log.w(TAG, "NoSuchAlgorithmException",e);
			}
			new SendMessageTask(msgToSend, activity, null, locationToSend, email, (float)pictureHeading,md5Cadena).execute();
			if(imageToSend!=null && imageToSend.length>0){
				new SendImageTask(activity, imageToSend,md5Cadena).execute();
			}
		}
		
		/* Handles the messages coming from the dialogs and the send tasks.
		 */
		static class MainHandler extends Handler {
			/**
			 * The weak reference lets a finished activity be collected; messages that arrive after
			 * that are ignored.
			 */
			private final WeakReference<CameraActivity> mActivity;

			public MainHandler(CameraActivity activity) {
				mActivity = new WeakReference<CameraActivity>(activity);
			}

			@Override
			public void handleMessage(Message msg) {
				CameraActivity activity = mActivity.get();
				if (activity != null) {
					switch (msg.what) {
					case 400:
						Toast.makeText(
								activity,
								activity.getResources().getString(
										R.string.nointernet_send_error),
								Toast.LENGTH_SHORT).show();
						break;
					case 500: {
						Log.d(TAG, "Got messge 500");
						
						break;
					}
					// Codes 120 and 110 both return to IntroActivity with a different response
					// constant and close this screen.
					case 120: {

						Intent logOut = new Intent(mActivity.get(),
								IntroActivity.class);
						logOut.putExtra("response", ServerResponseConstant.NOPWD);
						activity.startActivity(logOut);
						activity.overridePendingTransition(R.anim.push_left_in,
								R.anim.hold);
						activity.finish();
						break;
					}
					case 110: {

						Intent logOut = new Intent(mActivity.get(),
								IntroActivity.class);
						logOut.putExtra("response", ServerResponseConstant.NOEMAIL);
						activity.startActivity(logOut);
						activity.overridePendingTransition(R.anim.push_left_in,
								R.anim.hold);
						activity.finish();
						break;
					}
					case 300: {
						Log.d(TAG,"Got message 300 and the location is : "+activity.gotLocation);
						// A message from a dialog carries the text in obj; the location callback
						// sends a null obj, so the stored text is reused.
						if (msg.obj!=null){
							activity.msgToSend=(String)msg.obj;
						}
						if(activity.gotLocation){
						activity.sendMessage(activity.msgToSend);
						// Clearing the flag makes a later 300 wait for a new location fix.
						activity.gotLocation=false;
						}
						break;

					}
					}
				}
			}
		}
		
		/**
		 * Created during instance setup, before onCreate, so the dialogs and the location callback
		 * get a non-null handler.
		 */
		private MainHandler mHandler=new MainHandler(this);
	
}
