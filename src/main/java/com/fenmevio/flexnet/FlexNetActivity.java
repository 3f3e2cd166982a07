/*
 * Base activity that ties app-wide services into the Android lifecycle: onCreate and onResume
 * apply the application locale and handle cookie syncing, onResume binds the serial port service
 * and onPause pauses it. Subclasses register ControlProvider objects, which are reset whenever
 * setContentView swaps the layout, and map request codes to ActivityResultCallback objects that
 * onActivityResult looks up. Barcodes read over the serial port are turned into key events and
 * queued on SppKeyDispatcher. One error dialog is built in onCreate and reused by showErrorDialog.
 */
package com.fenmevio.flexnet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyCharacterMap;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fenmevio.flexnet.android.ControlAnnotationParser;
import com.fenmevio.flexnet.android.IBarcodeReadListener;
import com.fenmevio.flexnet.android.SerialPortService;
import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.web.KeyboardManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlexNetActivity extends ActionBarActivity implements IBarcodeReadListener
{
	/**
	 * Routes the error dialog's OK button to onExceptionDialogClick, so subclasses react by
	 * overriding that method rather than replacing the listener.
	 */
	class ExceptionDialogClickListener implements DialogInterface.OnClickListener 
	{
		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
			onExceptionDialogClick(dialog, which);
		}		
	}
	
	
	/**
	 * Built once in onCreate by createErrorDialogControl, so showErrorDialog only works after
	 * onCreate has run.
	 */
	private AlertDialog _exceptionDialog;

	protected Logger logger = null;
	protected ControlAnnotationParser controlParser;
	/**
	 * Kept in registration order; registerProvider uses contains, which relies on equals, to keep
	 * out duplicates.
	 */
	private List<ControlProvider> providers = new ArrayList<ControlProvider>();



	/**
	 * Keyed by request code, so registering a second callback for the same code replaces the
	 * first.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, ActivityResultCallback> resultCallbacks = new HashMap<Integer, ActivityResultCallback>();
	
	/**
	 * The logger is taken from the runtime class, so each subclass logs under its own class.
	 */
	FlexNetActivity()
	{
		logger = Logger.getLogger(this.getClass());
		controlParser = new ControlAnnotationParser(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The instance must exist before onResume and onPause call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		FlexNetApplication.getInstance().ApplicationLocale.applyCurrentLocale();
		// Only the current thread, the UI thread during onCreate, gets this handler; other threads
		// keep their own.
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler(this));
		
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate because the dialog builder and getResources need the
		// initialised activity.
		createErrorDialogControl();
	}
	
	@Override
	protected void onResume()
	{
		CookieSyncManager.getInstance().startSync();
		FlexNetApplication.getInstance().ApplicationLocale.applyCurrentLocale();

		super.onResume();
		// Bound on every resume and paired with SerialPortService.pause in onPause, so the port is
		// held only while the activity is in front.
		SerialPortService.bind(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		SerialPortService.pause(); 
		CookieSyncManager.getInstance().stopSync(); 
	}
	
	@Override
	public void setContentView(int layoutResourceId)
	{
		super.setContentView(layoutResourceId);
		// Only this int overload resets the providers; the other setContentView overloads do not
		// call resetControls.
		resetControls();
	}
	
	protected void resetControls()
	{
		for (ControlProvider provider : providers)
		{
			provider.reset();
		}
	}
	
	void registerProvider(ControlProvider provider)
	{
		if (!providers.contains(provider))
		{
			providers.add(provider);
		}
	}

	/**
	 * The view argument is ignored; this signature matches a layout onClick handler, and the
	 * keyboard is hidden from the window's root view.
	 */
	public void hideKeyboard(View view)
	{
		hideKeyboard();
	}
	
	public void hideKeyboard()
	{
		KeyboardManager.hideKeyboard(this, getWindow().getDecorView().getRootView());
	}
	
	public void showKeyboard(View view)
	{
		KeyboardManager.showKeyboard(this, view);
	}
	
	protected void setupAutoKeyboardHideForEditTextControl(EditText control)
	{
		// The existing listener is kept and called first, so hide-on-blur is added without losing
		// earlier focus handling; calling this twice on one control chains two wrappers.
		final OnFocusChangeListener previousFocusChangeListener = control.getOnFocusChangeListener();
		control.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (previousFocusChangeListener != null) previousFocusChangeListener.onFocusChange(v, hasFocus);
				if (!hasFocus) hideKeyboard();
			}
		});
	}

	protected void removeOldCookies()
	{
		// removeAllCookie clears every cookie in the WebView cookie store, not only expired ones.
		CookieManager.getInstance().removeAllCookie();		
	}
	
	private void createErrorDialogControl()
	{
		_exceptionDialog = new AlertDialog.Builder(this).create();
		_exceptionDialog.setTitle(getResources().getString(R.string.error));
		_exceptionDialog.setButton(getResources().getString(R.string.ok), new ExceptionDialogClickListener());
	}
	
	protected void showErrorDialog(String title, String message)
	{
		// These overwrite the shared dialog, so the title set in createErrorDialogControl is
		// replaced from the first call on.
		_exceptionDialog.setTitle(title);
		_exceptionDialog.setMessage(message);
		_exceptionDialog.show();
	}
	
	public void registerResultCallback(int requestCode, ActivityResultCallback callback)
	{
		resultCallbacks.put(requestCode, callback);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes with no registered callback get only the default handling done by super.
		ActivityResultCallback callback = resultCallbacks.get(requestCode);
		
		if (callback != null)
		{
			callback.onActivityResult(resultCode, data);
		}
	}
	
	@Override
	public FlexNetActivity getContext()
	{
		return this;
	}

	@Override
	public void onConnectionLost(BluetoothDevice device)
	{
		Toast.makeText(this, String.format(getString(R.string.spp_device_disconnected),
				device.getName()), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConnectionSuccessful(BluetoothDevice device)
	{
		Toast.makeText(this, String.format(getString(R.string.spp_device_connected),
				device.getName()), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onScannerDataRead(String barcode)
	{
		// The virtual keyboard map turns each barcode character into key down and up events, so
		// the scan arrives as if typed; getEvents returns null when a character cannot be produced
		// by the map.
		SppKeyDispatcher.add(
				KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).
						getEvents(barcode.toCharArray()));		
	}
	
	/**
	 * Recurses depth first: a nested group's children are set before the group itself, and vg
	 * itself is left unchanged.
	 */
	protected void enableControls(ViewGroup vg, boolean enable){
		int n = vg.getChildCount();
		View v;
		for (int i = 0; i < n; i++) {
			v = vg.getChildAt(i);
			if(v instanceof ViewGroup){
				enableControls((ViewGroup) v, enable);
			}
			v.setEnabled(enable);
		}
	}

	/**
	 * Empty hook called when the error dialog's OK button is pressed; subclasses override it to
	 * act after an error.
	 */
	public void onExceptionDialogClick(DialogInterface dialog, int which) { }
}
