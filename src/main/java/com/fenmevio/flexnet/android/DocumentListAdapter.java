/*
 * Binds Document items to list rows that show a title, a thumbnail and a delete button, and
 * highlights the row of the currently opened document. setDocumentEventBroker subscribes an
 * internal listener to the DocumentBrowserModel. When a document is opened, that listener records
 * it, scrolls it into view and repaints the visible rows. saveScrollPosition stores the first
 * visible row and its pixel offset in static fields, and loadScrollPosition restores them after
 * the next layout pass. loadScrollPosition reads the item count from the ListView's own adapter.
 */
package com.fenmevio.flexnet.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevio.flexnet.R;
import com.fenmevio.flexnet.bussinesslogic.Document;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class DocumentListAdapter extends ArrayAdapter<Document> {

	public DocumentListAdapter(Context context, int textViewResourceId, List<Document> objects, ListView view) {
		super(context, textViewResourceId, objects);
		this.view = view;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Reuses the recycled row when one is given. Otherwise it inflates a new row without
		// attaching it to a parent.
		View v = view;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.document_list_item, null);
		}

		final Document document = getItem(position);
		if (document != null) {
			// Set the adapter property
			document.setAdapter(this);

			TextView textView = (TextView) v.findViewById(R.id.list_item_text);
			if (textView != null)
				textView.setText(document.getTitle());

			ImageView imageView = (ImageView) v.findViewById(R.id.list_item_thumbnail);
			if (imageView != null) {
				Bitmap bitmap = document.getThumbnail();

				// handle the case when there is no thumbnail
				if (bitmap == null) {
					// INVISIBLE keeps the thumbnail's space in the row layout, unlike GONE.
					imageView.setVisibility(View.INVISIBLE);
				} else {
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				}
			}

			// Rows are recycled, so the transparent branch clears a highlight left over from
			// another document. The highlight shows only for the current document, and only while
			// the model reports the document screen.
			if (document == _currDocument && model != null && model.isOnDocumentScreen()) {
				v.setBackgroundColor(v.getResources().getColor(R.color.ds_control_medium));
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		// The button's tag carries the document. The click handler reads it back, tells the model,
		// and then removes it from this adapter.
		ImageView imageView = (ImageView) v.findViewById(R.id.list_item_delete);
		imageView.setTag(document);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Document deletedDocument = (Document) v.getTag();
				if (model != null && deletedDocument != null)
					model.removeDocument(deletedDocument);

				remove(deletedDocument);
			}
		});

		return v;
	}

	public LinkedList<Document> getAll() {
		LinkedList<Document> list = new LinkedList<Document>();
		for (int i = 0; i < this.getCount(); i++)
			list.addLast(this.getItem(i));

		return list;
	}

	public void addAllElements(Collection<Document> collection) {
		for (Document document : collection) {
			add(document);
		}
	}

	/**
	 * The scan uses equals, so each call makes one comparison per item. Inserting at getCount puts
	 * the document at the end.
	 */
	public void appendUnique(Document document) {
		int last = this.getCount();

		// Check if the document is unique. If not, we don't append it.
		for (int i = 0; i < last; i++) {
			if (document.equals(this.getItem(i))) {
				return;
			}
		}

		// Append the document
		this.insert(document, last);
	}

	/**
	 * Records the opened document and repaints the rows already on screen directly, rather than
	 * waiting for getView to rebind them.
	 */
	private IDocumentBrowserEventsListener listener = new IDocumentBrowserEventsListener.DocumentBrowserEventsListenerBase() {
		@Override
		public void onOpenDocument(Document document) {
			_currDocument = document;
			int position = getPosition(document);
			int firstPosition = DocumentListAdapter.this.view.getFirstVisiblePosition();
			int lastPositon = DocumentListAdapter.this.view.getLastVisiblePosition();
			// Because the checks use <= and >=, a document in the first or last visible row also
			// triggers a scroll.
			if (position <= firstPosition || position >= lastPositon)
				DocumentListAdapter.this.view.smoothScrollToPosition(position);

			// Child views are indexed from the first visible position. With first visible 5 and
			// the document at 7, child 2 is highlighted and every other child gets the theme's
			// selectableItemBackground.
			int diff = position - DocumentListAdapter.this.view.getFirstVisiblePosition();

			for (int i = 0; i < DocumentListAdapter.this.view.getChildCount(); i++) {
				View view = DocumentListAdapter.this.view.getChildAt(i);
				if (i == diff && (model != null && model.isOnDocumentScreen())) 
					view.setBackgroundColor(view.getResources().getColor(R.color.ds_control_medium));
				else {
					int[] attrs = new int[] { R.attr.selectableItemBackground };
					TypedArray ta = getContext().obtainStyledAttributes(attrs);
					int selectableItemBackground = ta.getResourceId(0, 0);
					view.setBackgroundResource(selectableItemBackground);
					ta.recycle();
				}
			}
		}

		@Override
		public void closeDocumentBrowserRequested() {
			_currDocument = null;
		}
	};

	/**
	 * Unregisters from the previous model before subscribing, so switching models doesn't leave
	 * the listener on the old one. Passing null just detaches.
	 */
	public void setDocumentEventBroker(DocumentBrowserModel model) {
		if (this.model != null)
			this.model.removeDocumentEventListener(listener);
		this.model = model;
		if (this.model != null)
			this.model.addDocumentEventListener(listener);
	}

	public void loadScrollPosition() {
		// Child rows exist only after layout, so the scroll waits for the next global layout. The
		// done flag and the listener removal limit it to one scroll.
		if (view.getAdapter().getCount() > 0)
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				private boolean done = false;
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (!done) {
						DocumentListAdapter.this.view.smoothScrollToPositionFromTop(scrollPosition, scrollPixels, 0);
						done = true;
					}
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
	}

	public void saveScrollPosition() {
		int childCount = this.view.getChildCount();
		// Example: row 4 scrolled up by 20 px saves 4 and -20, and loadScrollPosition passes these
		// to smoothScrollToPositionFromTop. With no children, the previous values are kept.
		if (childCount > 0) {
			// We need to save both the first visible position and the distance
			// in pixels
			scrollPosition = this.view.getFirstVisiblePosition();
			View firstView = this.view.getChildAt(0);
			scrollPixels = firstView.getTop();
		}
	}

	protected Document _currDocument;
	private DocumentBrowserModel model;
	private ListView view;
	/**
	 * These are static, so one saved position is shared by every adapter instance and outlives any
	 * single adapter.
	 */
	private static int scrollPosition;
	private static int scrollPixels;
}
