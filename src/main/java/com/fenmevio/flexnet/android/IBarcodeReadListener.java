package com.fenmevio.flexnet.android;

import android.bluetooth.BluetoothDevice;

import com.fenmevio.flexnet.FlexNetActivity;

public interface IBarcodeReadListener {
	/**
	 * Notifies the scanner connection succeeded 
	 */
	public void onConnectionSuccessful(BluetoothDevice device);

	/**
	 * Notifies the scanner connection was lost
	 */
	public void onConnectionLost(BluetoothDevice device);

	/**
	 * Notifies the scanner data was read
	 * 
	 * @param barcodeInput
	 *            the data from the scanner read
	 */
	public void onScannerDataRead(String barcodeInput);

	/**
	 * Gets the context in case we need to execute something on the UI thread
	 * 
	 * @return the context in case we need to execute something on the UI thread
	 */
	public FlexNetActivity getContext();

	/**
	 * No-op defaults so a listener overrides only what it needs. getContext returns null unless
	 * overridden, so callers must expect null.
	 */
	public static class BarcodeReadListenerBase implements IBarcodeReadListener {
		@Override
		public void onConnectionSuccessful(BluetoothDevice device) {
		}

		@Override
		public void onConnectionLost(BluetoothDevice device) {
		}

		@Override
		public void onScannerDataRead(String barcodeInput) {
		}

		@Override
		public FlexNetActivity getContext() {
			return null;
		}
	}
}
