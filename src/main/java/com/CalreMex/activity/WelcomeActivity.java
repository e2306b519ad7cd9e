/*
 * Shows the name and email passed in the launching intent, with a button that opens
 * MainScreenActivity.
 */
package com.CalreMex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.utils.ConnectionUtil;

public class WelcomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		TextView name = (TextView) findViewById(R.id.welcome_name);
		TextView email = (TextView) findViewById(R.id.welcome_email);
		Button enter = (Button) findViewById(R.id.welcome_confirm_register);
		
		// getExtras() must be non-null. A missing key shows as the text null after the label.
		name.setText("Nombre: " + getIntent().getExtras().getString("name"));
		email.setText("Correo: " + getIntent().getExtras().getString("email"));
		
		enter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(WelcomeActivity.this,
						MainScreenActivity.class);
				startActivity(myIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.hold);
			}
		});
	}
	
    @Override
	protected void onResume() {
		// Runs on every resume, not only the first, so coming back to this screen from another one
		// triggers another sync.
		ConnectionUtil.synchronizeDataWithServer(this);
		super.onResume();
	}
}
