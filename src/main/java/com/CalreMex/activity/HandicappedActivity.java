/*
 * Shows a full-screen grid of four tappable panels, each with an image cached on disk, and sends a
 * location-tagged message for a panel once it is tapped twice in a row. onCreate reads image
 * paths, destinations and tags from the "connectionPrefs" preferences. It starts an image download
 * for any panel with no cached path and sizes each panel to a quarter of the screen. Taps run a
 * small state machine kept in mLastButtonPressed: a first tap selects a panel, a second tap on the
 * same panel sends, and a 5-second Timer posts code 100 to HandicappedHandler to clear the
 * selection. The handler also redraws a panel's image on code 200 and returns to IntroActivity on
 * codes 110 and 120.
 */
package com.CalreMex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.CalreMex.R;
import com.CalreMex.task.GetBitmapFromURLandSaveToDiskTask;
import com.CalreMex.utils.MyLocation;
import com.CalreMex.utils.SendInsertLocationResult;
import com.CalreMex.utils.SendMessageLocationResult;
import com.CalreMex.utils.ServerResponseConstant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HandicappedActivity extends Activity {
	private static final String TAG = "HandicappedActivity";

	/**
	 * Holds the outer Activity so the anonymous click listener can pass it to MyLocation and
	 * SendMessageLocationResult.
	 */
	private Activity activity;

	private RelativeLayout topLeft;
    private RelativeLayout topRight;
    private RelativeLayout bottomLeft;
    private RelativeLayout bottomRight;
    private ImageView circle;

    /**
     * Both lists are indexed 0 to 3 in panel order 1 to 4, and a tapped panel's content
     * description picks the index, so the lists must stay aligned with those descriptions.
     */
    private ArrayList<String> destinoArrayList;
    private ArrayList<String> tagArrayList;

	private SharedPreferences connectionPrefs;

    /**
     * View id of the panel chosen by the last tap, or 0 when nothing is selected. The click
     * listener writes it and the handler clears it on code 100, both on the main thread.
     */
    private int mLastButtonPressed;

    /**
     * Replaced with a fresh Timer every time it is cancelled, because a cancelled java.util.Timer
     * cannot schedule new tasks.
     */
    private Timer timer = new Timer();

    /**
     * Created with the activity so download tasks, location results and timer tasks can post back
     * to the main thread.
     */
    private HandicappedHandler mHandler = new HandicappedHandler(
                this);


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate()");
        setContentView(R.layout.activity_handicapped);

        activity = this;
        connectionPrefs = getSharedPreferences(
                "connectionPrefs", Context.MODE_PRIVATE);

       // Starts location updates with a SendInsertLocationResult, passing mHandler so that result
       // can post messages back here, and 6000 as the second argument.
       MyLocation.getInstance(activity).startUpdates(
                            new SendInsertLocationResult(activity, mHandler,
                            null), 6000);


        // An empty stored path means the image is not cached yet, so it is downloaded. The index 1
        // given to the task matches case 1 under code 200 in HandicappedHandler, which decodes the
        // stored path. If a path is set but the file cannot be decoded, decodeFile returns null
        // and the panel shows no image.
        if(connectionPrefs.getString("disc_image_1","").isEmpty()){
            GetBitmapFromURLandSaveToDiskTask getBitmapFromURLandSaveToDiskTask =
                    new GetBitmapFromURLandSaveToDiskTask(connectionPrefs.getString("disc_image_url_1",""),
                    this, "disc_image_1", 1,mHandler);
            getBitmapFromURLandSaveToDiskTask.execute();
        }
        else{
            Bitmap b = BitmapFactory.decodeFile(connectionPrefs.getString("disc_image_1",""));
            ImageView image = (ImageView) findViewById(R.id.handicapped_id_1);
            image.setImageBitmap(b);
        }

        // Panels 2 to 4 repeat the same cache-or-download step, each with its own preference keys,
        // view id and task index.
        if(connectionPrefs.getString("disc_image_2", "").isEmpty()){
            GetBitmapFromURLandSaveToDiskTask getBitmapFromURLandSaveToDiskTask =
                    new GetBitmapFromURLandSaveToDiskTask(connectionPrefs.getString("disc_image_url_2",""),
                    this, "disc_image_2", 2,mHandler);
            getBitmapFromURLandSaveToDiskTask.execute();
        }
        else{
            Bitmap b = BitmapFactory.decodeFile(connectionPrefs.getString("disc_image_2",""));
            ImageView image = (ImageView) findViewById(R.id.handicapped_id_2);
            image.setImageBitmap(b);
        }


        if(connectionPrefs.getString("disc_image_3", "").isEmpty()){
            GetBitmapFromURLandSaveToDiskTask getBitmapFromURLandSaveToDiskTask =
                    new GetBitmapFromURLandSaveToDiskTask(connectionPrefs.getString("disc_image_url_3",""),
                    this, "disc_image_3", 3,mHandler);
            getBitmapFromURLandSaveToDiskTask.execute();
        }
        else{
            Bitmap b = BitmapFactory.decodeFile(connectionPrefs.getString("disc_image_3",""));
            ImageView image = (ImageView) findViewById(R.id.handicapped_id_3);
            image.setImageBitmap(b);
        }

        if(connectionPrefs.getString("disc_image_4","").isEmpty()){
            GetBitmapFromURLandSaveToDiskTask getBitmapFromURLandSaveToDiskTask =
                    new GetBitmapFromURLandSaveToDiskTask(connectionPrefs.getString("disc_image_url_4",""),
                    this, "disc_image_4", 4,mHandler);
            getBitmapFromURLandSaveToDiskTask.execute();
        }
        else{
            Bitmap b = BitmapFactory.decodeFile(connectionPrefs.getString("disc_image_4",""));
            ImageView image = (ImageView) findViewById(R.id.handicapped_id_4);
            image.setImageBitmap(b);
        }

        // A missing preference key yields an empty string, so each list always holds exactly four
        // entries.
        destinoArrayList = new ArrayList<String>();
        destinoArrayList.add(connectionPrefs.getString("disc_destino_1", ""));
        destinoArrayList.add(connectionPrefs.getString("disc_destino_2",""));
        destinoArrayList.add(connectionPrefs.getString("disc_destino_3",""));
        destinoArrayList.add(connectionPrefs.getString("disc_destino_4",""));

        tagArrayList = new ArrayList<String>();
        tagArrayList.add(connectionPrefs.getString("disc_tag_1",""));
        tagArrayList.add(connectionPrefs.getString("disc_tag_2",""));
        tagArrayList.add(connectionPrefs.getString("disc_tag_3",""));
        tagArrayList.add(connectionPrefs.getString("disc_tag_4",""));

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Subtract the status bar height for the screen density
        int dpHeight;
        // Subtracts a fixed pixel amount per density bucket to leave room for the status bar, and
        // any unlisted density falls back to 38. For example, a medium-density screen 800 pixels
        // tall gives 800 - 25 = 775.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:  dpHeight=metrics.heightPixels-19;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:dpHeight=metrics.heightPixels-25;
                break;
            case DisplayMetrics.DENSITY_HIGH:dpHeight=metrics.heightPixels-38;
                break;
            case DisplayMetrics.DENSITY_XHIGH:dpHeight=metrics.heightPixels-50;
                break;
            default:dpHeight=metrics.heightPixels-38;
        }

        // Integer halving gives each panel a quarter of the screen: 775 / 2 = 387 rows, and a
        // 480-pixel width gives 240 columns, with any odd pixel dropped.
        dpHeight = dpHeight/2;
        int dpWidth = metrics.widthPixels/2;

        circle =(ImageView) findViewById(R.id.handicapped_circle);
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        topLeft = (RelativeLayout)findViewById(R.id.handicapped_top_left);
        // Pins each panel to its own corner of the parent. The height and width are then written
        // into that same LayoutParams object, which the layout pass reads.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topLeft.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topLeft.setLayoutParams(params);
        topLeft.getLayoutParams().height=dpHeight;
        topLeft.getLayoutParams().width=dpWidth;

        topRight = (RelativeLayout)findViewById(R.id.handicapped_top_right);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)topRight.getLayoutParams();
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topRight.setLayoutParams(params1);
        topRight.getLayoutParams().height=dpHeight;
        topRight.getLayoutParams().width=dpWidth;

        bottomLeft = (RelativeLayout)findViewById(R.id.handicapped_bottom_left);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)bottomLeft.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLeft.setLayoutParams(params2);
        bottomLeft.getLayoutParams().height=dpHeight;
        bottomLeft.getLayoutParams().width=dpWidth;

        bottomRight = (RelativeLayout)findViewById(R.id.handicapped_bottom_right);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)bottomRight.getLayoutParams();
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottomRight.setLayoutParams(params3);
        bottomRight.getLayoutParams().height=dpHeight;
        bottomRight.getLayoutParams().width=dpWidth;

		// One listener serves all four panels and tells them apart by view id. Each tap first
		// clears every highlight and replaces the Timer, so at most one 5-second reset is ever
		// pending.
		View.OnClickListener clickListener = new View.OnClickListener() {

			public void onClick(View v) {
                final int buttonPressed = v.getId();
                resetAllColors();
                timer.cancel();
                timer.purge();
                timer = new Timer();

                // A second tap on the selected panel within 5 seconds confirms it. A tap on
                // another panel, or with nothing selected, only moves the selection.
                if(mLastButtonPressed!=0){
                    if(mLastButtonPressed == buttonPressed){
                        // Clearing the selection here means a further tap on this panel starts a
                        // new selection instead of sending again.
                        mLastButtonPressed = 0;
                        v.setBackgroundColor(getResources().getColor(R.color.red));
                        circle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
                        //Send Notification
                        int pos = Integer.valueOf(v.getContentDescription().toString());
                        // Starts location updates with a SendMessageLocationResult carrying this
                        // panel's tag and destination, passing 60000 as the second argument.
                        MyLocation.getInstance(activity).startUpdates(
                                new SendMessageLocationResult(activity,
                                        tagArrayList.get(pos),
                                destinoArrayList.get(pos), null,0),60000);
                        // The red highlight stays until this reset fires or another tap clears it.
                        timer.schedule(new TimerTask(){
                            @Override
                            public void run(){
                                runTimerTask();
                            }
                        }, 5000);
                    }
                    else{
                        // Tapping a different panel switches the selection and restarts the
                        // 5-second window, so that panel needs its own second tap.
                        mLastButtonPressed = buttonPressed;
                        v.setBackgroundColor(getResources().getColor(R.color.green));
                        circle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
                        timer.schedule(new TimerTask(){
                            @Override
                            public void run(){
                                runTimerTask();
                            }
                        }, 5000);

                    }
                }else{
                    mLastButtonPressed = buttonPressed;
                    v.setBackgroundColor(getResources().getColor(R.color.green));
                    circle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            runTimerTask();
                        }
                    }, 5000);
                }

			}
		};

        topLeft.setOnClickListener(clickListener);
        topRight.setOnClickListener(clickListener);
        bottomLeft.setOnClickListener(clickListener);
        bottomRight.setOnClickListener(clickListener);


	}

    @Override
    protected void onDestroy() {
        // Cancels any pending reset so no timer task fires after the activity is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Returns all four panels and the circle to white. It runs at the start of every tap and on
     * each reset.
     */
    private void resetAllColors(){
        topLeft.setBackgroundColor(getResources().getColor(R.color.white));
        topRight.setBackgroundColor(getResources().getColor(R.color.white));
        bottomLeft.setBackgroundColor(getResources().getColor(R.color.white));
        bottomRight.setBackgroundColor(getResources().getColor(R.color.white));
        circle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_white));
    }

    /**
     * Runs on the Timer's background thread, so the view and selection reset is posted to mHandler
     * to run on the main thread, where the taps read and set the selection.
     */
    private void runTimerTask(){
        // Code 100 is the reset code handled in HandicappedHandler.
        if(mHandler != null){
            Message msg = Message.obtain();
            msg.what = 100;
            mHandler.sendMessage(msg);
        }
    }


	/**
	 * Static handler holding only a weak reference to the activity,
	 * so pending messages do not keep it from being collected.
	 */
	static class HandicappedHandler extends Handler {
		private final WeakReference<HandicappedActivity> mActivity;

		public HandicappedHandler(HandicappedActivity activity) {
			mActivity = new WeakReference<HandicappedActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            HandicappedActivity activity = mActivity.get();
			if (activity != null) {

			    switch (msg.what) {
			    case 100:
                    // Clears the selection, so the next tap counts as a first tap, and swaps in a
                    // new Timer just as a tap does.
                    activity.mLastButtonPressed = 0;
                    activity.resetAllColors();
                    activity.timer.cancel();
                    activity.timer.purge();
                    activity.timer = new Timer();
					break;

                // Codes 110 and 120 are not sent within this class. Each opens IntroActivity with
                // a response constant as the "response" extra and finishes this activity.
                case 110:
                    Intent logOut = new Intent(mActivity.get(),IntroActivity.class);
                    logOut.putExtra("response", ServerResponseConstant.NOEMAIL);
                    activity.startActivity(logOut);
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                    activity.finish();
                    break;

                case 120:
                    logOut = new Intent(mActivity.get(),IntroActivity.class);
                    logOut.putExtra("response", ServerResponseConstant.NOPWD);
                    activity.startActivity(logOut);
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                    activity.finish();
                    break;

                // Here msg.arg1 is the 1-based panel index given to the download task in onCreate.
                // The image path is read from preferences again at this point, and any other arg1
                // is ignored.
                case 200:
                    switch(msg.arg1){
                        case 1:
                            ImageView image = (ImageView) activity.findViewById(R.id.handicapped_id_1);
                            Bitmap b = BitmapFactory.decodeFile(activity.connectionPrefs.getString("disc_image_1",""));
                            image.setImageBitmap(b);
                            break;

                        case 2:
                            image = (ImageView) activity.findViewById(R.id.handicapped_id_2);
                            b = BitmapFactory.decodeFile(activity.connectionPrefs.getString("disc_image_2",""));
                            image.setImageBitmap(b);
                            break;

                        case 3:
                            image = (ImageView) activity.findViewById(R.id.handicapped_id_3);
                            b = BitmapFactory.decodeFile(activity.connectionPrefs.getString("disc_image_3",""));
                            image.setImageBitmap(b);
                            break;

                        case 4:
                            image = (ImageView) activity.findViewById(R.id.handicapped_id_4);
                            b = BitmapFactory.decodeFile(activity.connectionPrefs.getString("disc_image_4",""));
                            image.setImageBitmap(b);
                            break;
                    }

			    }
			}
		}

	}
}
