package com.fenmevio.flexnet.android;

import com.fenmevio.flexnet.bussinesslogic.Document;

/**
 * Implemented by controls that display one Document at a time.
 */
public interface IDocumentBrowser {
	/**
	 * Shows a document in this control
	 */
	void showDocument(Document document);
}
