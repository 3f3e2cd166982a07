/*
 * Combines an editable text field, a drop-down button and a status line. The button opens a popup
 * under the field holding a label and a ListView of suggestions. setSuggestionSource installs a
 * ClickArrayAdapter: a selection writes the item's text into the field, a delete removes the item
 * from the list, and both are passed on to the outer click listener. Text changes reach a single
 * external watcher, except while itemSelecting is set during a selection, and every edit also
 * closes the popup. A suggestion source has to be set before the drop-down opens, because
 * showDropDown reads the list adapter's count.
 */
package com.fenmevio.flexnet.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenmevio.flexnet.ControlProvider;
import com.fenmevio.flexnet.R;

import java.util.ArrayList;

public class ComboBox extends LinearLayout
{
	private Context _context;

	/**
	 * True only while itemSelected writes the chosen item's text, so the external watcher does not
	 * see that change as typing.
	 */
	boolean itemSelecting;
	
	private PopupWindow popup;

	private ListView list;
    private ControlProvider<ImageButton> _dropDownButton = new ControlProvider<ImageButton>(this, R.id.serverNameButton);
    private ControlProvider<EditText> _serverNameEditText = new ControlProvider<EditText>(this, R.id.serverNameEditText);
    private ControlProvider<TextView> _connectionStatus = new ControlProvider<TextView>(this, R.id.server_status);

	private DropdownClickListener<Object> clickListener;

	/**
	 * Only one external watcher is kept; addTextChangedListener replaces any earlier one.
	 */
	private TextWatcher externalWatcher;

	private TextView _recentServersLabel;

	public ComboBox(Context context)
	{
		super(context);
		_context = context;
		createChildControls(context);
	}

