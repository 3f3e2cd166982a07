package com.fenmevio.flexnet.bussinesslogic;

import android.webkit.WebView;

import com.fenmevio.flexnet.web.SessionRestoreJavaScriptInterface;

import java.util.Observable;
import java.util.Observer;

/**
 * Lets an operation page ask for its session to be restored: the script loaded at each page start
 * calls the page's SessionRestoreJavaScriptInterface, which forces a session check whose result
 * comes back to this observer.
 */
public class JavaScriptSessionRestoreManager implements Observer {
    private static final String INTERFACE_NAME = "FenmevioAndroidSessionRestoreScriptInterface";

    public static final String sessionRestoreScript = "javascript:if (window." + INTERFACE_NAME + ") { window."
            + INTERFACE_NAME + ".sessionRestoreScriptLoaded(); }";

    private final Logger logger = Logger.getLogger(JavaScriptSessionRestoreManager.class);

    public JavaScriptSessionRestoreManager(WebView webView) {
        webView.addJavascriptInterface(new SessionRestoreJavaScriptInterface(this), INTERFACE_NAME);
    }

    /**
     * The result is empty when the session is up, else the reason it could not be restored.
     */
    @Override
    public void update(Observable observable, Object result) {
        if ("".equals(result)) {
            logger.info("Session restored");
        } else {
            logger.error("Session not restored: " + result);
        }
    }
}
