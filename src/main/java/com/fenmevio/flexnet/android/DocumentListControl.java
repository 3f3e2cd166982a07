/*
 * Slides a side panel in from the right by changing its right margin inside a RelativeLayout. A
 * margin of 0 shows the panel fully, and the density-converted DEFAULT_MENU_MARGIN hides it. A
 * GestureDetector tracks drags and moves the margin live, and on release slideList snaps the panel
 * in or out. Sliding or moving fully in or out reports the new state through the
 * DocumentBrowserModel broker, whose lock and visibility events call back into these methods. In
 * OperationActivity, a locked panel outside smartphone portrait narrows the web view and the
 * document view layout so they sit beside it.
 */
package com.fenmevio.flexnet.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenmevio.flexnet.OperationActivity;
import com.fenmevio.flexnet.R;
import com.fenmevio.flexnet.bussinesslogic.DisplayTools;
import com.fenmevio.flexnet.bussinesslogic.Document;
import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.bussinesslogic.Utilities;

public class DocumentListControl extends LinearLayout {
	protected static final int DEFAULT_MENU_MARGIN = -300;
	private Logger logger = Logger.getLogger(DocumentListControl.class);

	public DocumentListControl(Context context) {
		super(context);
	}

	public DocumentListControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Follows a drag: rightMargin is the margin at touch-down and diff is the raw x travel. diff
	 * is subtracted because dragging right pushes the list off the right edge. The result is
	 * clamped between the hidden margin and 0. If the hidden margin converts to -300, a start of
	 * -300 with diff -100 gives -200, and diff -400 clamps to 0.
	 */
	public void moveDocumentList(int rightMargin, int diff) {
		int rightMarginLocal;

		rightMarginLocal = rightMargin - diff;
		if (rightMarginLocal > 0)
			rightMarginLocal = 0;
		else if (rightMarginLocal < DisplayTools.convertToDensityBased(DEFAULT_MENU_MARGIN)) {
			rightMarginLocal = (int) DisplayTools.convertToDensityBased(DEFAULT_MENU_MARGIN);
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		params.setMargins(0, 0, rightMarginLocal, 0);

		this.requestLayout();

		Activity activity = (Activity) getContext();
		if (activity instanceof OperationActivity) {
			if (broker.isLocked() && (!Utilities.isSmartphoneScreen() || Utilities.isLandscape())) {
				// Passes how much of the list is showing, for example -200 - (-300) = 100. The web
				// views then shrink by that amount while the list is locked outside smartphone
				// portrait.
				resizeWebViews(activity, rightMarginLocal - (int) DisplayTools.convertToDensityBased(DEFAULT_MENU_MARGIN));
			}
		}
	}

	/**
	 * Sets the right margin of both the operation web view and the document view layout to diff
	 * pixels, so they end where the list begins.
	 */
	private void resizeWebViews(Activity activity, int diff) {
		WebView webView = (WebView) activity.findViewById(R.id.operation_webview);
		RelativeLayout viewLayout = (RelativeLayout) activity.findViewById(R.id.document_viewLayout);
		this.requestLayout();
		((MarginLayoutParams) webView.getLayoutParams()).rightMargin = diff;
		((MarginLayoutParams) viewLayout.getLayoutParams()).rightMargin = diff;
	}

	private void slideList() {
		// Snaps to whichever side is nearer. With a hidden margin of -300 the threshold is -150,
		// so a margin of -100 slides in and -200 slides out.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		// if over the middle slide in
		if (params.rightMargin > (DisplayTools.convertToDensityBased(DEFAULT_MENU_MARGIN) / 2)) {
			logger.debug("In");
			slideDocumentListIn();
		} else {// slide out
			logger.debug("Out");
			slideDocumentListOut();
		}
	}

	private void slideDocumentList(final int oldRightMargin, final int newRightMargin) {
		// the list is already where it needs to be
		if (oldRightMargin == newRightMargin) {
			return;
		}

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		// Each frame interpolates the margin linearly and reapplies the params. The list therefore
		// moves through layout rather than through a drawing transform.
		final Animation slidingAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.rightMargin = (int) (oldRightMargin * (1 - interpolatedTime) + newRightMargin * interpolatedTime);
				DocumentListControl.this.setLayoutParams(params);
			}
		};

		// The duration is twice the distance after convertToUniversal. For example, a distance
		// that converts to 300 gives 600 ms.
		int duration = (int) (DisplayTools.convertToUniversal(Math.abs(oldRightMargin - newRightMargin)) * 2);
		slidingAnimation.setDuration(duration);

