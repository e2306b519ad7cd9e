/*
 * Loads a remote image for one row of an entity list adapter. The image is decoded in the
 * background. On the main thread it is set on the adapter item at the stored position, and the
 * list is refreshed.
 */
package com.CalreMex.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.CalreMex.R;
import com.CalreMex.adapter.EntitiesArrayAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetBitmapFromURLTask extends AsyncTask<Void, Void, Bitmap> {
	private static final String TAG = "GetBitmapFromURLTask";
	private String src;
	private EntitiesArrayAdapter entidadesCercanas;
	private int position;
	private Context context;
	
	public GetBitmapFromURLTask(Context context, String src, EntitiesArrayAdapter entidadesCercanas,
			int posicionArray){
		super();
		this.context = context;
		this.src = src;
		this.entidadesCercanas = entidadesCercanas;
		this.position = posicionArray;

	}
	
	
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		
		// The bundled default avatar is decoded up front and returned only when opening or reading
		// the connection throws IOException.
		Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
		try {
			
			Log.d(TAG,src);
			URL url = new URL(src);
			// Open a connection to that URL.
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

			ucon.setDoInput(true);
			ucon.connect();

			InputStream raw = ucon.getInputStream();
			// decodeStream returns null when the data is not a decodable image. That null is
			// returned instead of the default, and onPostExecute then leaves the row unchanged.
			Bitmap bitmap = BitmapFactory.decodeStream(raw);
			raw.close();
			ucon.disconnect();
			
			return bitmap;
		} catch (final IOException e) {
			Log.w(TAG, "IOException", e);
		}
		
		return bMap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {

		if(result!=null)
		{
		
			entidadesCercanas.getItem(position).setImage(result);
			entidadesCercanas.notifyDataSetChanged();
		}
		
		super.onPostExecute(result);
	}
}
