package com.CalreMex.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.utils.ConnectionUtil;

public class AboutActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView and setFeatureInt after it, or the
		// custom title bar is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.chat_title_bar);
        // The title text lives in the title bar layout, so it can only be found after
        // setFeatureInt has inflated that layout.
        TextView titleView = (TextView)findViewById(R.id.chatTitleBarText);
        titleView.setText(getResources().getString(R.string.about));

        TextView linkNordoba = (TextView)findViewById(R.id.nordobaLink);
        linkNordoba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNordobaPage();
			}
		});
        
        TextView linkSafety= (TextView)findViewById(R.id.safetyLink);
        linkSafety.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToSafetyPage();
			}
		});
        
        // The logo shares its handler with the link text, so tapping either opens the same page.
        ImageView imgNordoba= (ImageView)findViewById(R.id.nordobaLogo);
        imgNordoba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNordobaPage();
			}
		});
        
        ImageView safetyImage= (ImageView)findViewById(R.id.safetyIcon);
        safetyImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToSafetyPage();
			}
		});
        

        Button twitterEugenio = (Button)findViewById(R.id.twitterEugenio);
        twitterEugenio.setText("@sampledev");
        twitterEugenio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
        		try{
        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=sampledev"));
        			startActivity(i);
        		}
        		catch(Exception e){
        			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/#!/sampledev")));
        		}
               
            }
        });
        
        Button twitterSafety = (Button)findViewById(R.id.twitterSafety);
        twitterSafety.setText("@sampleapp");
        twitterSafety.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
        		try{
        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=sampleapp"));
        			startActivity(i);
        		}
        		catch(Exception e){
        			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/#!/sampleapp")));
        		}
               
            }
        });
	}	

	private void goToNordobaPage(){
		Intent openWeb=new Intent(this, OpenUrlActivity.class);
		openWeb.putExtra("url", "http://www.vendor.example");
		openWeb.putExtra("title",getResources().getString(R.string.nordoba_link ));
		startActivity(openWeb);
		// This runs right after startActivity: the new page slides up while this screen holds
		// still as the exit animation.
		overridePendingTransition( R.anim.push_up_in, R.anim.hold );
	}
	
	private void goToSafetyPage(){
		Intent openWeb=new Intent(this, OpenUrlActivity.class);
		openWeb.putExtra("url", "http://www.product.example");
		openWeb.putExtra("title",getResources().getString(R.string.app_name ));
		startActivity(openWeb);
		overridePendingTransition( R.anim.push_up_in, R.anim.hold );
	}
	
	/**
	 * The sync starts on the first display too, because onResume follows onCreate.
	 */
	@Override
	protected void onResume() {
		//synchronize the data with the server
		ConnectionUtil.synchronizeDataWithServer(this);
		super.onResume();
	}
}
