/*
 * Uploads an image, together with the stored account and sats values, as a multipart POST on a
 * background thread. doInBackground reads the credentials from "connectionPrefs", gathers them
 * with the image id as text fields and hands them to post. post adds the image bytes as a file
 * part, sends the request and only logs the server reply. The task result is always null, so
 * callers learn nothing of the outcome.
 */
package com.CalreMex.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.CalreMex.R;
import com.CalreMex.utils.ServerRequestConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * task to send image
 * 
 */
public class SendImageTask extends AsyncTask<Void, Void, String> implements
		ServerRequestConstant {
	private static final String TAG = "SendImageTask";

	private Context context;
	private byte[] image;
	private String imageId;
	/**
	 * Filled by RegisterTask; empty strings are sent when the account or sats keys are missing.
	 */
	private SharedPreferences connectionPrefs;

	public SendImageTask(Context context, byte[] image, String imageId) {
		super();
		this.context = context;
		this.imageId = imageId;
		this.image = image;
		// get credentials from shared Preferences
		connectionPrefs = context.getSharedPreferences("connectionPrefs",
				Context.MODE_PRIVATE);
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String sendImageUrl = context.getResources().getString(
				R.string.send_image_url);
		// construct the params and request
		List<NameValuePair> kvPairs = new ArrayList<NameValuePair>(3);
		Log.d(TAG, "cuenta: "
				+ connectionPrefs.getString(PARAM_CUENTA, ""));
		Log.d(TAG, "sats : "
				+ connectionPrefs.getString(PARAM_SATS, ""));
		Log.d(TAG, "image : " + imageId);
		kvPairs.add(new BasicNameValuePair(PARAM_CUENTA, connectionPrefs
				.getString(PARAM_CUENTA, "")));
		kvPairs.add(new BasicNameValuePair(PARAM_SATS, connectionPrefs
				.getString(PARAM_SATS, "")));
		// The image id is sent as the idmensaje text field and is also used as the file name of
		// the image part.
		kvPairs.add(new BasicNameValuePair("idmensaje", imageId));
		// send image to server
		post(sendImageUrl, kvPairs, image, imageId);

		return null;
	}

	/**
	 * Builds a fresh client for each call and releases it in the finally block, so no connection
	 * state is kept between uploads.
	 */
	private void post(String url, List<NameValuePair> nameValuePairs,
			byte[] image, String imageId) {
		HttpClient client = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost post = new HttpPost(url);
		try {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// Each name/value pair becomes a text part, in list order.
			for (int index = 0; index < nameValuePairs.size(); index++) {
				entity.addPart(nameValuePairs.get(index).getName(),
						new StringBody(nameValuePairs.get(index).getValue()));
			}
			// A null or zero-length image is skipped, and the request then carries only the text
			// fields.
			if (image != null) {
				if (image.length > 0) {
					// Declared with the MIME type image/jpg whatever the bytes actually hold.
					entity.addPart("image", new ByteArrayBody(image,
							"image/jpg", imageId));
				}
			}
			post.setEntity(entity);
			HttpResponse resp = client.execute(post, localContext);
			String responseStr = EntityUtils.toString(resp.getEntity());
			Log.d(TAG, "response : " + responseStr);
		} catch (IOException e) {
			Log.w(TAG, "IOException", e);
		} finally {
			// Runs whether execute succeeded or threw, shutting down this call's connection
			// manager.
			client.getConnectionManager().shutdown();
		}
	}
}
