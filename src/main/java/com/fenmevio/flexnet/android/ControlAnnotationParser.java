/*
 * Binds activity fields marked with @Control to views by id, using reflection. parse walks the
 * activity's class and each superclass that is still an Activity, and records one Mapping per
 * annotated field. It then sets that field to the result of findViewById. save and restore simply
 * repeat that lookup and assignment for every recorded mapping. A failure on one field is logged
 * and the rest continue. parse has to run after the content view is set, or findViewById yields
 * null.
 */
package com.fenmevio.flexnet.android;

import android.app.Activity;
import android.view.View;

import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.interfaces.IControlPreserver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to automatically load and keep the references to Android controls. 
 * Warning: use it from the activity where you want to keep the references only.
 */
public class ControlAnnotationParser
{
	private static Logger Log = Logger.getLogger(ControlAnnotationParser.class);

	private Activity activity;

	private List<Mapping> mapping = new ArrayList<ControlAnnotationParser.Mapping>();

	@SuppressWarnings("unchecked")
	class Mapping
	{
		int id;
		Field reflectedField;
		View control;
		IControlPreserver<?> preserver;

		Mapping(int id, Field refelctedField, IControlPreserver<?> preserver)
		{
			this.id = id;
			this.reflectedField = refelctedField;
			this.preserver = preserver;
		}
	}

	public ControlAnnotationParser(Activity context)
	{
		this.activity = context;
	}

	public void parse()
	{
		// The walk includes Activity itself and stops at its superclass, which is no longer
		// assignable to Activity.
		for(Class<?> contextClass = activity.getClass(); Activity.class.isAssignableFrom(contextClass); contextClass = contextClass.getSuperclass())
		{
			for(Field field : contextClass.getDeclaredFields())
			{
				// Only fields that carry @Control are mapped.
				Control control = field.getAnnotation(Control.class);
				if (control == null)
					continue;
				int id = control.value();
				Mapping mapping = new Mapping(id, field, null);
				loadControl(mapping);
				this.mapping.add(mapping);
			}
		}
	}

	private void loadControl(Mapping mapping)
	{
		try
		{
			mapping.control = activity.findViewById(mapping.id);
			// A type mismatch or an inaccessible field throws here; the exception is caught below
			// and the field keeps its previous value.
			mapping.reflectedField.set(activity, mapping.control);
		}
		catch(Exception e)
		{
			Log.error(e);
		}
	}

	public void save()
	{
		for(Mapping map : mapping)
			loadControl(map);
	}
	
	public void restore()
	{
		for(Mapping map : mapping)
			loadControl(map);
	}
}
