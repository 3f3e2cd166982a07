/*
 * Covers SessionGuard's session rounds as seen in its log lines, counted by checks() and
 * keepAlives(), with nextRound advancing the main looper clock by 20 seconds. Rounds run only
 * while a session screen is resumed. A session ended on the server leads back to StartActivity
 * without auto-login. Logout needs confirmation and removes opened documents, the server session
 * and the cookies. An unreachable server dims online-only flex parts until it returns and a
 * background login with the remembered password restores the session. serverSays asks the portal
 * directly, outside the app, to set up or confirm server-side state.
 */
package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.GridView;

import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.dataaccess.SessionGuard;
import com.fenmevio.flexnet.web.SessionRestoreJavaScriptInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

/** Session keep-alive and expiry, logout. */
public class SessionTest extends AppTestCase {

    /**
     * Counts the log lines of checks that found the session active, one per completed successful
     * check so far.
     */
    private static long checks() {
        return ShadowLog.getLogsForTag("SessionGuard").stream().filter(log -> log.msg.equals("Is Session Active: true")).count();
    }

    private static long keepAlives() {
        return ShadowLog.getLogsForTag("SessionGuard").stream().filter(log -> log.msg.equals("Performing KeepAlive")).count();
    }

    /**
     * Twenty seconds is one round: each call lets the next scheduled session round fire.
     */
    private static void nextRound() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    /** What the portal answers about the session, asked from outside the app. */
    private static String serverSays(String url) throws Exception {
        try (Scanner answer = new Scanner(new URL(url).openStream())) {
            // The \A delimiter makes the whole response one token, so this returns the full body,
            // trimmed.
            return answer.useDelimiter("\\A").next().trim();
        }
    }

    private static void endSessionElsewhere(User user) throws Exception {
        // Ends the session on the server by its GUID, without the app knowing, so only the next
        // check can notice.
        serverSays("http://localhost/Fenmevio/Portal/Kiosk/DelmiaFenmevioLogout.aspx?sessionIdGuid=" + user.getSessionIdGuid());
    }

