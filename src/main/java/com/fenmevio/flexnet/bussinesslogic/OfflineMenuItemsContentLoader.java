package com.fenmevio.flexnet.bussinesslogic;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenmevio.flexnet.R;
import com.fenmevio.flexnet.interfaces.OnLoadResponseListener;

/**
 * Loads an offline flex part's page into a WebView, which keeps it for use without the server,
 * and reports the outcome once: success when a page other than the logon page finishes, an error
 * on a failed load, on the logon page or when the timeout passes first.
 */
public class OfflineMenuItemsContentLoader {
    private final FlexPart flexPart;
    private final WebView webView;
    private final int timeout;
    private final OnLoadResponseListener listener;
    private final Handler handler = new Handler();
    private boolean reported;

    private final Runnable timeoutAction = new Runnable() {
        @Override
        public void run() {
            reportError(webView.getContext().getString(R.string.couldn_connect_to_service));
        }
    };

    public OfflineMenuItemsContentLoader(FlexPart flexPart, WebView webView, int timeout, OnLoadResponseListener listener) {
        this.flexPart = flexPart;
        this.webView = webView;
        this.timeout = timeout;
        this.listener = listener;
    }

    public void loadFlexPart() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                reportError(description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.contains("logon.xml")) {
                    reportError(view.getContext().getString(R.string.couldn_connect_to_service));
                } else if (!reported) {
                    finish();
                    listener.onLoadSuccess(url);
                }
            }
        });
        handler.postDelayed(timeoutAction, timeout);
        webView.loadUrl(ServiceUrlProvider.prepareUiServiceUrl(flexPart));
    }

    private void reportError(String error) {
        if (!reported) {
            finish();
            listener.onLoadError(error);
        }
    }

    private void finish() {
        reported = true;
        handler.removeCallbacks(timeoutAction);
    }
}
