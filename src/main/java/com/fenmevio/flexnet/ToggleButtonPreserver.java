/*
 * Keeps a ToggleButton's checked state across preserve and restore, on top of the base class's
 * handling.
 */
package com.fenmevio.flexnet;

import android.widget.ToggleButton;

class ToggleButtonPreserver extends DefaultValuePreserver<ToggleButton> {
	private boolean checked;

	@Override
	public void preserve(ToggleButton current) {
		super.preserve(current);
		checked = current.isChecked();
	}
	
	@Override
	public void restore(ToggleButton current) {
		super.restore(current);
		current.setChecked(checked);
	}
}
