/*
 * Host-side actions for documents: navigating to one, pin state and document button visibility.
 */
package com.fenmevio.flexnet;

import com.fenmevio.flexnet.bussinesslogic.Document;

public interface IDocumentHost {
	void navigateToDocument(Document document);
	void onSetPinState(boolean isPinned);
	void toggleDocumentButton(boolean isVisible);
	void showDocumentButton(boolean isVisible);
}
