/*
 * Exercises the standard sign-in screen against the test server: online sign-in with name and
 * password, offline sign-in from the employee stored on the device, wrong or unknown credentials,
 * a query-login page that fails to load, and a remembered password reused on the next start. Each
 * test builds StandardLoginActivity with openLogin, types into the name and password fields and
 * clicks the login button. It then checks the started intent, the alert dialogs Robolectric
 * recorded, and the FlexNetRepository and ApplicationSettings state. Offline cases rely on an
 * earlier online sign-in having stored the employee, which openHome waits for.
 */
package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.datastore.model.Employee;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Login with name and password, offline login. */
public class LoginTest extends AppTestCase {
    /**
     * The value the stored employee's password field must equal after anna signs in with "secret"
     * (checked at the offline test's first assertion), so the plain password is not what the
     * repository keeps.
     */
    private static final String SECRET_SHA256 = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";

    /** Opens the home screen of the intent and waits until the employee is stored for offline use. */
    private HomeActivity openHome(Intent home) throws InterruptedException {
        // Robolectric's setup() drives the activity through create, start, postCreate, resume and
        // visible before returning it.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The employee row can still be missing when setup returns. Without this wait, a later
        // repository read of the stored employee could see null.
        waitFor("the employee to be stored", () -> new FlexNetRepository()
                .getEmployeeByUuid(ApplicationSettings.getInstance().getUserUuid()) != null);
        return activity;
    }

    /**
     * The autoLogin flag goes into the intent under StartActivity.AllowAutoLogin. With true, a
     * remembered password signs in with no click, as the last test shows. The other tests pass
     * false so that the screen waits for the button.
     */
    private StandardLoginActivity openLogin(boolean autoLogin) {
        Intent intent = new Intent(FlexNetApplication.getInstance(), StandardLoginActivity.class);
        intent.putExtra(StartActivity.AllowAutoLogin, autoLogin);
        return Robolectric.buildActivity(StandardLoginActivity.class, intent).setup().get();
    }

