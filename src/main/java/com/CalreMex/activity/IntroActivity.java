/*
 * Drives the intro screen: a four-screen horizontal pager whose last screen (index 3) holds the
 * login and registration forms, kept in step with a row of radio tabs in both directions. The
 * confirm buttons check the form input locally, then start a LoginTask or RegisterTask that is
 * given the shared IntroHandler. The handler's message codes either write error text into the
 * matching form or, on success, store the remember-password choice and open the next activity.
 * When started with a "response" extra, it may show an error dialog, moves to the form screen and
 * resets several values in the "connectionPrefs" preferences. Each resume asks ConnectionUtil to
 * synchronize with the server.
 */
package com.CalreMex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CalreMex.HorizontalPager;
import com.CalreMex.HorizontalPager.OnScreenSwitchListener;
import com.CalreMex.R;
import com.CalreMex.task.LoginTask;
import com.CalreMex.task.RegisterTask;
import com.CalreMex.utils.ConnectionUtil;
import com.CalreMex.utils.GeneralConstant;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.CalreMex.utils.StringUtils;
import com.CalreMex.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Implementing the two constant interfaces lets CONST_REMEMBER_PASSWORD, PARAM_SATS and similar
 * constants be used unqualified, both here and inside the static IntroHandler.
 */
public class IntroActivity extends Activity implements GeneralConstant, ServerRequestConstant {
    // Private Members
    private static final String TAG = "IntroActivity";

    // View
    private Button buttonRegistrar;
    /**
     * Registrar and Entrar sit on the intro screens; each jumps to the form screen and selects its
     * panel there.
     */
    private Button buttonEntrar;
    private EditText email;
    private EditText password;
    /**
     * name and email_dir are read again by IntroHandler when registration succeeds, to pass them
     * to WelcomeActivity, so they still need to hold the submitted values at that point.
     */
    private EditText name;
    private EditText email_dir;
    private EditText email_conf;
    private EditText pass_reg;
    /**
     * checkBox belongs to the login panel and checkBox_reg to the registration panel; on success
     * the handler stores the checkbox of the form that was submitted under
     * CONST_REMEMBER_PASSWORD.
     */
    private CheckBox checkBox;
    private CheckBox checkBox_reg;
    /**
     * error_message receives login-side errors, including handler codes 100 to 130 and 400;
     * error_message_reg receives registration errors and codes 160, 170 and 401.
     */
    private TextView error_message;
    private TextView error_message_reg;
    /**
     * These are the two form panels; activateRegister and activateEnter leave exactly one of them
     * visible.
     */
    private RelativeLayout tab_register;
    private RelativeLayout tab_enter;
    private Button tabRegistrar;
    private Button tabEntrar;
    private RadioGroup radioGroup;
    /**
     * Hidden together with the two intro buttons while the pager is on the form screen.
     */
    private LinearLayout introButtonLayout;

    // Activity
    private Activity activity;

    // Custom Horizontal Pager
    private HorizontalPager pager;

    // Handler
    private IntroHandler sendLoginInfoHandler = new IntroHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Log.d(TAG, "onCreate()");
        // Kept so the listeners and the preference code below can reach the activity as a plain
        // Activity.
        activity = this;

        // Pager
        pager = (HorizontalPager) findViewById(R.id.horizontal_pager);
        // Every screen switch updates the checked tab and the visibility of the intro buttons
        // through onScreenSwitchListener.
        pager.setOnScreenSwitchListener(onScreenSwitchListener);

