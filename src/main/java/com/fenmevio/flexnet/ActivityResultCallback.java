package com.fenmevio.flexnet;

import android.content.Intent;

/**
 * Receives the result of an activity that was started for a result.
 */
public interface ActivityResultCallback {

	/**
	 * Handles the result from another activity.
	 * @param resultCode result code returned by the activity
	 * @param data data returned by the activity
	 */
	void onActivityResult(int resultCode, Intent data);
}