    /**
     * signIn returns the intent that opens the home screen, so the user it carries can be checked
     * before the activity is built.
     */
    @Test
    public void nameAndPasswordSignInOpensHomeAndStoresTheEmployee() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);

        Intent home = signIn("bert", "pass2");

        User user = (User) home.getSerializableExtra(BaseSessionActivity.USER);
        assertEquals("Bert Kovac", user.getEmployeeDisplayedName());
        // After bert signs in, the application locale is German ("de"), not the test default.
        assertEquals("de", FlexNetApplication.getInstance().ApplicationLocale.getCurrentLocale().getLanguage());
        HomeActivity activity = openHome(home);
        assertEquals("Bert Kovac", ((TextView) activity.findViewById(R.id.employee_displayed_name_textview)).getText().toString());
        assertEquals("Shift lead", ((TextView) activity.findViewById(R.id.employee_title_textview)).getText().toString());
        // The last sign-in is shown as year-month-day and 24-hour time, for example "2026-11-30
        // 14:05".
        assertEquals("2026-11-30 14:05", ((TextView) activity.findViewById(R.id.employee_last_sign_in_on_date_textview)).getText().toString());

        // These fields, with the server name and version, are what the offline sign-in later has
        // to work from.
        Employee employee = new FlexNetRepository().getEmployeeByUuid(ApplicationSettings.getInstance().getUserUuid());
        assertEquals("bert", employee.getLoginName());
        assertEquals("localhost", employee.getServerName());
        assertEquals("1.6", employee.getServerVersion());
        assertEquals("bert", ApplicationSettings.getInstance().getLoginName());
        assertEquals(LogonMethod.STANDARD, ApplicationSettings.getInstance().getCurrentLoginMethod());
    }

    /**
     * Offline sign-in has no server to ask, so it has to succeed or fail from the employee and
     * flex parts stored by the earlier online sign-in.
     */
    @Test
    public void offlineSignInOpensHomeFromTheStoredEmployee() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);
        HomeActivity online = openHome(signIn("anna", "secret"));
        // The stored password is SECRET_SHA256, not the typed "secret", so the offline check has
        // to derive the same value from what the user types.
        assertEquals(SECRET_SHA256, new FlexNetRepository().getEmployeeByUuid(ApplicationSettings.getInstance().getUserUuid()).getPassword());
        // The offline home screen lists exactly these three flex parts (asserted below), so they
        // must be stored before the server goes away.
        waitFor("the flex parts to be stored", () -> new FlexNetRepository()
                .getFlexPartsForEmployee(ApplicationSettings.getInstance().getUserUuid()).size() == 3);
        online.finish();

        // With the server stopped, every request from here on fails, and only stored data can let
        // anna in.
        stopServerNow();
        freshProcess();
        StandardLoginActivity login = openLogin(false);
        ((EditText) login.findViewById(R.id.user_name_edittext)).setText("anna");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("secret");
        login.findViewById(R.id.login_button).performClick();

        // nextActivity gives the intent the login screen started for HomeActivity.
        Intent home = nextActivity(login, HomeActivity.class);
        requestsEnded();
        // Drains the remaining started activities. None may name a component, so the home screen
        // was started exactly once.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; )
            assertNull("the home screen starts once", next.getComponent());
        HomeActivity offline = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The home screen marks that it has no connection, yet still shows the three stored flex
        // parts and anna's stored name.
        assertEquals(View.VISIBLE, offline.findViewById(R.id.no_connection_indicator).getVisibility());
        assertEquals(3, ((android.widget.GridView) offline.findViewById(R.id.operations_gridview)).getAdapter().getCount());
        assertEquals("Anna Berg", ((TextView) offline.findViewById(R.id.employee_displayed_name_textview)).getText().toString());

        // A wrong password against the stored employee gives the wrong_creditionals message
        // without contacting the server.
        StandardLoginActivity wrong = openLogin(false);
        ((EditText) wrong.findViewById(R.id.user_name_edittext)).setText("anna");
        ((EditText) wrong.findViewById(R.id.password_edittext)).setText("guess");
        wrong.findViewById(R.id.login_button).performClick();
        waitFor("the offline error", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(wrong.getString(R.string.wrong_creditionals), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        requestsEnded();
        // Exactly one dialog has been shown in the whole test so far, so the offline failure shows
        // no second dialog, such as a connection error.
        assertEquals("one error dialog", 1, ShadowDialog.getShownDialogs().size());

        // carla was never stored, so the offline check reports user_not_found_in_offline_base
        // rather than wrong credentials.
        StandardLoginActivity unknown = openLogin(false);
        ((EditText) unknown.findViewById(R.id.user_name_edittext)).setText("carla");
        ((EditText) unknown.findViewById(R.id.password_edittext)).setText("secret");
        unknown.findViewById(R.id.login_button).performClick();
        waitFor("the unknown user error", () -> shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .equals(unknown.getString(R.string.user_not_found_in_offline_base)));
    }

    /**
     * An online sign-in with a wrong password shows the login_failed dialog with the
     * wrong_creditionals message. It empties the password field, shows the login button again and
     * hides the progress bar, so the user can retry.
     */
    @Test
    public void wrongPasswordShowsLoginFailedAndClearsThePassword() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);
        StandardLoginActivity login = openLogin(false);
        ((EditText) login.findViewById(R.id.user_name_edittext)).setText("anna");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("guess");

        login.findViewById(R.id.login_button).performClick();

        waitFor("the login failed dialog", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(login.getString(R.string.login_failed), shadowOf(dialog).getTitle().toString());
        assertEquals(login.getString(R.string.wrong_creditionals), shadowOf(dialog).getMessage().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.password_edittext)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.request_progressbar).getVisibility());
    }

    /**
     * After the click the app loads QueryLogin.aspx in a WebView. The test plays the browser:
     * started, connection refused, then finished, in the order a browser reports a failed load.
     */
    @Test
    public void queryLoginPageThatFailsToLoadShowsLoginFailedOnly() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);
        StandardLoginActivity login = openLogin(false);
        ((EditText) login.findViewById(R.id.user_name_edittext)).setText("anna");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("secret");
        login.findViewById(R.id.login_button).performClick();

        WebView queryLogin = webViewLoading("QueryLogin.aspx");
        String url = shadowOf(queryLogin).getLastLoadedUrl();
        WebViewClient browser = shadowOf(queryLogin).getWebViewClient();
        browser.onPageStarted(queryLogin, url, null);
        browser.onReceivedError(queryLogin, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        // onPageFinished still arrives after the error. The assertions below require that it
        // neither counts as success nor adds a second message.
        browser.onPageFinished(queryLogin, url);
        requestsEnded();
        assertEquals(login.getString(R.string.couldn_connect_to_service),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // No started intent names a component, so the home screen never opens, and the WebView
        // used for the query login is destroyed.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; )
            assertNull("no home screen", next.getComponent());
        assertTrue(shadowOf(queryLogin).wasDestroyCalled());
    }

    /**
     * The first sign-in stores anna. A later wrong password refused by the server removes that
     * stored employee, so the uuid is captured before the second attempt.
     */
    @Test
    public void passwordRefusedByTheServerRemovesTheStoredEmployee() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);
        openHome(signIn("anna", "secret")).finish();
        String stored = ApplicationSettings.getInstance().getUserUuid();

        StandardLoginActivity login = openLogin(false);
        ((EditText) login.findViewById(R.id.user_name_edittext)).setText("anna");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("guess");
        login.findViewById(R.id.login_button).performClick();

        waitFor("the stored employee to be removed", () -> new FlexNetRepository().getEmployeeByUuid(stored) == null);
    }

    /**
     * With remember_me checked, the password is written to the settings file. It is not kept as
     * the plain text "secret", yet it is restored as "secret" into the field on the next start
     * with auto-login allowed.
     */
    @Test
    public void rememberedPasswordIsStoredEncryptedAndSignsInOnTheNextStart() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);
        StandardLoginActivity login = openLogin(false);
        ((CheckBox) login.findViewById(R.id.remember_me_cb)).setChecked(true);
        signIn(login, "anna", "secret");

        String stored = FlexNetApplication.getInstance().getSharedPreferences(ApplicationSettings.SETTINGS_FILENAME, Context.MODE_PRIVATE)
                .getString(ApplicationSettings.KEY_PASSWORD, "");
        // The stored value is non-empty and does not contain "secret", which rules out the plain
        // password being saved.
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("secret"));
        assertTrue(ApplicationSettings.getInstance().isRememberMe());

        // RecordingWebView.loading is static and keeps the WebViews of earlier screens. Clearing
        // it leaves only those the new login screen loads.
        freshProcess();
        RecordingWebView.loading.clear();
        StandardLoginActivity next = openLogin(true);
        assertEquals("anna", ((EditText) next.findViewById(R.id.user_name_edittext)).getText().toString());
        assertEquals("secret", ((EditText) next.findViewById(R.id.password_edittext)).getText().toString());
        // Auto-login starts the query-login page by itself, so the test finishes that page and the
        // home screen follows with no click.
        finishQueryLogin();
        nextActivity(next, HomeActivity.class);
    }
}
