/*
 * Downloads an image from a URL and saves it to external storage under the given file name. On the
 * main thread it records the saved path in the "connectionPrefs" preferences under a key built
 * from the position. It then sends the handler message 200 with that position in arg1. When the
 * download throws IOException, nothing is stored and no message is sent.
 */
package com.CalreMex.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.provider.ExternalStorageHelper;
import com.devsmart.android.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetBitmapFromURLandSaveToDiskTask extends
		AsyncTask<Void, Void, String> {
	private static final String TAG = "GetBitmapFromURLandSaveToDiskTask";
	private String src;
	private String fileName;
	private Context context;
	private int position;
	private Handler handler;

	
	
	
	public GetBitmapFromURLandSaveToDiskTask(String src,
			Context context, String fileName, int position,  Handler handler) {
		super();
		this.src = src;
		this.context = context;
		this.fileName = fileName;
		this.position = position;
		this.handler = handler;
		
	}

	@Override
	protected String doInBackground(Void... params) {

		String pathToFile = null;
		try {

			Log.d(TAG, src);
			URL url = new URL(src);
			// Open a connection to that URL.
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

			ucon.setDoInput(true);
			ucon.connect();

			InputStream raw = ucon.getInputStream();

			ExternalStorageHelper esh = new ExternalStorageHelper(context);
			pathToFile = esh.createPathFromName(fileName);
			esh.saveFile(IOUtils.toByteArray(raw), pathToFile);
			raw.close();
			ucon.disconnect();

		} catch (final IOException e) {
			Log.w(TAG, "IOException", e);
		}

		return pathToFile;
	}

	@Override
	protected void onPostExecute(String result) {

		if (result != null) {
			SharedPreferences connectionPrefs = context.getSharedPreferences(
					"connectionPrefs",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = connectionPrefs.edit();
			// Each position has its own key: position 3 gives "disc_image_3". A later save for the
			// same position replaces the earlier path.
			editor.putString("disc_image_"
					+ position, result);
			editor.commit();
			
			if (handler != null){
				Message msg = Message.obtain();
				msg.what = 200; // success, with the position of the saved image
				msg.arg1 = position;
				handler.sendMessage(msg);		
			   }
		}

		super.onPostExecute(result);
	}
}
