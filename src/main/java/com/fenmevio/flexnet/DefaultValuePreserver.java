/*
 * Keeps a view's visibility in preserve and sets it back in restore; each instance holds the value
 * for one view.
 */
package com.fenmevio.flexnet;

import android.view.View;

import com.fenmevio.flexnet.interfaces.IControlPreserver;

public class DefaultValuePreserver<T extends View> implements IControlPreserver<T>{
	private int visibility;
	
	
	@Override
	public void preserve(T view) {
		visibility = view.getVisibility();
	}

	@Override
	public void restore(T view) {
		view.setVisibility(visibility);
	}
}