        // Get intent
        if (getIntent().hasExtra("response")) {
            // The extra is cast to the ServerResponseConstant enum, which is why the switch below
            // can use its constant names.
            ServerResponseConstant type = (ServerResponseConstant) getIntent().getSerializableExtra("response");
            Log.d(TAG, "intent extra response : " + type);
            SharedPreferences connectionPrefs = activity.getSharedPreferences("connectionPrefs", Activity.MODE_PRIVATE);
            Editor editor = connectionPrefs.edit();

            // Each handled value moves the pager to the form screen. NOEMAIL and NOPWD also show
            // an error dialog first, while LOGOUT only moves the pager.
            switch(type) {
                case NOEMAIL:
                    ViewUtils.errorDialog(activity, activity.getResources().getString(R.string.registration_error));
                    pager.setCurrentScreen(3,true);
                    break;
                case NOPWD:
                    ViewUtils.errorDialog(activity, activity.getResources().getString(R.string.session_error_message));
                    pager.setCurrentScreen(3,true);
                    break;
                case LOGOUT:
                    pager.setCurrentScreen(3,true);
                    break;
                // Other values leave the pager where it is, but they still reach the preference
                // reset below.
                default:
                    break;
            }
            // This runs for any response value: DISC and remember-password become false and
            // PARAM_SATS becomes empty, saved synchronously by commit. Because DISC is now false,
            // a later login success goes to MainScreenActivity unless something sets DISC again.
            editor.putBoolean(ServerResponseConstant.DISC.toString(), false);
            editor.putBoolean(CONST_REMEMBER_PASSWORD, false);
            editor.putString(PARAM_SATS, "");
            editor.commit();
        }

        // Button Layout
        introButtonLayout = (LinearLayout) findViewById(R.id.buttons);

        // Tab buttons
        radioGroup = (RadioGroup) findViewById(R.id.tabs);
        // A tab change moves the pager, and a pager move checks the tab again, so the two
        // listeners keep each other in step.
        radioGroup.setOnCheckedChangeListener(onCheckedChangedListener);

        // Buttons
        buttonRegistrar = (Button) findViewById(R.id.button_registrar);
        buttonEntrar = (Button) findViewById(R.id.button_entrar);

        // Buttons
        Button confirmRegister = (Button) findViewById(R.id.page_four_confirm_register);
        // The confirm buttons only validate the form; no request is sent while validation fails.
        Button confirmLogin = (Button) findViewById(R.id.page_four_confirm_login);

        // Tab Options
        tabRegistrar = (Button) findViewById(R.id.page_four_tab_register);
        tabEntrar = (Button) findViewById(R.id.page_four_tab_enter);

        // Entrar
        email = (EditText) findViewById(R.id.page_four_email);
        password = (EditText) findViewById(R.id.page_four_password);

        // Registrar
        name = (EditText) findViewById(R.id.page_four_name);
        email_dir = (EditText) findViewById(R.id.page_four_email_dir);
        email_conf = (EditText) findViewById(R.id.page_four_email_conf);
        pass_reg = (EditText) findViewById(R.id.page_four_pass_reg);

        // Error Message
        error_message = (TextView) findViewById(R.id.error_message);

        // Checkbox
        checkBox_reg = (CheckBox) findViewById(R.id.page_four_checkBox_reg);
        error_message_reg = (TextView) findViewById(R.id.error_message_reg);
        checkBox = (CheckBox) findViewById(R.id.page_four_checkBox);

        // Tabs
        tab_register = (RelativeLayout) findViewById(R.id.tab_register);
        tab_enter = (RelativeLayout) findViewById(R.id.tab_enter);

