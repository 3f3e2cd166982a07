/*
 * Holds the app-wide locale as an observable property and pushes it into the application's
 * resource configuration. The constructor registers a listener, so each change made through
 * setLocale or resetAppLocale is applied at once. A stored null means "use the JVM default", which
 * getValue substitutes on read. applyCurrentLocale reapplies the stored locale when nothing
 * changed, since listeners only fire when the value reference changes.
 */
package com.fenmevio.flexnet.android;

import android.content.Context;
import android.content.res.Configuration;

import com.fenmevio.flexnet.FlexNetApplication;

import java.util.Locale;

public class LocaleNotifyProperty extends NotifyProperty<Locale> implements IApplicationLocaleManager {
    public LocaleNotifyProperty(Locale defaultValue) {
        super(defaultValue);

        IPropertyChanged<Locale> propertyChangeListener = new IPropertyChanged<Locale>() {
            @Override
            public void valueChanged(Locale oldValue, Locale currValue) {
                // Reads through getValue rather than using currValue, so a reset to null applies
                // Locale.getDefault() instead of a null locale.
                applyLocale(getValue());
            }
        };
        addListener(propertyChangeListener);
    }

    @Override
    public Locale getValue() {
        Locale localeValue = super.getValue();
        if (localeValue != null) {
            return localeValue;
        } else {
            return Locale.getDefault();
        }
    }

    private void applyLocale(Locale currValue) {
        Context context = FlexNetApplication.getInstance().getApplicationContext();
        Configuration config = context.getResources().getConfiguration();
        if (!config.locale.equals(currValue)) {
            config.locale = currValue;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    @Override
    public void applyCurrentLocale() {
        applyLocale(getValue());
    }

    @Override
    public void resetAppLocale() {
        setValue(null);
    }

    @Override
    public Locale getCurrentLocale() {
        return getValue();
    }

    @Override
    public void setLocale(Locale newLocale) {
        setValue(newLocale);
    }
}
