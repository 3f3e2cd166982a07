package com.fenmevio.flexnet.android;

/**
 * Delegate for notifying property changes
 * 
 * @param <T>
 *            the type of the field being changed
 */
public interface IPropertyChanged<T> {
	/**
	 * Event fired when the field value changed
	 * 
	 * @param oldValue
	 *            the old value
	 * @param newValue
	 *            the new value
	 */
	public void valueChanged(T oldValue, T newValue);
}