	public ComboBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
		createChildControls(context);
		// Attributes are applied after createChildControls so that the edit text already exists.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComboBox);
		// The size is in pixels, default 14 px, so it is applied with COMPLEX_UNIT_PX to avoid
		// scaling it twice.
		Drawable background = a.getDrawable(R.styleable.ComboBox_background);
		if (background != null)
			_serverNameEditText.get().setBackgroundDrawable(background);
		int textSize = a.getDimensionPixelSize(R.styleable.ComboBox_textSize, 14);
		_serverNameEditText.get().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		a.recycle();
	}

	private void createChildControls(final Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children directly to the combo
		// box.
		inflater.inflate(R.layout.combobox, this);
		_dropDownButton.get().setColorFilter(getResources().getColor(R.color.ds_control_light), PorterDuff.Mode.SRC_ATOP);
		_dropDownButton.get().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDropDown();
			}
		});
		_serverNameEditText.get().addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (externalWatcher != null && !itemSelecting)
					externalWatcher.onTextChanged(s, start, before, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Any edit, typed or set by a selection, closes the popup first.
				dismiss();

				if (externalWatcher != null && !itemSelecting)
					externalWatcher.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (externalWatcher != null && !itemSelecting)
					externalWatcher.afterTextChanged(s);
			}
		});

		LinearLayout vl = new LinearLayout(context);
		vl.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		vl.setLayoutParams(layoutParams);
		vl.setBackgroundDrawable(context.getResources().getDrawable(R.color.ds_background));
		vl.setPadding(
				context.getResources().getDimensionPixelSize(R.dimen.SettingsRecentServerPanelPadding),
				context.getResources().getDimensionPixelSize(R.dimen.SettingsRecentServerPanelPadding),
				context.getResources().getDimensionPixelSize(R.dimen.SettingsRecentServerPanelPadding),
				context.getResources().getDimensionPixelSize(R.dimen.SettingsRecentServerPanelPadding));
		
		_recentServersLabel = new TextView(context);
		_recentServersLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.SettingsRecentServerHeight)));
		_recentServersLabel.setTextColor(context.getResources().getColor(R.color.ds_control_medium));
		_recentServersLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.FontSizeSmall));
		_recentServersLabel.setPadding(
				context.getResources().getDimensionPixelSize(R.dimen.SettingsRecentServerPaddingLeft), 
				0, 
				context.getResources().getDimensionPixelSize(R.dimen.SettingsRecentServerPaddingRight), 
				0);
		_recentServersLabel.setGravity(Gravity.CENTER_VERTICAL);
		vl.addView(_recentServersLabel);
		
		list = new ListView(context);
		// A zero cache color hint keeps the list from drawing an opaque cached background while it
		// scrolls.
		list.setCacheColorHint(0);
		
		vl.addView(list);
		
		popup = new PopupWindow(vl);
		popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(context.getResources().getDrawable(R.color.ds_background));
		
		// With a background drawable set, a touch outside the popup dismisses it.
		popup.setOutsideTouchable(true);
		
		// Lollipop and later get a shadow from elevation; older versions get a black border
		// drawable on the content instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			SetPopupElevation(context);
		else
			vl.setBackgroundResource(R.drawable.border_black);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void SetPopupElevation(final Context context)
	{
		int elevation = context.getResources().getDimensionPixelSize(R.dimen.SettingsServerListElevation);
		popup.setElevation(elevation);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The popup is closed on a configuration change because its width and anchor position were
		// computed for the old layout.
		dismiss();
	}

	private void showDropDown()
	{
		// Size is recomputed on every open, so the list width follows the combo box's current
		// width.
		computeListSize();
		refreshRecentServersLabel();
		popup.showAsDropDown(_serverNameEditText.get());
	}

	private void refreshRecentServersLabel()
	{
		_recentServersLabel.setText(list.getAdapter().getCount() > 0 ? R.string.recentServers : R.string.recentServersNotFound);
	}

	private void computeListSize()
	{
		ListAdapter listAdapter = list.getAdapter();
		// With more than five items, the height is capped at 4.5 row heights so that a half row
		// shows there is more to scroll; a 48 px row gives 216 px.
		if(listAdapter.getCount() > 5)
		{
			// Skipped in the layout editor, where rows cannot be measured.
			if(!isInEditMode())
			{
				View item0 = listAdapter.getView(0, null, list);
				
				item0.measure(getWidth(), 0);
				int height = (int) (4.5 * item0.getMeasuredHeight());
				
				@SuppressWarnings("ResourceType")
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
				
				list.setLayoutParams(layoutParams);
			}
		}
		else
		{
			// Five items or fewer: the list keeps MATCH_PARENT height inside the wrap-content
			// panel.
			list.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		}

		list.getLayoutParams().width = getWidth();
	}
	
	protected void dismiss()
	{
		popup.dismiss();
	}

	/**
	 * Returns the previous listener so the caller can restore it later.
	 */
	public DropdownClickListener<Object> setClickListener(DropdownClickListener<Object> sel)
	{
		DropdownClickListener<Object> prev = clickListener;
		clickListener = sel;
		return prev;
	}

	public <T> void setSuggestionSource(final ArrayList<T> source)
	{
		final ClickArrayAdapter<T> adapter = new ClickArrayAdapter<T>(getContext(), R.layout.server_suggestion_item, source);
		adapter.setClickListener(new DropdownClickListener<T>()
		{
			@Override
			public void itemSelected(T item)
			{
				itemSelecting = true;
					// A null item clears the field.
					setText(item!=null?item.toString():"");
				itemSelecting = false;
				
				dismiss();

				if(clickListener!=null)
					clickListener.itemSelected(item);
			}

			@Override
			public void deleteItem(T item)
			{
				// After the removal, the popup size and label are recomputed so they reflect the
				// new count, which may be zero.
				source.remove(item);
				adapter.remove(item);

				computeListSize();
				adapter.notifyDataSetChanged();
				if(clickListener!=null)
					clickListener.deleteItem(item);
				
				refreshRecentServersLabel();
			}
		});
		list.setAdapter(adapter);
	}

	public String getText()
	{
		return _serverNameEditText.get().getText().toString();
	}

	public void setText(String text)
	{
		// Setting the text takes two edits, clearing and then appending, and each one fires the
		// text watcher.
		_serverNameEditText.get().setText("");
		_serverNameEditText.get().append(text);
	}

	public void addTextChangedListener(TextWatcher watcher)
	{
		externalWatcher = watcher;
	}

	public void setMessage(MessageType messageType, int messageId)
	{
		setMessage(messageType, _context.getResources().getString(messageId));
	}

	public void setMessage(MessageType messageType, String message)
	{
		_connectionStatus.get().setText(message);
		// The message type colors both the status text and the edit field's background tint.
		_connectionStatus.get().setTextColor(getResources().getColor(getColor(messageType)));
		_serverNameEditText.get().getBackground().setColorFilter(_context.getResources().getColor(getColor(messageType)), PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Maps each message type to a color resource id.
	 */
	private int getColor(MessageType messageType)
	{
		switch (messageType)
        {
            case SUCCESS:
                return R.color.ds_green;
            case ERROR:
                return R.color.ds_red;
            case INFO:
                return R.color.ds_control_light;
            default:
                return -1;
        }
	}
	
	public void clearEditTextColor()
	{
		// Removes the tint that setMessage applied.
		_serverNameEditText.get().getBackground().clearColorFilter();
	}

	public EditText getServerNameEditText()
	{
		return _serverNameEditText.get();
	}
}
