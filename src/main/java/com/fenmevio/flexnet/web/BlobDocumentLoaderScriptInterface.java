package com.fenmevio.flexnet.web;

import android.webkit.JavascriptInterface;

import com.fenmevio.flexnet.interfaces.OnLoadResponseListener;

/**
 * Receives a blob document from the page, read as a data URL by BlobDocumentLoader's script.
 */
public class BlobDocumentLoaderScriptInterface {
    private final OnLoadResponseListener listener;

    public BlobDocumentLoaderScriptInterface(OnLoadResponseListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void documentLoaded(String dataUrl) {
        listener.onLoadSuccess(dataUrl);
    }
}
