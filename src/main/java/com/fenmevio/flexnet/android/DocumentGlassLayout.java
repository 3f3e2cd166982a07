/*
 * A full-size overlay that routes touches to the side document list. Edge touches go to the list
 * control while the list is closed, and a touch on the overlay while the list is open closes it.
 * The control is looked up by id in the hosting activity and cached. setDocumentModel drops that
 * cache and registers the model with the control. onEdgeTouch reads the model without a null
 * check, so a model has to be set before it runs.
 */
package com.fenmevio.flexnet.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.fenmevio.flexnet.R;
import com.fenmevio.flexnet.bussinesslogic.Utilities;

public class DocumentGlassLayout extends RelativeLayout {
	private DocumentListControl _documentControl;

	public DocumentGlassLayout(Context context) {
		super(context);
	}

	public DocumentGlassLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DocumentGlassLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only while the list is closed does it show the overlay and pass the event to the control's
	 * drag handling.
	 */
	public boolean onEdgeTouch(MotionEvent event) {
		if (!documentModel.isOpen()) {
			this.setVisibility(VISIBLE);
			return getDocumentControl().onTouchEvent(event);
		}

		return super.onTouchEvent(event);
	}

	private DocumentListControl getDocumentControl() {
		if (_documentControl == null)
			_documentControl = (DocumentListControl) ((Activity) getContext()).findViewById(R.id.document_list);
		return _documentControl;
	}

	/**
	 * It returns false after closing, so the event is not consumed. A locked list stays open
	 * unless the screen is a smartphone in portrait.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Close the open document list when touched outside of it
		if (documentModel != null && (!documentModel.isLocked() || (Utilities.isSmartphoneScreen() && !Utilities.isLandscape())) && documentModel.isOpen()) {
			documentModel.showDocumentList(false);
			return false;
		}

		return super.onTouchEvent(event);
	}

	public DocumentBrowserModel getDocumentModel() {
		return documentModel;
	}

	public void setDocumentModel(DocumentBrowserModel value) {
		_documentControl = null;
		getDocumentControl().setDocumentEventBroker(value);
		documentModel = value;
	}

	private DocumentBrowserModel documentModel;
}
