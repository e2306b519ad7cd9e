/*
 * Reports a push registration id to the server using the account and sats values saved in
 * "connectionPrefs", then records through GCMRegistrar whether the device counts as registered on
 * the server. doInBackground builds a GET URL from those stored values, a phone type string and
 * the id, and returns the body, or null on any exception. onPostExecute parses the body and acts
 * only on R pairs. The id "-1" is treated as an unregistration, so the flag it sets is inverted
 * for that id.
 */
package com.CalreMex.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.CalreMex.CSVParser;
import com.CalreMex.R;
import com.CalreMex.helper.SafetyResponsePair;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpStatus;

/**
 * Send GCM Id to the SafetyServer
 * 
 */
public class SendGCMRegistrationIdTask extends AsyncTask<Void, Void, String>
        implements ServerRequestConstant {
    private static final String TAG = "SendGCMRegistrationId";

    private Context context;
    private String idPush;
    /**
     * Read in doInBackground; a missing account or sats key falls back to an empty string, so the
     * request is still sent before RegisterTask has stored them.
     */
    private SharedPreferences connectionPrefs;

    public SendGCMRegistrationIdTask(Context context, String idPush) {
        super();
        this.context = context;
        this.idPush = idPush;
        // get credentials from shared Preferences
        connectionPrefs = context.getSharedPreferences(
                "connectionPrefs", Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(Void... arg0) {
        String responseStr = null;
        // send id to server
        try {
            IgnitedHttp ignitedHttp = new IgnitedHttp(context);
            String serverGCMUrl = context.getResources().getString(
                    R.string.send_reg_id_url);
            // The URL resource must end where query parameters can begin, since the first
            // parameter is appended with no separator.
            serverGCMUrl += PARAM_CUENTA + "="
                    + URLEncoder.encode(connectionPrefs.getString(PARAM_CUENTA, ""), "UTF-8");
            serverGCMUrl += "&" + PARAM_SATS + "="
                    + connectionPrefs.getString(PARAM_SATS, "");
            serverGCMUrl += "&"
                    + PARAM_TIPO
                    + "="
                    + context.getResources().getString(
                            R.string.android_phone);
            serverGCMUrl += "&" + PARAM_ID_PUSH + "=" + idPush;
            Log.d(TAG, "URL: " + serverGCMUrl);
            // Any failure, including one raised while building the URL, is caught below and leaves
            // responseStr null.
            IgnitedHttpResponse response = ignitedHttp.get(serverGCMUrl)
                    .expecting(HttpStatus.SC_OK).send();
            responseStr = response.getResponseBodyAsString();
        } catch (Exception e) {
            Log.w(TAG, "Connection with server error", e);
        }
        return responseStr;
    }

    @Override
    protected void onPostExecute(String responseStr) {
        Log.d(TAG, "Response: "+responseStr);
        // Check the response
        if (responseStr != null) {
            if (responseStr.length() > 0) {
                CSVParser parser = new CSVParser(responseStr, ";");
                ArrayList<SafetyResponsePair> responseValues = parser.parse();
                for (Iterator<SafetyResponsePair> iterator = responseValues
                        .iterator(); iterator.hasNext();) {
                    SafetyResponsePair pair = iterator
                            .next();
                    ServerResponseConstant enumConversion = ServerResponseConstant.UNKNOWN_KEY;
                    if (ServerResponseConstant.contains(pair.getKey())) {
                        enumConversion = ServerResponseConstant
                            .valueOf(pair.getKey());
                    }
                    // Pairs with other keys are ignored, so a body with no R pair leaves the
                    // registered flag unchanged.
                    switch (enumConversion) {
                    /*
                     * update the registered-on-server flag; an id of "-1"
                     * means the device was being unregistered
                     */
                    case R: {
                        // The outcome depends on both the reply and the id: OK with a normal id
                        // sets true and OK with "-1" sets false; any other reply sets false for a
                        // normal id and true for "-1", so an unregistration the server rejected
                        // leaves the device registered.
                        if (pair.getValues().get(0)
                                .equalsIgnoreCase("OK")) {
                            Log.d(TAG, "GOT OK");

                            if ("-1".equalsIgnoreCase(idPush)) {
                                GCMRegistrar.setRegisteredOnServer(context, false);
                            } else {
                                GCMRegistrar.setRegisteredOnServer(context, true);
                            }
                        } else {
                            Log.d(TAG, "GOT  not OK");

                            if ("-1".equalsIgnoreCase(idPush)) {
                                GCMRegistrar.setRegisteredOnServer(context, true);
                            } else {
                                GCMRegistrar.setRegisteredOnServer(context, false);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            } else {
                // Only logged here, so an empty body leaves the registered flag as it was.
                Log.d(TAG,
                        "!!! IMPORTANT - BAD REQUEST !!!!");
            }
        } else {
            // A failed request likewise leaves the flag untouched.
            Log.w(TAG, "Connection with server error");
        }
        super.onPostExecute(responseStr);
    }
}
