package com.fenmevio.flexnet.android;

/**
 * Interface for listening to a drop down menu list click
 * 
 * @param <T>
 *            The type that is linked to each drop-down item
 */
public interface DropdownClickListener<T> {
	/**
	 * Called after the user selects a particular item
	 * 
	 * @param item
	 *            The T that was selected from the combo
 	 */
	public void itemSelected(T item);

	/**
	 * Called after the user presses the delete button of a specified item
	 * 
	 * @param item
	 *            The T for which the action was performed
	 */
	public void deleteItem(T item);
	
}