		this.startAnimation(slidingAnimation);
		((View) this.getParent()).invalidate();
	}

	/**
	 * Animates to margin 0 and reports the list as shown. When the list is locked outside
	 * smartphone portrait, the web views are narrowed by the full list width at once rather than
	 * following the animation.
	 */
	public void slideDocumentListIn() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		slideDocumentList(params.rightMargin, 0);
		broker.showDocumentList(true);
		if (broker.isLocked() && (!Utilities.isSmartphoneScreen() || Utilities.isLandscape()) && getContext() instanceof OperationActivity)
			resizeWebViews((Activity) getContext(), -(int) DisplayTools.convertToDensityBased(DEFAULT_MENU_MARGIN));
	}

	/**
	 * Animates to the hidden margin and reports the list as hidden, leaving the web view margins
	 * as they are.
	 */
	public void slideDocumentListOut() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		slideDocumentList(params.rightMargin, (int) DisplayTools.convertToDensityBased(DEFAULT_MENU_MARGIN));
		broker.showDocumentList(false);
	}

	private void moveDocumentList(int newRightMargin) {
		// Cancels any running slide, so its next frame doesn't overwrite the margin set here.
		this.clearAnimation();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		params.rightMargin = newRightMargin;
		this.setLayoutParams(params);
	}

	public void moveDocumentListIn() {
		moveDocumentList(0);
		broker.showDocumentList(true);
	}

	public void moveDocumentListOut() {
		moveDocumentList((int) DisplayTools.convertToDensityBased(DEFAULT_MENU_MARGIN));
		broker.showDocumentList(false);
	}

	/**
	 * Always returns true, so the control keeps receiving the rest of the gesture after the down
	 * event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ensureDetector();
		detector.onTouchEvent(event);
		return true;
	}

	private void ensureDetector() {
		if (detector == null) {
			// Created lazily on the first touch. ACTION_UP ends the drag and snaps the list
			// through slideList, whatever the detector itself returned.
			detector = new GestureDetector(getContext(), new DocumentGestureListener()) {
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					boolean value = super.onTouchEvent(event);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						manipulating = false;
						slideList();
						return true;
					}
					return value;
				}
			};
		}
	}

	private class DocumentGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Records the margin at touch-down, and every later scroll offsets from this fixed
			// start.
			start_x = ((RelativeLayout.LayoutParams) DocumentListControl.this.getLayoutParams()).rightMargin;
			manipulating = true;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (e1 != null && e2 != null) {
				// Uses the total travel since the down event rather than distanceX.
				// moveDocumentList therefore gets the start margin minus the whole drag.
				int diff = (int) (e2.getRawX() - e1.getRawX());

				moveDocumentList(start_x, diff);
				return true;
			} else
				return false;
		}

		private int start_x;
	}

	/**
	 * Moves the listener from the old broker to the new one. With a non-null broker, it also wires
	 * the list view for drags and item clicks.
	 */
	public void setDocumentEventBroker(DocumentBrowserModel broker) {
		if (this.broker != null)
			this.broker.removeDocumentEventListener(listener);
		this.broker = broker;
		if (broker != null) {
			broker.addDocumentEventListener(listener);

			// Add touch event to the documents list
			ListView documentListView = (ListView) ((Activity) getContext()).findViewById(R.id.document_list_view);
			// Returning false lets the ListView still scroll and deliver item clicks while the
			// drag is tracked here.
			documentListView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent e) {
					onTouchEvent(e);
					return false;
				}
			});

			documentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// An unlocked list hides when an item is picked. A locked list stays open
					// while the document opens.
					if (!broker.isLocked()) {
						broker.showDocumentList(false);
					}
					Document document = (Document) parent.getItemAtPosition(position);
					broker.openDocument(document);
				}
			});
		}
	}

	private IDocumentBrowserEventsListener.DocumentBrowserEventsListenerBase listener = new IDocumentBrowserEventsListener.DocumentBrowserEventsListenerBase() {
		@Override
		public void onDocumentListLockChanged(boolean isLocked) {
			Context context = getContext();
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				ImageButton imageButton = (ImageButton) activity.findViewById(R.id.document_list_pin_button);
				imageButton.setImageResource(isLocked ? R.drawable.ic_lock_outline_white_24dp : R.drawable.ic_lock_open_white_24dp);

				if (activity instanceof OperationActivity) {
					if (isLocked && (!Utilities.isSmartphoneScreen() || Utilities.isLandscape())) {
						int diff = -(int) DisplayTools.convertToDensityBased(DEFAULT_MENU_MARGIN);
						resizeWebViews(activity, diff);

					}
					if (!isLocked)
						resizeWebViews(activity, 0);
				}
			}
		}

		@Override
		public void onDocumentListVisibilityChanged(boolean visible, boolean isAnimated) {
			if (visible) {
				if (isAnimated)
					slideDocumentListIn();
				else
					moveDocumentListIn();
			} else {
				if (isAnimated)
					slideDocumentListOut();
				else
					moveDocumentListOut();
			}
		}
	};
	
	private DocumentBrowserModel broker;
	
	private GestureDetector detector;

	/**
	 * True from touch-down until ACTION_UP.
	 */
	boolean manipulating;
}
