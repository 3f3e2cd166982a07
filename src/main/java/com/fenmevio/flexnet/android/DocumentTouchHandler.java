/*
 * Decides whether a gesture that starts at the right screen edge should drive the document list,
 * and forwards that gesture to the glass layout. canInterceptEdgeTouch checks only while the list
 * is available and closed, and stores the layout as the target. onTouchEvent then forwards each
 * following event to that target. initialize must run first, because it supplies the model and
 * hands it to the layout.
 */
package com.fenmevio.flexnet.android;

import android.view.MotionEvent;

import com.fenmevio.flexnet.bussinesslogic.DisplayTools;

public class DocumentTouchHandler {
	private DocumentBrowserModel model;
	private DocumentGlassLayout documentRootLayout;
	private DocumentGlassLayout targetView;

	public boolean canInterceptEdgeTouch(MotionEvent event) {
		if (!model.isAvailable())
			return false;

		if (model.isOpen())
			return false;

		if (DisplayTools.isRightEdge(event.getRawX(), event.getRawY())) {
			targetView = documentRootLayout;
			return targetView.onEdgeTouch(event);
		}

		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (targetView != null) {
			boolean result = targetView.onEdgeTouch(event);
			// Cleared on ACTION_UP or ACTION_CANCEL, so the next gesture must start at the edge again.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				targetView = null;
			}

			return result;
		}

		return false;
	}

	public void initialize(DocumentBrowserModel model, DocumentGlassLayout documentRootLayout) {
		this.model = model;
		this.documentRootLayout = documentRootLayout;
		if (documentRootLayout != null)
			documentRootLayout.setDocumentModel(model);
	}
}
