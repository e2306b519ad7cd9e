/*
 * Shows a splash screen while GCMInitTask starts. After up to four seconds it closes itself and
 * opens the next screen chosen from the connectionPrefs preferences: HandicappedActivity when the
 * DISC flag is set, MainScreenActivity when a remembered password comes with non-empty
 * PARAM_CUENTA and PARAM_SATS values, and IntroActivity otherwise. The wait runs on a background
 * thread, and back presses are ignored.
 */
package com.CalreMex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.CalreMex.R;
import com.CalreMex.task.GCMInitTask;
import com.CalreMex.utils.GeneralConstant;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;

public class SplashActivity extends Activity implements GeneralConstant, ServerRequestConstant {
    /**
     * Read by the wait loop; while it stays true, the loop runs for the full splashTime.
     */
    protected boolean isActive = true;
    protected int splashTime = 4000; // time to display the splash screen in ms
    private static final String TAG = "SplashActivity";
    /**
     * Initializes Splash Activity
     * @param savedInstanceState -> previously saved instance data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
       new GCMInitTask(SplashActivity.this).execute();
        // Thread for displaying the SplashScreen
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    try {
                        // Polls every 100 ms; with splashTime at 4000, that is 40 sleeps before
                        // the loop ends.
                        while (isActive && (waited < splashTime)) {
                            sleep(100);
                            if (isActive) {
                                waited += 100;
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.w ("InterruptedException", e);
                        return;
                    }
                } finally {
                    // This finally block also runs after the InterruptedException return above, so
                    // the next screen opens in every case. finish() comes first so the splash does
                    // not stay behind the new screen.
                    finish();
                    SharedPreferences connectionPrefs = getSharedPreferences("connectionPrefs", MODE_PRIVATE);
                    if(connectionPrefs.getBoolean(ServerResponseConstant.DISC.toString(), false))
                    {
                        Log.d(TAG, "start disc");
                        Intent myIntent = new Intent(SplashActivity.this, HandicappedActivity.class);
                        startActivity(myIntent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                    }
                else {
                     
                        // Auto-login needs all three conditions: the remember flag and both stored
                        // strings non-empty. A missing key reads as empty and sends the user to
                        // IntroActivity.
                        if(connectionPrefs.getBoolean(CONST_REMEMBER_PASSWORD, false) && connectionPrefs.getString(PARAM_CUENTA, "").length()>0 && connectionPrefs.getString(PARAM_SATS, "").length()>0)
                        {
                            Log.d(TAG, "start main");
                            Intent myIntent = new Intent(SplashActivity.this, MainScreenActivity.class);
                            startActivity(myIntent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                        }
                        else
                        {
                            Log.d(TAG, "start intro");
                            Intent myIntent = new Intent(SplashActivity.this, IntroActivity.class);
                            startActivity(myIntent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                        }
                }
                    interrupt();
                }
            }
        };
        splashTread.start();
    }
    
    
    
    @Override
    public void onBackPressed() {
        // super is not called, so Back does nothing while the splash runs.
        Log.d("Splash", "Back button blocked");
    }
}
