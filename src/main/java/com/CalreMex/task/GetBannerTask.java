/*
 * Downloads a banner image from a given URL and saves it to external storage. On the main thread
 * it then stores the image's path, title and link in the "connectionPrefs" preferences and signals
 * the handler with 600. When the download throws IOException, the result is null, so the
 * preferences stay untouched and no message is sent.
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

public class GetBannerTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = "GetBannerTask";
	private String src;
	private String title;
	private String link;
	private Handler handler;
	private Context context;
		
	
	public GetBannerTask(Context context, String src,String title, String link, Handler handler){

		this.context = context;
		this.src = src;
		this.handler = handler;
		this.title = title;
		this.link = link;
		
	}
	
	
	
	@Override
	protected String doInBackground(Void... params) {
		
		String pathToFile = null ;
		try {

			URL url = new URL(src);
			// Open a connection to that URL.
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setDoInput(true);
			ucon.connect();

			InputStream raw = ucon.getInputStream();
			ExternalStorageHelper esh = new ExternalStorageHelper(context);
			// Every banner is saved under the same name, "intro-banner".
			pathToFile =esh.createPathFromName("intro-banner");
			esh.saveFile(IOUtils.toByteArray(raw), pathToFile );
			raw.close();
			ucon.disconnect();
		} catch (final IOException e) {
			Log.w(TAG, "IOException", e);
		}
		
		return pathToFile;
	}
	
	@Override
	protected void onPostExecute(String result) {

		if(result!=null)
		{
			SharedPreferences connectionPrefs = context.getSharedPreferences(
					"connectionPrefs",
					Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = connectionPrefs.edit();
			// All three keys go out in one commit, so readers of these preferences see the path,
			// title and link of the same banner.
			editor.putString("path-to-banner", result);
			editor.putString("title-of-banner", title);
			editor.putString("link-of-banner", link);
			editor.commit();
			if (handler != null){
				Message msg = Message.obtain();
				msg.what = 600; // successBanner
				handler.sendMessage(msg);		
			   }
		}
		
		super.onPostExecute(result);
	}
}
