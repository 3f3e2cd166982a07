/*
 * Robolectric tests of how an open operation screen handles document links from its page. Each
 * test opens the "Assembly check" operation and loads its page, then feeds the page's web client
 * links built from DOCUMENTS. The asserts follow each document into the document list, the in-app
 * document view, a view intent for another app, or an error toast. The operation activity, its web
 * view and the test server come from AppTestCase, so every test must open the operation and load
 * its page before following a link.
 */
package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevio.flexnet.bussinesslogic.BlobDocumentLoader;
import com.fenmevio.flexnet.bussinesslogic.Document;
import com.fenmevio.flexnet.bussinesslogic.DocumentLoader;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.web.BlobDocumentLoaderScriptInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Documents. */
public class DocumentsTest extends AppTestCase {
    /**
     * Prefix of a document link on the test server; the file name is appended as is, so callers
     * pass names already URL-encoded.
     */
    private static final String DOCUMENTS = "http://localhost/Fenmevio/Portal/ShowDocument.aspx?filepath=%5BServerPath%5D/";

    /**
     * Looked up on each call so asserts see the list view of the current operation activity.
     */
    private ListView list() {
        return (ListView) operation.findViewById(R.id.document_list_view);
    }

    /** The page's link with the target and title that its link rewriting adds. */
    private void followLink(String file, String title) {
        // Ignores the boolean returned by shouldOverrideUrlLoading. A null title leaves out the
        // title parameter, and the file name is then shown, as with anna.png below. Titles are
        // passed encoded: "Manual%20document" is listed as "Manual document".
        browser().shouldOverrideUrlLoading(webView, DOCUMENTS + file + "&target=_blank" + (title == null ? "" : "&title=" + title));
    }

    @Test
    public void documentLinkIsListedDownloadedAndOpenedInAnotherApp() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        // The viewer must be installed before the link is followed; the toast test shows that
        // without one the document is dropped.
        installViewer("application/pdf");

        followLink("manual.pdf", "Manual%20document");

        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Manual document", ((Document) list().getAdapter().getItem(0)).getTitle());
        Intent view = nextActivity(operation, null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The intent points at a local copy whose name ends in "-manual.pdf" and whose bytes equal
        // what the server returned for the link.
        File file = new File(view.getData().getPath());
        assertTrue(file.getName().endsWith("-manual.pdf"));
        assertEquals("%PDF-1.4 stand-in manual for the assembly line", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The list toggle becomes visible once a document is listed.
        assertEquals(View.VISIBLE, operation.findViewById(R.id.document_list_toggle).getVisibility());
    }

    @Test
    public void internalDocumentsShowInsideAndClosingOneOpensItsNeighbour() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());

        // Without target=_blank the link is not taken over and nothing is listed, so only
        // rewritten links become documents.
        assertFalse(browser().shouldOverrideUrlLoading(webView, DOCUMENTS + "notes.txt"));
        assertEquals(0, list().getAdapter().getCount());

