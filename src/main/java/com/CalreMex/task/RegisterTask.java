/*
 * Registers a user with the server on a background thread and reports the outcome to the caller
 * through a Handler. onPreExecute shows a wait dialog on the UI thread. doInBackground posts the
 * name, email and password and returns the raw response body, or null if anything fails.
 * onPostExecute dismisses the dialog, parses the body into key/value pairs and acts on each one: a
 * C pair stores the returned sats value and the account in the shared "connectionPrefs" file,
 * which the other tasks read as credentials, while R pairs and empty or missing responses become
 * handler messages.
 */
package com.CalreMex.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.CSVParser;
import com.CalreMex.R;
import com.CalreMex.helper.SafetyResponsePair;
import com.CalreMex.utils.DataBaseUtils;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.CalreMex.utils.ViewUtils;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

/**
 * Register task through the SafetyServer
 *
 */
public class RegisterTask extends AsyncTask<Void, Void, String> implements
        ServerRequestConstant {
    private static final String TAG = "RegisterTask";
    private Context context;
    /**
     * Optional: every message send below is guarded by a null check, so a null handler only loses
     * the notifications.
     */
    private Handler handler;
    private String name;
    private String email;
    private String pwd;
    private ProgressDialog progressDialog;

    public RegisterTask(Context context, Handler handler, String name,
            String email, String pwd) {
        super();
        this.name = name;
        this.email = email;
        this.pwd = pwd;
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ViewUtils.getProgressDialog(context, context
                .getResources().getString(R.string.wait_message));
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        // Stays null if any step in the try block throws, and onPostExecute turns that null into
        // message 401.
        String responseStr = null;
        // send the registration data to the server
        try {
            IgnitedHttp ignitedHttp = new IgnitedHttp(context);
            String serverRegisterUrl = context.getResources().getString(
                    R.string.register_url);
            String params = PARAM_CUENTA + "=" + URLEncoder.encode(email, "UTF-8");
            // the password goes in the POST body, out of the URL
            String body = PARAM_PASSWORD + "="
                    + URLEncoder.encode(pwd, "UTF-8");
            params += "&" + PARAM_USUARIO + "=" + URLEncoder.encode(name, "UTF-8");
            Log.d(TAG, "URL: " + serverRegisterUrl);
            // Appended with no separator of its own, so the register_url resource must already end
            // where query parameters can begin.
            serverRegisterUrl += params;
            StringEntity payload = new StringEntity(body, "UTF-8");
            // The content type matches the urlencoded body so the server can read the password
            // field from it.
            payload.setContentType("application/x-www-form-urlencoded");
            // expecting(SC_OK) declares 200 as the accepted status before send() performs the
            // request.
            IgnitedHttpResponse response = ignitedHttp.post(
                    serverRegisterUrl, payload).expecting(HttpStatus.SC_OK).send();
            responseStr = response.getResponseBodyAsString();
        } catch (Exception e) {
            progressDialog.dismiss();
            Log.w(TAG, "Connection with server error", e);
        }
        return responseStr;
    }

    @Override
    protected void onPostExecute(String responseStr) {
        Log.d(TAG, "Response: " + responseStr);
        progressDialog.dismiss();
        // check the response, only update shared preferences if all is ok
        if (responseStr != null) {
            if (responseStr.length() > 0) {
                CSVParser parser = new CSVParser(responseStr, ";");
                ArrayList<SafetyResponsePair> responseValues = parser.parse();
                // Pairs are handled in the order they were parsed, so a body holding both a C and
                // an R pair can produce two messages.
                for (Iterator<SafetyResponsePair> iterator = responseValues
                        .iterator(); iterator.hasNext();) {
                    SafetyResponsePair pair = iterator
                            .next();
                    // Starting from UNKNOWN_KEY means valueOf is only called on keys that contains
                    // accepts, since Enum.valueOf throws on an unknown name; unknown keys fall
                    // through to default.
                    ServerResponseConstant enumConversion = ServerResponseConstant.UNKNOWN_KEY;
                    if (ServerResponseConstant.contains(pair.getKey())) {
                        enumConversion = ServerResponseConstant.valueOf(pair
                                .getKey());
                    }
                    switch (enumConversion) {
                    /*
                     * Check the error and if ok save to shared preferences and
                     * trigger the callback right away
                     */
                    case C: {
                        SharedPreferences connectionPrefs = context
                                .getSharedPreferences(
                                        "connectionPrefs",
                                        Context.MODE_PRIVATE);
                        // The account saved here is the email given to the constructor, not a
                        // value from the response.
                        SharedPreferences.Editor connEditor = connectionPrefs.edit();
                        // save the returned sats value and the account
                        connEditor.putString(PARAM_SATS,
                                pair.getValues().get(0));
                        connEditor.putString(PARAM_CUENTA, email);
                        connEditor.commit();
                        // Runs after the commit, so the local tables are emptied only once the new
                        // credentials are stored.
                        DataBaseUtils.removeContentFromAllTables(context);
                        if (handler != null) {
                            Message msg = Message.obtain();
                            // Sent last, after the preferences are committed and the tables
                            // cleared, so the receiver can read the new values.
                            msg.what = 150;
                            handler.sendMessage(msg);
                        }
                        break;
                    }
                    /* if there is an error, advise the user */
                    case R: {
                        // A value of OK sends nothing; any other value sends 160 for NOEMAIL (in
                        // any letter case) and 170 for everything else, so ERROR gives 170.
                        if (!pair.getValues().get(0)
                                .equalsIgnoreCase("OK")) {
                            if (handler != null) {
                                Message msg = Message.obtain();
                                msg.what = pair.getValues().get(0)
                                        .equalsIgnoreCase("NOEMAIL") ? 160 : 170;
                                handler.sendMessage(msg);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            } else {
                // An empty body is reported with 170, the same code as an R error other than
                // NOEMAIL.
                Log.d(TAG,
                        "!!! IMPORTANT - BAD REQUEST !!!!");
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 170;
                    handler.sendMessage(msg);
                }
            }
        } else {
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 401;
                handler.sendMessage(msg);
            }
            Log.w(TAG, "Connection with server error");
        }
        super.onPostExecute(responseStr);
    }
}
