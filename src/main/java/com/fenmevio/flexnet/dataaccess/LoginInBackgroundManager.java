package com.fenmevio.flexnet.dataaccess;

import android.widget.Toast;

import com.fenmevio.flexnet.BaseSessionActivity;
import com.fenmevio.flexnet.R;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.LoginData;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;

/**
 * The purpose of the class is to standardize in background login activity between different classes that deal with sessions
 */
public class LoginInBackgroundManager {
	/**
	 * Executes login of standard type in background using login data from settings
	 * 
	 * @param activity	Visual activity from which repository will get ApplicationContext
	 * @return			If data in settings table suggests possibility for background login, method returns true and executes logon through {@link UserRepository#signIn(LoginData)},
	 * 		otherwise it suggests immediate session error handling in {@link BaseSessionActivity#onSessionExpired()} and returns false
	 */
	public static boolean loginInBackground(BaseSessionActivity activity){
		UserRepository repository = new UserRepository(activity);
		ApplicationSettings applicationSettings = ApplicationSettings.getInstance();
		
		LogonMethod logonMethod = applicationSettings.getCurrentLoginMethod();
		// Only standard logins with remember-me are replayed, because only they use the stored
		// name and password.
		if (logonMethod == LogonMethod.STANDARD && applicationSettings.isRememberMe())
		{
			String username = applicationSettings.getLoginName();
			String password = applicationSettings.getPassword();
			// The toast shows before signing in. Returning true only means sign-in was started,
			// not that it succeeded.
			Toast.makeText(activity, R.string.session_timeout, Toast.LENGTH_SHORT).show(); 
			repository.signIn(LoginData.getStandardLoginData(username, password));
			return true;
		}
		
		activity.onSessionExpired();
		return false;
	}
}
