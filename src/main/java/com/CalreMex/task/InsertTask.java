/*
 * Reports the device's status to a server and acts on the reply. doInBackground builds a GET URL
 * and fetches the body off the main thread. It returns null on any failure, which tells
 * onPostExecute the request failed. onPostExecute splits the body into keyed messages and
 * dispatches each by its key. Matching messages update the shared nearby-entities adapter, the
 * database, the location updater, Toasts or the handler. The handler and the adapter come from the
 * constructor; either may be null, and each use of them is guarded.
 */
package com.CalreMex.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.CalreMex.CSVParser;
import com.CalreMex.R;
import com.CalreMex.adapter.EntitiesArrayAdapter;
import com.CalreMex.helper.Entity;
import com.CalreMex.helper.SafetyResponsePair;
import com.CalreMex.utils.DataBaseUtils;
import com.CalreMex.utils.GeneralUtils;
import com.CalreMex.utils.LocationUpdater;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.CalreMex.utils.TimeUtils;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Async task that sends the device status and location to the server and
 * processes the messages in its response
 */
public class InsertTask extends AsyncTask<Void, Void, String> implements
		ServerRequestConstant {

	private static final String TAG = "InsertTask";
	private Handler handler;
	private Context context;
	private Location location;
	private EntitiesArrayAdapter entidadesCercanas;

	/**
	 * A null currentLocation is accepted and reported as zero coordinates with position type Z.
	 */
	public InsertTask(Context context, Handler handler, Location currentLocation,
			EntitiesArrayAdapter adaptadorEntidadesCercanas) {
		super();
		this.handler = handler;
		this.context = context;
		this.location = currentLocation;
		this.entidadesCercanas = adaptadorEntidadesCercanas;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Stays null if any step below throws, and onPostExecute reads null as a failed
		// connection.
		String result = null;
		try {
			IgnitedHttp http = new IgnitedHttp(this.context);
			// onPostExecute reads the account again from this same preferences file.
			SharedPreferences settings = context.getSharedPreferences(
					"connectionPrefs", Context.MODE_PRIVATE);

			// The parameters are appended straight after the resource string, with no separator
			// before the first one.
			String url = context.getResources()
					.getString(R.string.insert_url);

			url += PARAM_DEVICE_NAME;
			url += "=" + URLEncoder.encode(Build.MODEL, "UTF-8");
			url += "&" + PARAM_CUENTA;
			// Only the model, the account and the timestamp are URL-encoded; the other values are
			// appended as they are.
			url += "=" + URLEncoder.encode(settings.getString(PARAM_CUENTA, ""), "UTF-8");
			url += "&" + PARAM_SATS;
			url += "=" + settings.getString(PARAM_SATS, "");
			url += "&" + PARAM_LANGUAGE;
			url += "=" + context.getResources().getString(R.string.language);
			url += "&" + PARAM_UNIQUE_ID;
			url += "=" + GeneralUtils.getDeviceIMEI(context);
			url += "&" + PARAM_TIME;
			url += "=" + URLEncoder.encode(TimeUtils.getCurrentTimestamp(), "UTF-8");
			if (location != null) {
				url += "&" + PARAM_LATITUDE;
				url += "=" + location.getLatitude();
				url += "&" + PARAM_LONGITUDE;
				url += "=" + location.getLongitude();
				url += "&" + PARAM_ALTITUDE;
				url += "=" + location.getAltitude();
				// Network and passive fixes are tagged N and any other provider is tagged S, so a
				// "gps" fix gives S. If getProvider returns null, the NullPointerException is
				// caught below and result stays null.
				if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) || location.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
					url += "&" + PARAM_POSITION_TYPE;
					url += "=" + "N";
				} else {
					url += "&" + PARAM_POSITION_TYPE;
					url += "=" + "S";
				}
			} else {
				url += "&" + PARAM_LATITUDE;
				url += "=" + "0.0";
				url += "&" + PARAM_LONGITUDE;
				url += "=" + "0.0";
				url += "&" + PARAM_ALTITUDE;
				url += "=" + "0.0";
				url += "&" + PARAM_POSITION_TYPE;
				url += "=" + "Z";
			}
			url += "&" + PARAM_NUMBER_SATELLITE;
			// The satellite count is always sent as "0", whatever the location holds.
			url += "=" + "0";
			url += "&" + PARAM_BATTERY_LEVEL;
			url += "=" + GeneralUtils.getBatteryLevel(context);
			url += "&" + PARAM_SOFTWARE_VERSION;
			url += "=" + this.context.getResources().getString(R.string.version);

			Log.d(TAG, "URL: " + url);
			// Any exception thrown while sending lands in the catch below and leaves result null.
			IgnitedHttpResponse response = http.get(url)
					.expecting(HttpURLConnection.HTTP_OK)
					.send();
			result = response.getResponseBodyAsString();
		} catch(Exception e) {
			Log.w(TAG, "Connection with server error", e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(String resultado) {
		// This runs on the main thread, which is why it can change the adapter and show Toasts.
		Log.d(TAG, "Response: " + resultado);

		if (resultado != null) {
			if (resultado.length() > 0) {
				if (entidadesCercanas != null) {
					// Clearing first means the list shows only entities from this response, plus
					// the padding added after the loop.
					entidadesCercanas.clear();
				}

				CSVParser parser = new CSVParser(resultado, ";");
				ArrayList<SafetyResponsePair> messages = parser.parse();
				// Decoded once and shared as the initial image of every EC entity built in this
				// pass.
				Bitmap defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_avatar);
				SharedPreferences settings = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);

				for (SafetyResponsePair message : messages) {
					try {
						// An unknown key makes valueOf throw IllegalArgumentException, which is
						// caught below, so only that message is skipped.
						ServerResponseConstant code = ServerResponseConstant.valueOf(message.getKey());

						switch (code) {
							case R:
								//El mensaje indica algún error del servidor
								if (message.getValues().get(0).equalsIgnoreCase("NOEMAIL")) {
									if (handler != null) {
										Message alertMessage = Message.obtain();
										alertMessage.what = 110;
										handler.sendMessage(alertMessage);
									}
								} else if (message.getValues().get(0).equalsIgnoreCase("NOPWD")) {
									if (handler != null) {
										Message alertMessage = Message.obtain();
										alertMessage.what = 120;
										handler.sendMessage(alertMessage);
									}
								}
								break;
							case I:
								//Intervalo actualización
								int interval = Integer.valueOf(message.getValues().get(0));
								LocationUpdater lu = LocationUpdater.getInstance(context);
								lu.updateInterval(interval);
								break;
							case EC:
								//Mensaje de entidad cercana
								if (entidadesCercanas != null) {
									Entity near = new Entity();
									near.setEmail(message.getValues().get(0));
									near.setText(message.getValues().get(1));
									near.setImageUrl(message.getValues().get(2));
									// The index given is the count before add, which is the slot
									// this entity is about to take; for example, the third EC
									// after the clear gets 2.
									GetBitmapFromURLTask getBitmapTask = new GetBitmapFromURLTask(this.context, message.getValues().get(2), entidadesCercanas, entidadesCercanas.getCount());
									getBitmapTask.execute();
									near.setImage(defaultBitmap);
									Log.d(TAG, "entidad cercana " + near.getEmail());
									entidadesCercanas.add(near);
								}
								break;
							case M: {
								//Mensaje corto de entidad amiga
								if (DataBaseUtils.isMyFriend(context, message.getValues().get(1))) {
									boolean updated = DataBaseUtils.gotMessageM(context, message.getValues(), settings.getString(PARAM_CUENTA, ""));
									if (handler != null && updated) {
										Message alertMessage = Message.obtain();
										alertMessage.what = 300;
										handler.sendMessage(alertMessage);
									}
								} else if (message.getValues().get(1).equalsIgnoreCase(this.context.getResources().getString(R.string.safety_email))) {
									Toast toast = Toast.makeText(this.context, message.getValues().get(2),
											Toast.LENGTH_LONG);
									toast.show();
								} else {
									DataBaseUtils.gotMessageFromEntity(context, message.getValues());
								}
								break;
							}
							case SM: {
								// Only the third value is shown; a message with fewer than three
								// values ends in the IndexOutOfBoundsException catch.
								Toast toast = Toast.makeText(this.context,
										message.getValues().get(2),
										Toast.LENGTH_LONG);
								toast.show();
								break;
							}
							case B: {
								// The first three values and the handler are passed to the banner
								// task.
								GetBannerTask getBannerTask = new GetBannerTask(context, message.getValues().get(0), message.getValues().get(1), message.getValues().get(2), handler);
								getBannerTask.execute();
								break;
							}
							case H: {
								// Every value is joined with a trailing bar, so ["a","b","c"]
								// becomes "a|b|c|".
								String values = "";
								for (int i = 0; i < message.getValues().size(); i++) {
									values = values.concat(message.getValues().get(i)).concat("|");
								}
								// The third value is the sender. A friend produces what 300;
								// anyone else produces what 700 with the sender as obj.
								if (DataBaseUtils.isMyFriend(context, message.getValues().get(2))) {
									//Position message
									DataBaseUtils.gotMessageHFromFriend(context, message.getValues().get(0), message.getValues().get(2), settings.getString(PARAM_CUENTA, ""), values);
									if (handler != null) {
										Message alertMessage = Message.obtain();
										alertMessage.what = 300;
										handler.sendMessage(alertMessage);
									}
								} else {
									//store received position in DataBase
									DataBaseUtils.gotPositionFromEntity(context, values, message.getValues().get(2));
									if (handler != null) {
										Message alertMessage = Message.obtain();
										alertMessage.what = 700;
										alertMessage.obj = message.getValues().get(2);
										handler.sendMessage(alertMessage);
									}
								}
								break;
							}
							case V: {
								//Link information
								String values = "";
								for (int i = 0; i < message.getValues().size(); i++) {
									values = values.concat(message.getValues().get(i)).concat("|");
								}
								// The sender is read from index 4, so a V message needs at least
								// five values.
								DataBaseUtils.gotLinkFromEntity(context, values, message.getValues().get(4));
								if (handler != null) {
									Message alertMessage = Message.obtain();
									alertMessage.what = 700;
									alertMessage.obj = message.getValues().get(4);
									handler.sendMessage(alertMessage);
								}
								break;
							}
							case P: {
								//Places information
								String values = "";
								for (int i = 0; i < message.getValues().size(); i++) {
									values = values.concat(message.getValues().get(i)).concat("|");
								}
								// Unlike H and V, this stores the places and sends no handler
								// message.
								DataBaseUtils.gotPlacesFromEntity(context, values, message.getValues().get(2));
								break;
							}
						}
					} catch (IllegalArgumentException e) {
						// Catching inside the loop lets the remaining messages still be processed
						// after a bad one.
						Log.w(TAG, "Malformed message from server: " + message.getKey(), e);
					} catch (IndexOutOfBoundsException e) {
						Log.w(TAG, "Incomplete message from server: " + message.getKey(), e);
					}
				}
				if (entidadesCercanas != null) {
					// fill the list up to five entries with empty placeholders
					int contador = entidadesCercanas.getCount();
					for (int i = 0; i < 5 - contador; i++) {
						// Placeholders carry empty strings, null images and -1.0f for both float
						// fields.
						entidadesCercanas.add(new Entity(0, null, "", "", null, null, null, -1.0f, -1.0f));
					}
					if (handler != null) {
						Message alertMessage = Message.obtain();
						alertMessage.what = 201;
						handler.sendMessage(alertMessage);
					}
					entidadesCercanas.notifyDataSetChanged();
				}
			} else {
				// An empty body leaves the adapter untouched and sends no handler message.
				Log.d(TAG, "!!! IMPORTANT - BAD REQUEST !!!!");
			}
		} else {
			if (handler != null) {
				Message alertMessage = Message.obtain();
				// A null body means doInBackground failed. It is reported as what 400, and both
				// the message and the log happen only when a handler exists.
				alertMessage.what = 400;
				handler.sendMessage(alertMessage);
				Log.w(TAG, "Connection with server error");

			}
		}

		super.onPostExecute(resultado);
	}
}
