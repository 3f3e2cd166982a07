package com.fenmevio.flexnet.web;

import android.net.Uri;
import android.webkit.CookieManager;

import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Shares cookies between the WebViews (CookieManager) and the app's own HTTP requests, so the
 * session that a page got travels with the web service calls and back.
 */
public class HttpContextUtils {

    public static HttpContext prepareHttpContext(URL url) {
        return prepareHttpContext(url.toString());
    }

    /**
     * A context whose cookie store holds the CookieManager's cookies for the url.
     */
    public static HttpContext prepareHttpContext(String url) {
        BasicCookieStore cookieStore = new BasicCookieStore();
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            String host = Uri.parse(url).getHost();
            for (String cookie : cookies.split(";")) {
                int separator = cookie.indexOf('=');
                if (separator > 0) {
                    BasicClientCookie clientCookie = new BasicClientCookie(cookie.substring(0, separator).trim(),
                            cookie.substring(separator + 1).trim());
                    clientCookie.setDomain(host);
                    clientCookie.setPath("/");
                    cookieStore.addCookie(clientCookie);
                }
            }
        }
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        return context;
    }

    /**
     * Keeps the cookies that the response sets for the WebViews.
     */
    public static void updateCookies(HttpResponse response, String url) {
        for (Header header : response.getHeaders("Set-Cookie")) {
            CookieManager.getInstance().setCookie(url, header.getValue());
        }
    }
}