    @Test
    public void keepAliveRoundsRunWhileResumedAndAnEndedSessionLogsOut() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);
        Intent homeIntent = signIn("anna", "secret");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        HomeActivity home = controller.get();
        waitFor("the first session check", () -> checks() == 1);
        // One round on the clock adds exactly one check while resumed.
        nextRound();
        waitFor("the next session check", () -> checks() == 2);
        assertTrue(SessionGuard.ServerAvailable.getValue());

        controller.pause();
        nextRound();
        // While paused, a round on the clock plus time for any background work and a looper pass
        // still leaves two checks, so no round ran during the pause.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, checks());

        // Resuming checks again at once, giving the third check without advancing the clock.
        controller.resume();
        waitFor("checks to go on", () -> checks() == 3);
        endSessionElsewhere((User) homeIntent.getSerializableExtra(BaseSessionActivity.USER));
        // The next round finds the session ended and opens StartActivity with auto-login off and
        // the session_timeout_no_relogin toast.
        nextRound();
        Intent start = nextActivity(home, StartActivity.class);
        assertFalse(start.getBooleanExtra(StartActivity.AllowAutoLogin, true));
        assertEquals(home.getString(R.string.session_timeout_no_relogin), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Cancelling the confirmation keeps the screen. Confirming ends the server session, removes
     * the downloaded document file, makes the document model unavailable and clears the cookies.
     */
    @Test
    public void logoutAfterConfirmationEndsTheSessionAndClearsTheDocuments() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        User user = (User) operation.getIntent().getSerializableExtra(BaseSessionActivity.USER);
        assertTrue(CookieManager.getInstance().getCookie("http://localhost/").contains("PortalSession"));

        operation.logoutClicked(null);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(operation.getString(R.string.logout_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(operation.isFinishing());

        installViewer("application/pdf");
        browser().shouldOverrideUrlLoading(webView,
                "http://localhost/Fenmevio/Portal/ShowDocument.aspx?filepath=%5BServerPath%5D/manual.pdf&target=_blank&title=Manual");
        // The viewer intent points at the local copy of the PDF, which must exist until logout.
        File manual = new File(nextActivity(operation, null).getData().getPath());
        assertTrue(manual.exists());

        operation.logoutClicked(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent start = nextActivity(operation, StartActivity.class);
        assertFalse(start.getBooleanExtra(StartActivity.AllowAutoLogin, true));
        assertFalse(operation.getDocumentModel().isAvailable());
        assertFalse(manual.exists());
        requestsEnded();
        // The portal reports "false" for this session id, so logout ended the session on the
        // server and not only in the app.
        assertEquals("false", serverSays("http://localhost/Fenmevio/WebServices/ios/OperationService.svc/IsSessionStillActive?sessionIdGuid="
                + user.getSessionIdGuid()));
        waitFor("the cookies to be cleared", () -> CookieManager.getInstance().getCookie("http://localhost/") == null);
    }

    /**
     * remember_me is set so the app holds a password it can use for a background login once the
     * server is back.
     */
    @Test
    public void unreachableServerDisablesOnlineItemsUntilABackgroundLoginRestoresTheSession() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);
        StandardLoginActivity login = Robolectric.buildActivity(StandardLoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.remember_me_cb)).setChecked(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn(login, "anna", "secret")).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.operations_gridview);
        waitFor("the list", () -> grid.getAdapter().getCount() == 3 && checks() == 1);

        stopServerNow();
        nextRound();
        waitFor("the no-connection bar", () -> home.findViewById(R.id.no_connection_indicator).getVisibility() == View.VISIBLE);
        // Item 0 needs the server and is disabled and dimmed to alpha 0.4. Item 2 stays enabled,
        // so it can run offline.
        View online = grid.getAdapter().getView(0, null, grid);
        View offline = grid.getAdapter().getView(2, null, grid);
        assertFalse(online.isEnabled());
        assertEquals(0.4f, online.getAlpha(), 0.01f);
        assertTrue(offline.isEnabled());

        startServer();
        // Only the background login's own WebView must be in the list when finishQueryLogin
        // completes it.
        RecordingWebView.loading.clear();
        nextRound();
        finishQueryLogin();
        // A restored session shows the session_timeout toast, hides the bar and keeps the home
        // screen open.
        assertEquals(home.getString(R.string.session_timeout), ShadowToast.getTextOfLatestToast());
        waitFor("the bar to hide", () -> home.findViewById(R.id.no_connection_indicator).getVisibility() == View.GONE);
        assertFalse(home.isFinishing());
    }

    /**
     * After the first check and ten seconds, the page's restore callback forces a check. The loop
     * then moves the clock one second at a time to forty seconds, waiting each time until every
     * check has its keep-alive. Three checks in total, the first, the forced one and one regular
     * round, mean forcing does not add rounds on top of the twenty-second cycle.
     */
    @Test
    public void checkThePageForcesKeepsOneRoundEveryTwentySeconds() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        waitFor("the first session check", () -> checks() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ((SessionRestoreJavaScriptInterface) shadowOf(webView).getJavascriptInterface("FenmevioAndroidSessionRestoreScriptInterface"))
                .sessionRestoreScriptLoaded();
        waitFor("the forced check", () -> checks() == 2);
        for (int second = 0; second < 30; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor("the round to end", () -> keepAlives() == checks());
        }
        assertEquals(3, checks());
    }

    /**
     * With no active network the round still ends with a logged check, and the private static
     * semaphore is back to one free permit, so the next round can start.
     */
    @Test
    public void roundWithoutNetworkKeepsOneCheckAtATime() throws Exception {
        startServer();
        useServer(LogonMethod.STANDARD);
        Robolectric.buildActivity(HomeActivity.class, signIn("anna", "secret")).setup();
        waitFor("the first session check", () -> checks() == 1);

        ConnectivityManager connectivity = (ConnectivityManager) FlexNetApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        nextRound();
        waitFor("the keep-alive to end", () -> checks() == 2);
        Field semaphore = SessionGuard.class.getDeclaredField("sessionCheckSemaphore");
        semaphore.setAccessible(true);
        assertEquals(1, ((Semaphore) semaphore.get(null)).availablePermits());
    }

    /**
     * On an offline-capable flex part, an ended session shows the session-expired bar and leaves
     * the screen open.
     */
    @Test
    public void offlineFlexPartScreenShowsTheSessionExpiredBarInstead() throws Exception {
        openOperation("Torque log");
        User user = (User) operation.getIntent().getSerializableExtra(BaseSessionActivity.USER);
        waitFor("the first session check", () -> checks() >= 1);

        endSessionElsewhere(user);
        nextRound();
        waitFor("the session-expired bar", () -> operation.findViewById(R.id.session_expired_bar).getVisibility() == View.VISIBLE);
        assertFalse(operation.isFinishing());
    }
}