        // Both are shown inside the app and stack in the list; the later one, anna.png without a
        // title, is shown and titles the screen.
        followLink("notes.txt", "Torque%20notes");
        followLink("anna.png", null);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, operation.findViewById(R.id.document_viewLayout).getVisibility());
        assertEquals("anna.png", ((TextView) operation.findViewById(R.id.operation_name_textview)).getText().toString());

        // Closing the shown document removes it from the list and brings back the one before it,
        // with its title.
        operation.findViewById(R.id.document_close).performClick();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Torque notes", ((TextView) operation.findViewById(R.id.operation_name_textview)).getText().toString());

        // Closing the last document returns to the page web view and the operation's own name.
        operation.findViewById(R.id.document_close).performClick();
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("Assembly check", ((TextView) operation.findViewById(R.id.operation_name_textview)).getText().toString());
    }

    @Test
    public void noViewerOrAFailedDownloadDropsTheDocumentWithAToast() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());

        // No viewer for application/pdf exists yet, so the link produces the no-application toast
        // and no list entry.
        followLink("manual.pdf", "Manual");
        assertEquals(operation.getString(R.string.no_application_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getAdapter().getCount());

        installViewer("application/pdf");
        // Queuing downloads on a paused executor lets the document be listed before its download
        // runs, leaving room to stop the server in between.
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        followLink("manual.pdf", "Manual");
        assertEquals(1, list().getAdapter().getCount());
        // With the server stopped, the queued download fails; the test waits because the toast and
        // the emptied list follow asynchronously.
        stopServerNow();
        downloads.runAll();
        waitFor("the download error", () -> operation.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void blobDocumentFromThePageIsSavedAndOpened() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        // Registering the pdf extension lets the saved blob get a .pdf name, checked at the end.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        followLink("notes.txt", "Notes");
        // notes.txt opens inside the app, so it has its own web view, whose download listener
        // receives the blob download below.
        Document notes = operation.getDocumentModel().getCurrentDocument();

        // A blob URL is not fetched directly: the loader puts a read script into the page web view
        // and lists nothing until the content comes back.
        shadowOf(notes.getWebView()).getDownloadListener()
                .onDownloadStart("blob:http://localhost/4f1c", "WebView", "", "application/pdf", 12);
        assertEquals(BlobDocumentLoader.readBlobContentScript, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, list().getAdapter().getCount());
        // The script's reply is simulated by sending the content as a base64 data URL through the
        // JavaScript interface registered on the page web view.
        String data = Base64.encodeToString("%PDF-1.4 blob".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        BlobDocumentLoaderScriptInterface page = (BlobDocumentLoaderScriptInterface) shadowOf(webView)
                .getJavascriptInterface("FenmevioAndroidDocumentLoaderScriptInterface");
        // Moving the external files directory aside makes saving fail; the loop then checks that
        // no view intent was started for the missing file.
        File storage = new File(DocumentLoader.externalFilesDir);
        File away = new File(storage.getPath() + "-unmounted");
        assertTrue(storage.renameTo(away));
        page.documentLoaded("data:application/pdf;base64," + data);
        for (Intent next; (next = shadowOf(operation).getNextStartedActivity()) != null; )
            assertFalse("no viewer without the file", Intent.ACTION_VIEW.equals(next.getAction()));
        // With the directory back, the same data URL is saved and opened.
        assertTrue(away.renameTo(storage));
        page.documentLoaded("data:application/pdf;base64," + data);

        Intent view = nextActivity(operation, null);
        assertEquals("application/pdf", view.getType());
        File file = new File(view.getData().getPath());
        assertTrue(file.getName().endsWith(".pdf"));
        assertEquals("%PDF-1.4 blob", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void documentTappedOnTheHomeListOpensOnItsOwnScreenWhichTakesSessionEventsAndGoesHome() throws Exception {
        openOperation("Assembly check");
        loadPage(webView, webView.getUrl());
        followLink("notes.txt", "Notes");
        operation.backClicked(null);
        operation.backClicked(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, operation.getIntent()).setup().get();
        ((ListView) home.findViewById(R.id.document_list_view)).performItemClick(null, 0, 0);

        // The tapped document opens in an OperationActivity of its own, titled with the document's
        // title.
        OperationActivity document = Robolectric.buildActivity(OperationActivity.class, nextActivity(home, OperationActivity.class)).setup().get();
        assertEquals("Notes", ((TextView) document.findViewById(R.id.operation_name_textview)).getText().toString());
        User user = (User) document.getIntent().getSerializableExtra(BaseSessionActivity.USER);
        // Ends the user's session on the server; advancing the main looper 20 seconds lets the
        // delayed session checks run until SessionGuard logs the inactive session.
        browse("http://localhost/Fenmevio/Portal/Kiosk/DelmiaFenmevioLogout.aspx?sessionIdGuid=" + user.getSessionIdGuid());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("the ended session", () -> ShadowLog.getLogsForTag("SessionGuard").stream().anyMatch(log -> log.msg.equals("Is Session Active: false")));
        // Once the server is down, the next check cannot connect, and an alert starting with the
        // couldn't-connect text appears.
        stopServerNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("the connection error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().startsWith(document.getString(R.string.couldn_connect_to_service)));
        // The home button finishes the document screen.
        document.findViewById(R.id.navigate_home).performClick();
        assertTrue(document.isFinishing());
    }
}
