/*
 * Paired calls on a control of type T: preserve, then restore.
 */
package com.fenmevio.flexnet.interfaces;

public interface IControlPreserver<T> {
	void preserve(T control);
	void restore(T control);
}
