package com.fenmevio.flexnet;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView loads nothing; this shadow also remembers every WebView that was asked to
 * load a page, so a test can play the browser for it.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<WebView> loading = new ArrayList<>();

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith("javascript:")) {
            loading.add(webView);
        }
    }
}
