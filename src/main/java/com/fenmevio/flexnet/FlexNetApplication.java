/*
 * Application subclass that publishes itself as a static singleton, then sets up the default Realm
 * database and the documents folder at startup. It also holds observable properties for the
 * current session activity and the application locale, which activities reach through getInstance.
 * Display metrics are measured lazily and cached, and every configuration change clears the cache.
 */
package com.fenmevio.flexnet;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenmevio.flexnet.android.IApplicationLocaleManager;
import com.fenmevio.flexnet.android.LocaleNotifyProperty;
import com.fenmevio.flexnet.android.NotifyProperty;
import com.fenmevio.flexnet.bussinesslogic.DocumentLoader;

import java.io.File;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class FlexNetApplication extends Application
{
	// Single instance of this class.
	public static FlexNetApplication instance;

	private DisplayMetrics _displayMetrics;

	// Indicate current activity
	public final NotifyProperty<BaseSessionActivity> Activity = new NotifyProperty<BaseSessionActivity>(null);

	// Application locale manager
	public final IApplicationLocaleManager ApplicationLocale = new LocaleNotifyProperty(null);

	public static FlexNetApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		/*
		 * Initialize the singleton instance (this instance is used before
		 * onCreate() is complete)
		 */
		instance = this;
		super.onCreate();

		// Realm.init must run before a RealmConfiguration is built and set as the default.
		Realm.init(this);
		RealmConfiguration realmConfig = new RealmConfiguration.Builder().name("FlexNetRealm.realm").build();
		Realm.setDefaultConfiguration(realmConfig);

		// Downloaded and blob documents are kept in the app's external files folder.
		DocumentLoader.externalFilesDir = getExternalFilesDir(null) + File.separator;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Cleared so that the next getDisplayMetrics call re-measures the display after a rotation
		// or other configuration change.
		_displayMetrics = null;
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Measures on the first call after startup or a configuration change; every caller gets the
	 * same cached object, so changing its fields changes what later callers see.
	 */
	public DisplayMetrics getDisplayMetrics()
	{
		if (_displayMetrics == null)
		{
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			_displayMetrics = new DisplayMetrics();

			wm.getDefaultDisplay().getMetrics(_displayMetrics);
		}

		return _displayMetrics;
	}
}
