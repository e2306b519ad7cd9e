/*
 * Runs a repeating location-report cycle. updateInterval arms a one-shot Timer whose task posts
 * message 100 to MainHandler, and MainHandler calls startInsertTask, which asks MyLocation for
 * updates with a 6000 ms timeout. When MyLocation reports, locationResult stops the updates, sends
 * a fix through InsertTask, and arms the next one-shot timer if the device is connected and the
 * interval is positive. The timer and interval fields are shared by updateInterval and that
 * callback, and stop() cancels whatever round is pending.
 */
package com.CalreMex.utils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.task.InsertTask;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public final class LocationUpdater {

	private static final String TAG = "LocationUpdater";
	private static LocationUpdater instance = null;
	private MainHandler mHandler = new MainHandler(this);
	/**
	 * Holds the updater only weakly, so a queued message does nothing once the updater is gone. It
	 * is built without a Looper argument, so it handles messages on the looper of the thread that
	 * created the LocationUpdater.
	 */
	static class MainHandler extends Handler {
		private final WeakReference<LocationUpdater> mUpdater;
		public MainHandler(LocationUpdater updater) {
			mUpdater = new WeakReference<LocationUpdater>(updater);
		}
		@Override
		public void handleMessage(Message msg) {
			LocationUpdater updater = mUpdater.get();
			if (updater != null) {
				switch (msg.what) {
				case 100:
					updater.startInsertTask();
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * The delivered location is not used. The fix sent is whatever stopUpdates returns: the newer
	 * stored GPS or network fix or, with neither, the coordinates saved in preferences.
	 */
	private MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		public void gotLocation(Location location) {
			Log.d(TAG, "gotLocation");
			Location locationToSend = MyLocation.getInstance(context).stopUpdates();
			new InsertTask(context, null, locationToSend, null).execute();
			// The next round is scheduled only while connected and while the interval is not 0;
			// otherwise the cycle ends until updateInterval is called with a positive value.
			stop();
			if(ConnectionUtil.isConnected(context) && interval > 0) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.d(TAG, "TimerTask");
						runTimerTask();
					}
				}, interval * 1000);
			}
		}
	};

	private Timer timer;
	private int interval;
	private Context context;

	private LocationUpdater() {
	}

	private LocationUpdater(Context context) {
		this.context = context;
	}

	/**
	 * Created lazily and not synchronized; the context from the first call is kept and later
	 * arguments are ignored.
	 */
	public static LocationUpdater getInstance(Context context) {
		if(LocationUpdater.instance == null) {
			LocationUpdater.instance = new LocationUpdater(context);
		}
		return LocationUpdater.instance;
	}

	private void startInsertTask() {
		// If no provider fix arrives within 6000 ms, MyLocation's timer reports a last known fix,
		// or null, instead.
		MyLocation.getInstance(context).startUpdates(locationResult, 6000);
	}

	/**
	 * 
	 * @param interval in seconds
	 * @return false if the interval is negative
	 */
	public boolean updateInterval(int interval) {
		Log.d(TAG, "updateInterval"+interval);
		boolean result = true;
		if (interval == 0) {
			stop();
			this.interval = 0;
		}
		else if (interval < 0) {
			result = false;
		}
		else if ((timer == null) || (Math.max(interval, 15) != this.interval)) {
			if(interval < 15) {
				this.interval = 15; //minim 15 sec
			}
			else {
				this.interval = interval;
			}
			stop();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d(TAG, "TimerTask");
					runTimerTask();
				}
			}, this.interval * 1000);
		}
		return result;
	}

	/**
	 * Runs on the Timer thread; posting message 100 moves startInsertTask onto the handler's
	 * thread.
	 */
	private void runTimerTask() {
		Log.d(TAG, "runTimerTask");
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.what = 100;
			mHandler.sendMessage(msg); 
		}
	}

	private void stop() {
		Log.d(TAG, "stop()");
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
}
