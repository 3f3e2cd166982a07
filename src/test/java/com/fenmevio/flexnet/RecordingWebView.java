package com.fenmevio.flexnet;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView loads nothing; this shadow also remembers every WebView that was asked to
 * load a page, so a test can play the browser for it, and every url it was given. As in a browser,
 * a javascript: url runs in the page and leaves the page's url as it was.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<WebView> loading = new ArrayList<>();

    @RealObject
    private WebView webView;
    private String pageUrl;
    private final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        urls.add(url);
        if (!url.startsWith("javascript:")) {
            pageUrl = url;
            loading.add(webView);
        }
    }

    @Implementation
    @Override
    protected String getUrl() {
        return pageUrl;
    }

    /** The browser shows a page: it becomes the current url and a history entry. */
    @Override
    public void pushEntryToHistory(String url) {
        super.pushEntryToHistory(url);
        pageUrl = url;
    }

    static List<String> urls(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).urls;
    }
}
