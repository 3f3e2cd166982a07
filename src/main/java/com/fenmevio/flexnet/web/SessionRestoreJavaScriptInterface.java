package com.fenmevio.flexnet.web;

import android.webkit.JavascriptInterface;

import com.fenmevio.flexnet.dataaccess.SessionGuard;

import java.util.Observer;

import org.json.JSONException;

/**
 * 
 * Simple Java interface class to 
 * allow JS communication with Java
 */
public class SessionRestoreJavaScriptInterface
{
    private Observer _callbackListener;

    public SessionRestoreJavaScriptInterface(Observer listener)
    {
        _callbackListener = listener;
    }
    
    /**
     * This is called from page script once the session restore script has loaded. It forces a
     * session check whose result goes to the listener given at construction.
     */
    @SuppressWarnings("unused")    // Allow ignoring warning because the Javascript interface uses the method...
    @JavascriptInterface public void sessionRestoreScriptLoaded() throws JSONException {

        SessionGuard.forceSessionCheck(_callbackListener);
    }

}
