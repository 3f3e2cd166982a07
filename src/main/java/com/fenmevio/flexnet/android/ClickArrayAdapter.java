/*
 * List adapter that tags both the row and its button with the row's item. Two shared click
 * listeners read that tag back. A row tap is reported as itemSelected and a button tap as
 * deleteItem, both to one DropdownClickListener. Every getView call inflates a new row and ignores
 * convertView.
 */
package com.fenmevio.flexnet.android;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fenmevio.flexnet.R;

import java.util.List;

class ClickArrayAdapter<T> extends ArrayAdapter<T>
{
	private DropdownClickListener<T> listener = null;
	private final Context context;
	private int resource;
	
	private View.OnClickListener selectionListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With no listener set, clicks are ignored; the unchecked cast relies on the tag that
			// getView stored.
			if (listener != null)
				listener.itemSelected((T)v.getTag());
		}
	};

	private View.OnClickListener deleteListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (listener != null)
				listener.deleteItem((T)view.getTag());
		}
	};

	public ClickArrayAdapter(Context context, int resource, List<T> objects)
	{
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
	}
	
	public void setClickListener(DropdownClickListener<T> listener)
	{
		this.listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(resource, parent, false);
		
		T item = getItem(position);
		rowView.setOnClickListener(selectionListener);
		rowView.setTag(item);
		
		// The row layout must contain views with ids text and button, or findViewById returns null
		// and the next call throws.
		TextView textView = (TextView) rowView.findViewById(R.id.text);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		// The row text is the item's toString.
		textView.setText(item.toString());

		View button = rowView.findViewById(R.id.button);
		button.setTag(item);
		button.setOnClickListener(deleteListener);
		return rowView;
	}


	@Override
	public Filter getFilter()
	{
		return super.getFilter();
	}
}
