package com.fenmevio.flexnet.web;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks each finished page what it needs from the host, through the HostInterpreter interface that
 * Scripts' page scripts call, and hands the answer to its delegates on the UI thread.
 */
public class PageInterpreter {
    private final WebView webView;
    private final List<KeyboardInterpreterDelegate> delegates = new ArrayList<KeyboardInterpreterDelegate>();
    private volatile boolean shouldFocusFirstField;

    public PageInterpreter(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(new HostInterpreter(), "HostInterpreter");
    }

    public void addDelegate(KeyboardInterpreterDelegate delegate) {
        delegates.add(delegate);
    }

    public void processPage() {
        shouldFocusFirstField = false;
        webView.loadUrl(Scripts.DETERMINE_IF_SHOULD_FOCUS_FIRST_FIELD);
    }

    /**
     * Called by the page's script, on a WebView thread.
     */
    public class HostInterpreter {
        @JavascriptInterface
        public void setShouldFocusFirstField(boolean value) {
            shouldFocusFirstField = value;
        }

        @JavascriptInterface
        public void finish() {
            final boolean focusFirstField = shouldFocusFirstField;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    for (KeyboardInterpreterDelegate delegate : delegates) {
                        delegate.onPageInterpreted(focusFirstField);
                    }
                }
            });
        }
    }
}
