package com.fenmevio.flexnet.android;

import com.fenmevio.flexnet.bussinesslogic.Document;

/**
 * Interface for handling various events for the document browser
 * 
 */
public interface IDocumentBrowserEventsListener {
	/**
	 * Event fired when a document removal is requested by the user
	 * 
	 * @param document
	 *            The document to be deleted
	 */
	void onDocumentRemoved(Document document);

	/**
	 * Event fired when the user requests a document to be viewed
	 * 
	 * @param document
	 *            The document to be viewed
	 */
	void onOpenDocument(Document document);

	/**
	 * Event fired when the user requests a document browser to be closed
	 */
	void closeDocumentBrowserRequested();

	/**
	 * Event fired when the user requests a document list to be locked or not
	 */
	void onDocumentListLockChanged(boolean isLocked);

	/**
	 * Event fired when the user requests the document list view to change state: visible/hidden
	 * 
	 * @param visible
	 *            Whether the document list is being requested to be shown or hidden
	 * @param isAnimated
	 *            Whether the change should be animated
	 */
	void onDocumentListVisibilityChanged(boolean visible, boolean isAnimated);

	/**
	 * Event fired when the document list changes its certain logic state of being available or not
	 * 
	 * @param available
	 *            If the document list is available for a user
	 */
	void onDocumentListAvailabilityChanged(boolean available);

	/**
	 * No-op implementations of every event. Subclasses, such as those in the document list adapter
	 * and control, override only the events they react to. Instances are registered with
	 * DocumentBrowserModel.addDocumentEventListener and must be removed from the same model before
	 * switching.
	 */
	public static class DocumentBrowserEventsListenerBase implements IDocumentBrowserEventsListener {
		@Override
		public void onDocumentRemoved(Document document) {
		}		

		@Override
		public void onOpenDocument(Document document) {
		}		

		@Override
		public void closeDocumentBrowserRequested() {
		}

		@Override
		public void onDocumentListLockChanged(boolean isLocked) {
		}

		@Override
		public void onDocumentListVisibilityChanged(boolean visible, boolean isAnimated) {
		}

		@Override
		public void onDocumentListAvailabilityChanged(boolean available) {
		}
	}
}
