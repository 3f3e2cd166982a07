package com.fenmevio.flexnet.bussinesslogic;

/**
 * Told when a setting of ApplicationSettings changes.
 */
public interface ISettingChangedListener<T> {
    void onSettingChanged(T newValue);
}