        // On Click Listener -- onClick
        buttonEntrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentScreen(3, true);
                activateEnter();
            }
        });

        // Moves to the form screen, then shows the registration panel.
        buttonRegistrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentScreen(3, true);
                activateRegister();
            }
        });

        // The tab buttons only swap the panel; the pager stays on the form screen.
        tabRegistrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activateRegister();
            }
        });

        tabEntrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activateEnter();
            }
        });

        confirmRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRegisterInput();
            }
        });

        confirmLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkEnterInput();
            }
        });

        // Touching the form page hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so the layout's normal touch handling still runs.
        final LinearLayout formPage = (LinearLayout) findViewById(R.id.page_four);
        formPage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                ViewUtils.hideKeyboard(IntroActivity.this, view);
                return false;
            }
        });
    }

    /**
     * Checks if registration if filled and send the information
     */
    private void checkRegisterInput() {
        // Cleared first so that an earlier message does not remain once the input passes or a new
        // error replaces it.
        error_message_reg.setText("");
        // The checks run in a fixed order and only the first failure is shown. For example, a
        // filled form with the name "Al" fails on name length (2 < 3) even when the email is also
        // invalid.
        if(name.getText().toString().equals("") || email_dir.getText().toString().equals("")
                || email_conf.getText().toString().equals("") || pass_reg.getText().toString().equals("")) {
            error_message_reg.setText(getResources().getString(R.string.error_fields));
        } else if(name.getText().toString().length() < 3) {
            error_message_reg.setText(getResources().getString(R.string.min_name_size));
        } else if(!StringUtils.isEmailValid(email_dir.getText().toString())) {
            error_message_reg.setText(getResources().getString(R.string.error_email));
        } else if(!email_dir.getText().toString().equals(email_conf.getText().toString())) {
            error_message_reg.setText(getResources().getString(R.string.error_different_emails));
        } else if(pass_reg.getText().toString().length() < 5) {
            error_message_reg.setText(getResources().getString(R.string.min_pass_size));
        } else if(pass_reg.getText().toString().contains(" ")) {
            error_message_reg.setText(getResources().getString(R.string.no_space_allowed));
        } else {
            // Connectivity is checked before the task is created. The task gets the field values
            // as they are now and reports back through sendLoginInfoHandler, whose registration
            // cases write to error_message_reg or open WelcomeActivity.
            if(ConnectionUtil.isConnected(this)) {
                new RegisterTask(this, sendLoginInfoHandler, name.getText().toString(), email_dir.getText().toString(), pass_reg.getText().toString()).execute();
            } else {
                error_message_reg.setText(getResources().getString(R.string.nointernet_send_error));
            }
        }
    }

    /**
     * Checks if login is filled and send the information
     */
    private void checkEnterInput() {
        error_message.setText("");
        // Login checks only that both fields are filled and that the email is well formed; the
        // password length rule from registration does not apply here.
        if(email.getText().toString().equals("") || password.getText().toString().equals("")) {
            error_message.setText(getResources().getString(R.string.error_fields));
        } else if(!StringUtils.isEmailValid(email.getText().toString())) {
            error_message.setText(getResources().getString(R.string.error_email));
        } else {
            // On success the handler's login case stores checkBox and leaves this activity; the
            // failure codes write into error_message.
            if(ConnectionUtil.isConnected(this)) {
                new LoginTask(this, sendLoginInfoHandler, email.getText().toString(), password.getText().toString()).execute();
            } else {
                error_message.setText(getResources().getString(R.string.nointernet_send_error));
            }
        }
    }

    /**
     * The register tab uses the right-hand purple background and the enter tab the left-hand grey
     * one; activateEnter is the exact mirror.
     */
    private void activateRegister() {
        tab_enter.setVisibility(View.GONE);
        tab_register.setVisibility(View.VISIBLE);

        tabRegistrar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_purple_button_right));
        tabRegistrar.setTextColor(getResources().getColor(R.color.white));
        tabEntrar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey_button_left));
        tabEntrar.setTextColor(getResources().getColor(R.color.grey_text));
    }

    private void activateEnter() {
        tab_enter.setVisibility(View.VISIBLE);
        tab_register.setVisibility(View.GONE);

        tabEntrar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_purple_button_left));
        tabEntrar.setTextColor(getResources().getColor(R.color.white));
        tabRegistrar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey_button_right));
        tabRegistrar.setTextColor(getResources().getColor(R.color.grey_text));
    }

    /**
     * Synchronization is started before super.onResume; the other activities here do the same.
     */
    @Override
    protected void onResume() {
        ConnectionUtil.synchronizeDataWithServer(this);
        super.onResume();
    }

    /**
     * Button Click Listener on Top Tabs
     */
    private final OnCheckedChangeListener onCheckedChangedListener =
            new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Tabs radio_btn_0 to radio_btn_3 map to pager screens 0 to 3; any other id is
                    // ignored.
                    switch (checkedId) {
                        case R.id.radio_btn_0:
                            pager.setCurrentScreen(0, true);
                            break;
                        case R.id.radio_btn_1:
                            pager.setCurrentScreen(1, true);
                            break;
                        case R.id.radio_btn_2:
                            pager.setCurrentScreen(2, true);
                            break;
                        case R.id.radio_btn_3:
                            pager.setCurrentScreen(3, true);
                            break;
                    }
                }
            };

    private final OnScreenSwitchListener onScreenSwitchListener = new OnScreenSwitchListener() {
        @Override
        public void onScreenSwitched(int screen) {

            // Screens 0 to 2 show the intro buttons and their layout, while screen 3, the form,
            // hides them with INVISIBLE so they keep their space. Any other index changes nothing.
            switch (screen) {
                case 0:
                    radioGroup.check(R.id.radio_btn_0);
                    buttonRegistrar.setVisibility(View.VISIBLE);
                    buttonEntrar.setVisibility(View.VISIBLE);
                    introButtonLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    radioGroup.check(R.id.radio_btn_1);
                    buttonRegistrar.setVisibility(View.VISIBLE);
                    buttonEntrar.setVisibility(View.VISIBLE);
                    introButtonLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    radioGroup.check(R.id.radio_btn_2);
                    buttonRegistrar.setVisibility(View.VISIBLE);
                    buttonEntrar.setVisibility(View.VISIBLE);
                    introButtonLayout.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    radioGroup.check(R.id.radio_btn_3);
                    buttonRegistrar.setVisibility(View.INVISIBLE);
                    buttonEntrar.setVisibility(View.INVISIBLE);
                    introButtonLayout.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    /**
     * IntroHandler
     */
    static class IntroHandler extends Handler {
        /**
         * A weak reference lets the activity be collected even while a task still holds this
         * handler; a message that arrives after that is dropped by the null check below.
         */
        private final WeakReference<IntroActivity> mActivity;

        public IntroHandler(IntroActivity activity) {
            mActivity = new WeakReference<IntroActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            IntroActivity activity = mActivity.get();
            if (activity != null) {
                // Codes 100 to 130 and 400 belong to the login form, and codes 150 to 170 and 401
                // belong to the registration form. Unknown codes are ignored.
                switch (msg.what) {
                    case 130:
                        // A bad request
                        activity.error_message.setText(activity.getResources().getString(R.string.badrequest));
                        break;
                    case 110:
                        // Authorization error
                        activity.error_message.setText(activity.getResources().getString(R.string.session_error_message));
                        break;
                    case 120:
                        // Password error
                        activity.error_message.setText(activity.getResources().getString(R.string.nopwd));
                        break;
                    // Shows the no-internet text on the login panel; case 401 shows the same text
                    // on the registration panel.
                    case 400:
                        activity.error_message.setText(activity.getResources().getString(R.string.nointernet_send_error));
                        break;
                    case 100:
                        // User logged in
                        SharedPreferences connectionPrefs = activity.getSharedPreferences("connectionPrefs", Activity.MODE_PRIVATE);
                        Editor editor = connectionPrefs.edit();
                        // The login checkbox decides the stored remember-password flag.
                        editor.putBoolean(CONST_REMEMBER_PASSWORD,activity.checkBox.isChecked());
                        editor.commit();
                        // DISC, which defaults to false, chooses HandicappedActivity over
                        // MainScreenActivity. Both branches finish this activity, so Back does not
                        // return to the intro.
                        if (connectionPrefs.getBoolean(ServerResponseConstant.DISC.toString(), false)) {
                            Intent intent = new Intent(activity, HandicappedActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                            activity.finish();
                        } else {
                            Intent intent = new Intent(activity, MainScreenActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                            activity.finish();
                        }
                        break;
                    case 150:
                        // User registered
                        SharedPreferences connectionPrefs2 = activity.getSharedPreferences("connectionPrefs", Activity.MODE_PRIVATE);
                        Editor editor2 = connectionPrefs2.edit();
                        // Registration stores the registration checkbox instead of the login one.
                        editor2.putBoolean(CONST_REMEMBER_PASSWORD,activity.checkBox_reg.isChecked());
                        editor2.commit();
                        Intent intent = new Intent(activity, WelcomeActivity.class);
                        // Passes the name and email typed in the registration form. This case does
                        // not call finish, so IntroActivity stays in the back stack below
                        // WelcomeActivity.
                        intent.putExtra("name", activity.name.getText().toString());
                        intent.putExtra("email", activity.email_dir.getText().toString());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                        break;
                    case 160:
                        // Email already registered
                        activity.error_message_reg.setText(activity.getResources().getString(R.string.already_exists_email));
                        break;
                    case 170:
                        activity.error_message_reg.setText(activity.getResources().getString(R.string.badrequest));
                        break;
                    case 401:
                        activity.error_message_reg.setText(activity.getResources().getString(R.string.nointernet_send_error));
                        break;
                }
            }
        }
    }
}
