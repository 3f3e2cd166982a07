/*
 * Wraps a single value and notifies registered IPropertyChanged listeners with the old and new
 * value whenever setValue replaces it.
 */
package com.fenmevio.flexnet.android;

import java.util.ArrayList;
import java.util.List;

public class NotifyProperty<T> {
    private T currValue;
    private List<IPropertyChanged<T>> _propertyChangeListeners = new ArrayList<IPropertyChanged<T>>();

    public NotifyProperty(T defaultValue) {
        currValue = defaultValue;
    }

    public T getValue() {
        return currValue;
    }

    public void setValue(T newValue) {
        T oldValue = currValue;
        // Compares references, not equals(), so an equal but distinct object still notifies
        // listeners, while setting the same instance again does nothing.
        if (oldValue != newValue) {
            currValue = newValue;
            onPropertyChanged(oldValue, currValue);
        }
    }

    private void onPropertyChanged(T oldValue, T currValue) {
        // Iterates over a copy, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        List<IPropertyChanged<T>> propertyChangedListeners = new ArrayList<IPropertyChanged<T>>(_propertyChangeListeners);
        for (IPropertyChanged<T> changeListener : propertyChangedListeners) {
            changeListener.valueChanged(oldValue, currValue);
        }
    }

    public boolean addListener(IPropertyChanged<T> propertyChangeListener) {
        if (propertyChangeListener != null) {
            // Null and duplicate listeners are rejected, and the caller learns this from the false
            // result.
            if (!_propertyChangeListeners.contains(propertyChangeListener)) {
                _propertyChangeListeners.add(propertyChangeListener);
                return true;
            }
        }
        return false;
    }

    public boolean removeListener(IPropertyChanged<T> propertyChangeListener) {
        return _propertyChangeListeners.remove(propertyChangeListener);
    }
}
