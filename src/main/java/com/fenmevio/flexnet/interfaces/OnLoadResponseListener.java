package com.fenmevio.flexnet.interfaces;

/**
 * Receives the outcome of loading content, such as an offline flex part's page or a blob document.
 */
public interface OnLoadResponseListener {
    void onLoadSuccess(String message);

    void onLoadError(String error);
}
