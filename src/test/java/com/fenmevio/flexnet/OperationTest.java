/*
 * Drives OperationActivity through openOperation and plays the browser for its WebView with
 * loadPage and browser(). The tests cover the URL an operation opens and how links are routed:
 * tel: to a view intent, the completion page finishing the screen, the kiosk login returning to
 * StartActivity. They also cover the back-button order, the JavaScript interfaces the page calls
 * back through, NFC tags, the file chooser, confirm dialogs, and fullscreen state shared between
 * screens. RecordingWebView records every loaded url, including javascript: urls, which is how the
 * tests see an injected script. Most tests load the page first, because that behaviour starts only
 * once a page has loaded.
 */
package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.widget.TextView;

import com.fenmevio.flexnet.bussinesslogic.JavaScriptSessionRestoreManager;
import com.fenmevio.flexnet.bussinesslogic.NfcUtilities;
import com.fenmevio.flexnet.web.PageInterpreter;
import com.fenmevio.flexnet.web.SessionRestoreJavaScriptInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Run an operation. */
public class OperationTest extends AppTestCase {
    /**
     * A flex part with an alias opens the portal UIService page with that alias and Theme=iOS. The
     * WebView stays invisible until the page has loaded.
     */
    @Test
    public void tappedFlexPartRunsItsUiServicePage() throws Exception {
        openOperation("Assembly check");

        assertEquals("http://localhost/Fenmevio/Portal/UIService.aspx?Alias=assembly&Theme=iOS", webView.getUrl());
        assertEquals("Assembly check", ((TextView) operation.findViewById(R.id.operation_name_textview)).getText().toString());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // loadPage returns the url the page ended on. Equality means this page was not redirected.
        assertEquals(webView.getUrl(), loadPage(webView, webView.getUrl()));
        // After the load the session restore script is passed to loadUrl, so it shows up in the
        // recorded urls.
        assertTrue(RecordingWebView.urls(webView).contains(JavaScriptSessionRestoreManager.sessionRestoreScript));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, operation.findViewById(R.id.topbar_progressbar).getVisibility());
    }

    /**
     * With "api.version=1.1" the operation opens FlexNet's ExecuteOperation.aspx, built from the
     * operation code, revision, theme and login name. The server then forwards it to
     * InterpretOperation.aspx.
     */
    @Test
    public void operationUrlAndNavigationRouting() throws Exception {
        openOperation("Pick list", "api.version=1.1");
        assertEquals("http://localhost/FlexNet/ExecuteOperation.aspx?OperationCode=OP-100&OperationRevision=1&Theme=iOS&LoginName=anna",
                webView.getUrl());
        assertTrue(loadPage(webView, webView.getUrl()).contains("InterpretOperation.aspx"));

        // Returning true means the app handled the url itself. A tel: link becomes an ACTION_VIEW
        // intent carrying the same Uri.
        assertTrue(browser().shouldOverrideUrlLoading(webView, "tel:+4930123456"));
        Intent call = shadowOf(operation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+4930123456"), call.getData());
        // false leaves InterpretOperation pages to load inside the WebView.
        assertFalse(browser().shouldOverrideUrlLoading(webView, "http://localhost/FlexNet/InterpretOperation.aspx?OperationCode=OP-100"));

        // The completion page is never shown. The app shows the operation_finished toast and
        // finishes the screen.
        assertTrue(browser().shouldOverrideUrlLoading(webView, "http://localhost/FlexNet/OperationCompleted.aspx"));
        assertEquals(operation.getString(R.string.operation_finished), ShadowToast.getTextOfLatestToast());
        assertTrue(operation.isFinishing());

        // The kiosk login page sends the user back to StartActivity with auto-login allowed.
        browser().shouldOverrideUrlLoading(webView, "http://localhost/FlexNet/Kiosk/Login.aspx");
        Intent login = nextActivity(operation, StartActivity.class);
        assertTrue(login.getBooleanExtra(StartActivity.AllowAutoLogin, false));
    }

    /**
     * Back works in this order: an open document closes first and brings the WebView back, then
     * the WebView history is walked with goBack. On FileUploadError the page's own navigateBack()
     * runs instead. On the operation's start page, back leaves the screen.
     */
    @Test
    public void backClosesTheDocumentThenWalksTheHistoryThenGoesHome() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        loadPage(webView, "http://localhost/Fenmevio/Portal/Kiosk/Start.html");
        browser().shouldOverrideUrlLoading(webView,
                "http://localhost/Fenmevio/Portal/ShowDocument.aspx?filepath=%5BServerPath%5D/notes.txt&target=_blank&title=Notes");
        // Opening a ShowDocument link shows the document view in place of the WebView.
        waitFor("the document", () -> operation.findViewById(R.id.document_viewLayout).getVisibility() == View.VISIBLE);

        operation.backClicked(null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, operation.findViewById(R.id.document_viewLayout).getVisibility());

        operation.backClicked(null);
        // History holds the start page and Start.html, so this back is one goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        loadPage(webView, "http://localhost/Fenmevio/Portal/FileUploadError.aspx");
        operation.backClicked(null);
        assertEquals("javascript:navigateBack()", shadowOf(webView).getLastLoadedUrl());

        loadPage(webView, "http://localhost/Fenmevio/Portal/UIService.aspx?Alias=assembly&Theme=iOS");
        operation.backClicked(null);
        assertTrue(operation.isFinishing());
    }

    /**
     * After load the app asks the page whether to focus its first field. The page answers through
     * the HostInterpreter interface, and true plus finish() makes the app run FOCUS_FIRST_FIELD
     * and show the soft keyboard.
     */
    @Test
    public void pageAsksForItsFirstFieldAndItsSessionThroughItsInterfaces() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        assertTrue(RecordingWebView.urls(webView).contains(com.fenmevio.flexnet.web.ScriptsAccess.DETERMINE_IF_SHOULD_FOCUS_FIRST_FIELD));

        PageInterpreter.HostInterpreter page = (PageInterpreter.HostInterpreter) shadowOf(webView).getJavascriptInterface("HostInterpreter");
        page.setShouldFocusFirstField(true);
        page.finish();
        waitFor("the first field focused", () -> RecordingWebView.urls(webView).contains(com.fenmevio.flexnet.web.ScriptsAccess.FOCUS_FIRST_FIELD));
        InputMethodManager keyboard = (InputMethodManager) operation.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        ((SessionRestoreJavaScriptInterface) shadowOf(webView).getJavascriptInterface("FenmevioAndroidSessionRestoreScriptInterface"))
                .sessionRestoreScriptLoaded();
        // When the page reports through its session interface that the restore script has loaded,
        // the app checks the session and logs "Session restored".
        waitFor("the session check result", () -> ShadowLog.getLogsForTag("JavaScriptSessionRestoreManager").stream()
                .anyMatch(log -> log.msg.equals("Session restored")));
    }

    /**
     * The mock tag's id bytes 0x47 and 0x11 are written as hex digits, giving "4711". A new tag
     * intent first asks the page, through readTagValueScript, which value it wants.
     */
    @Test
    public void nfcTagFillsTheFocusedFieldWithTheValueThePageAsksFor() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        Tag tag = Tag.createMockTag(new byte[] {0x47, 0x11}, new int[0], new android.os.Bundle[0], 0L);
        Intent tagIntent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);

        controller.newIntent(tagIntent);
        assertEquals(NfcUtilities.readTagValueScript, shadowOf(webView).getLastEvaluatedJavascript());
        // The page answers "uid" as a JSON string, and the app then sets the focused element's
        // value to the tag id.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"uid\"");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("e.value = \"4711\""));

        controller.newIntent(tagIntent);
        // When the page answers null, no fill script follows, so the last evaluated script is
        // still the query.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(NfcUtilities.readTagValueScript, shadowOf(webView).getLastEvaluatedJavascript());
    }

    /**
     * onShowFileChooser is called with null parameters. The app must still start a chooser around
     * an ACTION_GET_CONTENT intent, and it hands the picked Uri back through the callback.
     */
    @Test
    public void fileChooserReturnsThePickedFileToThePage() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        Uri[][] chosen = new Uri[1][];

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, files -> chosen[0] = files, null);

        ShadowActivity.IntentForResult chooser = shadowOf(operation).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        ComponentName videos = new ComponentName("org.example.videos", "org.example.videos.PickActivity");
        shadowOf(operation.getPackageManager()).addActivityIfNotPresent(videos);
        IntentFilter picks = new IntentFilter(Intent.ACTION_GET_CONTENT);
        picks.addCategory(Intent.CATEGORY_OPENABLE);
        picks.addDataType("video/*");
        shadowOf(operation.getPackageManager()).addIntentFilterForActivity(videos, picks);
        assertEquals(1, operation.getPackageManager().queryIntentActivities(content, 0).size());
        Uri picked = Uri.parse("content://media/external/images/media/31");
        shadowOf(operation).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0][0]);
    }

    @Test
    public void pageConfirmLeftWithBackIsCancelled() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        // JsResult has no public constructor, so Robolectric creates the instance for the test.
        JsResult result = org.robolectric.shadow.api.Shadow.newInstanceOf(JsResult.class);

        // true means the app shows its own confirm dialog. Leaving it with back must cancel the
        // JsResult once the main looper has run.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, webView.getUrl(), "Delete the row?", result));
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    /**
     * The toolbar starts in place. Fullscreen is toggled in a second OperationActivity while this
     * one is paused, and on resume this screen moves the toolbar up by its full height, so the
     * setting is shared and re-read on resume.
     */
    @Test
    public void fullscreenTurnedOnInAnotherScreenHidesTheToolbarOnResume() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        View toolbar = operation.findViewById(R.id.tool_bar);
        assertEquals(0, toolbar.getTop());
        controller.pause();
        OperationActivity other = Robolectric.buildActivity(OperationActivity.class, operation.getIntent()).setup().get();
        other.findViewById(R.id.toggle_fullscreen).performClick();
        other.finish();

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-toolbar.getHeight(), toolbar.getTop());
    }
}
