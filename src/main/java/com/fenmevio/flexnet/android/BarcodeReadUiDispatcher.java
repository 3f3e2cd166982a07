/*
 * Relays barcode-reader callbacks for scanned data, a successful connection and a lost connection
 * from whatever thread raises them to the main looper, and from there to a target listener that
 * can be replaced. Scanned data is posted in a new Runnable that captures the string. Each
 * connection event instead reuses one shared runnable whose data field is set at posting time.
 * requestEnableBt registers a result callback on the target's activity under a fixed request code
 * before it launches the system enable-Bluetooth prompt. It then reports whether the user
 * accepted. getContext and requestEnableBt both reach the activity through the target without a
 * null check.
 */
package com.fenmevio.flexnet.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenmevio.flexnet.ActivityResultCallback;
import com.fenmevio.flexnet.FlexNetActivity;
import com.fenmevio.flexnet.bussinesslogic.Logger;

/**
 * Forwards barcode reader events to the target listener on the UI thread.
 */
class BarcodeReadUiDispatcher implements IBarcodeReadListener 
{
	/**
	 * Request code that ties the enable-Bluetooth result back to the callback registered in
	 * requestEnableBt.
	 */
	private static final int REQUEST_ENABLE_BT = 13;

	/**
	 * Bound to the main looper, so every forwarded listener call runs on the UI thread whatever
	 * thread posted it.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Read when each runnable runs, not when it is posted, so events still queued after
	 * setTarget(null) are dropped.
	 */
	private IBarcodeReadListener target;

	private BarcodeReadRunnable<String> onScannerDataRunnable = new BarcodeReadRunnable<String>()
	{
		@Override
        public void run() {
			if (target != null)
				target.onScannerDataRead(data);
        }
	};

	private BarcodeReadRunnable<BluetoothDevice> onConnectionSuccessfulRunnable = new BarcodeReadRunnable<BluetoothDevice>()
	{		
		@Override
		public void run()
		{
			if (target != null)
				target.onConnectionSuccessful(data);
		}
	};

	private BarcodeReadRunnable<BluetoothDevice> onConnectionLostRunnable = new BarcodeReadRunnable<BluetoothDevice>()
	{
		@Override
		public void run() 
		{
			if (target != null)
				target.onConnectionLost(data);
		}
	};

	public BarcodeReadUiDispatcher(IBarcodeReadListener target)
	{
		this.target = target;
	}

	public IBarcodeReadListener getTarget()
	{
		return target;
	}

	public void setTarget(IBarcodeReadListener target)
	{
		this.target = target;
	}

	public void requestEnableBt(final IAction<Boolean> action)
	{
		Logger.getLogger(getClass()).debug("BT request");

		final Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		ActivityResultCallback btDialogClosedHandler = new ActivityResultCallback()
		{
			@Override
			public void onActivityResult(int resultCode, Intent data)
			{

				if(action != null)
					action.execute(resultCode == Activity.RESULT_OK);
			}
		};

		// The callback is registered before the prompt starts, so the result delivered under
		// REQUEST_ENABLE_BT already has a handler.
		getContext().registerResultCallback(REQUEST_ENABLE_BT, btDialogClosedHandler);

		getContext().startActivityForResult(btIntent, REQUEST_ENABLE_BT);        
	}

	@Override
	public void onScannerDataRead(final String data)
	{
		// The data is handed over on the UI thread, so a later scan cannot overwrite it first.
		uiHandler.post(new Runnable()
		{
			@Override
			public void run() {
				onScannerDataRunnable.setData(data).run();
			}
		});
	}

	@Override
	public FlexNetActivity getContext()
	{
		return target.getContext();
	}

	@Override
	public void onConnectionLost(final BluetoothDevice device)
	{
		// The same runnable instance is posted each time, carrying whichever device was set last.
		uiHandler.post(onConnectionLostRunnable.setData(device));
	}

	@Override
	public void onConnectionSuccessful(final BluetoothDevice device)
	{
		uiHandler.post(onConnectionSuccessfulRunnable.setData(device));
	}

	/**
	 * Holds the value stored by setData for the next run; setData returns this so it can be set
	 * and posted in one expression.
	 */
	abstract class BarcodeReadRunnable<T> implements Runnable
	{
		protected T data;

		public Runnable setData(T data)
		{
			this.data = data;
			return this;
		}
	}
}
