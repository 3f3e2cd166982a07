package com.fenmevio.flexnet.android;

/**
 * Contains all the possible states of a FlexPart.
 */
public enum FlexPartLoadingStatus {
	/**
	 * The flex part has not finished loading yet but is still being loaded.
	 */
	IS_LOADING,
	/**
	 * The flex part finished to load successfully.
	 */
	IS_FINISHED_LOADING,
	/**
	 * The flex part failed to load.
	 */
	FAILED_TO_LOAD
}
