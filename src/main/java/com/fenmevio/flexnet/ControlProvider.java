/*
 * Finds a view by id, either in an activity or inside a parent view, and caches it. get() throws
 * with the id's resource name when the view is missing. Providers created for an activity register
 * with it. The package-private preserveSettings, restoreSettings and reset save and reapply view
 * state through a replaceable preserver and drop the cached view.
 */
package com.fenmevio.flexnet;

import android.app.Activity;
import android.view.View;

import com.fenmevio.flexnet.interfaces.IControlPreserver;

public class ControlProvider<T extends View> {
	
	private IControlPreserver<T> preserver;
	private int id;
	private T ctrl;
	private View parentView;
	private Activity activity;
	
	public T get()
	{
		T result = internalGet();
		if (result == null)
			throw new RuntimeException("Can not find control: " + ResourceHelper.getIdName(id));
		return result;	
	}
	
	private T internalGet()
	{
		// The activity takes precedence over the parent view. A failed lookup leaves the cache
		// null, so the next call searches again.
		if (ctrl == null)
		{
			if (activity != null)
				ctrl = activity.findViewById(id);
			else
				ctrl = parentView.findViewById(id);
		}
		return ctrl;
	}
	
	void restoreSettings()
	{
		T control = internalGet();
		if (control != null)
			preserver.restore(control);
	}
	
	void preserveSettings()
	{
		T control = internalGet();
		if (control != null)
			preserver.preserve(control); 
	}
	
	public void setValuePreserver(IControlPreserver<T> valuePreserver)
	{
		this.preserver = valuePreserver;
	}

	/**
	 * Clears the cached view so that the next get() looks it up by id again.
	 */
	void reset()
	{
		ctrl = null;
	}

	public ControlProvider(FlexNetActivity activity, int id)
	{
		this.id = id;
		this.activity = activity;
		activity.registerProvider(this);
		setValuePreserver(new DefaultValuePreserver<T>());
	}
	
	public ControlProvider(FlexNetActivity activity, int id, IControlPreserver<T> preserver)
	{
		this.id = id;
		this.activity = activity;
		activity.registerProvider(this);
		setValuePreserver(preserver);
	}
	
	public ControlProvider(View view, int id)
	{
		this.id = id;
		this.parentView = view;
		setValuePreserver(new DefaultValuePreserver<T>());
	}
}
