package com.fenmevio.flexnet.web;

import android.webkit.WebView;

import com.fenmevio.flexnet.FlexNetActivity;

/**
 * Focuses a page's first field and shows the keyboard when the page asks for it.
 */
public class KeyboardInterpreterDelegate {
    private final FlexNetActivity activity;
    private final WebView webView;

    public KeyboardInterpreterDelegate(FlexNetActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void onPageInterpreted(boolean shouldFocusFirstField) {
        if (shouldFocusFirstField) {
            webView.loadUrl(Scripts.FOCUS_FIRST_FIELD);
            activity.showKeyboard(webView);
        }
    }
}
