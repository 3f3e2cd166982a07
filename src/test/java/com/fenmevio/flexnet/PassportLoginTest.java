/*
 * Passport sign-in runs in PassportLoginActivity, opened from the login screen's passport button
 * once the server offers both STANDARD and PASSPORT. Its WebView loads the passport page with a
 * CallingApplication cookie. The app intercepts navigation to that page, fetches it itself and
 * shows the HTML through loadDataWithBaseURL. The redirect the server sends after the form is
 * submitted finishes the passport screen and starts StandardLoginActivity with an intent that
 * completes the sign-in once. submitForm sends the form the way the page would, and failures to
 * reach the page lead back to the login screen with a toast.
 */
package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Passport login. */
public class PassportLoginTest extends AppTestCase {
    private static final String PASSPORT_PAGE = "http://localhost/Fenmevio/Portal/Kiosk/ThreeDSPassportLogin.aspx";

    /**
     * Both logon methods must be offered, so the login screen has a passport button to click.
     */
    private PassportLoginActivity openPassport() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD, LogonMethod.PASSPORT);
        StandardLoginActivity login = Robolectric.buildActivity(StandardLoginActivity.class).setup().get();
        login.findViewById(R.id.passport_button).performClick();
        return Robolectric.buildActivity(PassportLoginActivity.class, nextActivity(login, PassportLoginActivity.class)).setup().get();
    }

    /** The page's sign-in form, submitted as the browser does; gives where the server sends it. */
    private static String submitForm(String user, String password) throws Exception {
        // Redirects are not followed, so the 302 Location can be returned. The WebView's cookies
        // are sent so the server sees the same passport session.
        HttpURLConnection connection = (HttpURLConnection) new URL(PASSPORT_PAGE + "?user=" + user + "&password=" + password).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(PASSPORT_PAGE));
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void passportSignInRestartsTheLoginScreenThatOpensHome() throws Exception {
        PassportLoginActivity passport = openPassport();
        WebView webView = (WebView) passport.findViewById(R.id.passport_web_view);
        assertEquals(PASSPORT_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(PASSPORT_PAGE).contains("CallingApplication=App"));
        WebViewClient browser = shadowOf(webView).getWebViewClient();

        // The app takes over loading passport pages. Instead of the WebView loading the url, the
        // fetched HTML, which holds the sign-in form, arrives through loadDataWithBaseURL.
        assertTrue(browser.shouldOverrideUrlLoading(webView, PASSPORT_PAGE + "?lang=en"));
        waitFor("the page fetched by the app", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<form"));

        // Handing the post-submit Location to the WebView client ends the passport screen and
        // starts the login screen.
        browser.shouldOverrideUrlLoading(webView, submitForm("anna", "secret"));
        Intent passportLogin = nextActivity(passport, StandardLoginActivity.class);
        assertTrue(passport.isFinishing());

        // That login screen completes the sign-in once the query-login page finishes, with no name
        // or password typed.
        StandardLoginActivity login = Robolectric.buildActivity(StandardLoginActivity.class, passportLogin).setup().get();
        finishQueryLogin();
        nextActivity(login, HomeActivity.class);
        assertEquals("anna", ApplicationSettings.getInstance().getLoginName());

        // Reusing the same intent fails with login_failed, so a passport result signs in only
        // once.
        StandardLoginActivity again = Robolectric.buildActivity(StandardLoginActivity.class, passportLogin).setup().get();
        waitFor("the login failed dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(again.getString(R.string.login_failed), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    /**
     * When the server redirects, the app shows the fetched page with the redirected url, here one
     * with a ticket, as its base, not the url it was asked for.
     */
    @Test
    public void pageThatTheServerRedirectsToIsShownWithItsOwnUrl() throws Exception {
        PassportLoginActivity passport = openPassport();
        WebView webView = (WebView) passport.findViewById(R.id.passport_web_view);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PASSPORT_PAGE + "?user=bert&password=pass2");

        waitFor("the page fetched by the app", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl.startsWith(PASSPORT_PAGE + "?ticket="));
    }

    /**
     * A page the server cannot serve returns to the login screen with a toast naming the url,
     * built from passport_cannot_connect_with_error.
     */
    @Test
    public void unreachablePassportPageReturnsToTheLoginScreen() throws Exception {
        PassportLoginActivity passport = openPassport();
        WebView webView = (WebView) passport.findViewById(R.id.passport_web_view);
        String missing = "http://localhost/Fenmevio/Portal/Kiosk/Missing.aspx";

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, missing);

        nextActivity(passport, StandardLoginActivity.class);
        assertEquals(String.format(passport.getString(R.string.passport_cannot_connect_with_error), missing), ShadowToast.getTextOfLatestToast());
        assertTrue(passport.isFinishing());

        // With no server, a host-lookup error reported by the WebView gives login_failed followed
        // by no_network, and returns to the login screen.
        stopServerNow();
        PassportLoginActivity offline = openPassport();
        WebView offlineView = (WebView) offline.findViewById(R.id.passport_web_view);
        shadowOf(offlineView).getWebViewClient().onReceivedError(offlineView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PASSPORT_PAGE);
        assertEquals(offline.getString(R.string.login_failed) + " " + offline.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        nextActivity(offline, StandardLoginActivity.class);
    }
}
