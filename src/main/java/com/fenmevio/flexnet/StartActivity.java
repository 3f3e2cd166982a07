/*
 * Sends the user to the login screen when at least one logon method is configured, otherwise to
 * the login settings, then closes itself.
 */
package com.fenmevio.flexnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;

public class StartActivity extends Activity {
	public static final String AllowAutoLogin = "autoLogin";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent startActivity;
		
		if (ApplicationSettings.getInstance().getLogonMethods().size() > 0) {
			startActivity = new Intent(this, StandardLoginActivity.class);
			// The login screen reads AllowAutoLogin with a default of false, so forwarding it here
			// with a default of true allows auto-login on a plain launch.
			startActivity.putExtra(AllowAutoLogin, getIntent().getBooleanExtra(AllowAutoLogin, true));
		} else {
			startActivity = new Intent(this, LoginSettingsActivity.class);
		}
		startActivity(startActivity);
		finish();
	}
}
