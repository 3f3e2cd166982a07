/*
 * Saves an EditText's visibility and a string copy of its text in preserve, and writes both back
 * in restore, in that order.
 */
package com.fenmevio.flexnet;

import android.widget.EditText;

import com.fenmevio.flexnet.interfaces.IControlPreserver;

class EditTextValuePreserver implements IControlPreserver<EditText> {

	private int visibility;
	private String text;
	
	@Override
	public void preserve(EditText view) {
		visibility = view.getVisibility();
		text = view.getText().toString();
	}

	@Override
	public void restore(EditText view) {
		view.setVisibility(visibility);
		view.setText(text);
	}

}
