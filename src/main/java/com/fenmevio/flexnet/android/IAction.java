package com.fenmevio.flexnet.android;

/**
 * One-argument callback, as an abstract class.
 */
public abstract class IAction<T> {
	/**
	 * Executes the action
	 * 
	 * @param obj
	 *            an object that is available for the execution
	 */
	public abstract void execute(T obj);
}
