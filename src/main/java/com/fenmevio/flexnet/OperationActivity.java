/*
 * Hosts a web-based operation or UI part inside a WebView and layers native behaviour on top of
 * it: link routing, injected page scripts, NFC tag input, camera and file upload results, and a
 * panel of per-document WebViews. The displayed entity arrives through the intent or the saved
 * state, and its URL is loaded only while the WebView is still empty. A custom WebViewClient
 * drives the progress bar, a three-minute load timeout, script injection and the back-button mode.
 * The document model's events toggle the close button and title through a listener that is
 * registered only between onResume and onPause. NFC foreground dispatch follows the same resume
 * and pause window, and tag reads flow from onNewIntent through the NFC manager to onTagRead and
 * into the page.
 */
package com.fenmevio.flexnet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenmevio.flexnet.android.IDocumentBrowser;
import com.fenmevio.flexnet.android.IDocumentBrowserEventsListener;
import com.fenmevio.flexnet.bussinesslogic.BlobDocumentLoader;
import com.fenmevio.flexnet.bussinesslogic.DisplayTools;
import com.fenmevio.flexnet.bussinesslogic.Document;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.JavaScriptSessionRestoreManager;
import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.bussinesslogic.NfcAdapterManager;
import com.fenmevio.flexnet.bussinesslogic.NfcListener;
import com.fenmevio.flexnet.bussinesslogic.NfcTag;
import com.fenmevio.flexnet.bussinesslogic.NfcUtilities;
import com.fenmevio.flexnet.bussinesslogic.Operation;
import com.fenmevio.flexnet.bussinesslogic.ServiceUrlProvider;
import com.fenmevio.flexnet.bussinesslogic.Settings;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.interfaces.IDisplayableEntity;
import com.fenmevio.flexnet.web.KeyboardInterpreterDelegate;
import com.fenmevio.flexnet.web.PageInterpreter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Relies on the base session activity for the toolbar controls, the document model and the
 * back-mode flags used below.
 */
public class OperationActivity extends BaseSessionActivity implements IDocumentBrowser, NfcListener {

    private ControlProvider<ImageButton> _browserBackButton = new ControlProvider<>(this, R.id.button_back);
    private IDisplayableEntity _entity;
    private WebView _webView;
    private BlobDocumentLoader _blobDocumentLoader;

    private ControlProvider<ProgressBar> requestProgressBar = new ControlProvider<>(this, R.id.topbar_progressbar);

    private PageInterpreter _pageInterpreter;
    private JavaScriptSessionRestoreManager _sessionRestoreManager;
    private NfcAdapterManager _nfcManager;
    private DocumentViewManager listManager;

    private FlexWebClient.FileChooserData imageFileChooserData;
    private FlexWebClient.FileChooserData videoFileChooserData;

    /**
     * Limits connection alerts to one per page load; it is set when an alert shows and cleared in
     * onPageFinished.
     */
    private boolean errorMessageAlreadyShownOnThatPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.operation);
        listManager = new DocumentViewManager((ViewGroup) findViewById(R.id.document_viewLayout));
        // The entity is read only when no "document" id is passed, because in that case onResume
        // opens the document instead. A saved state takes priority over the intent so that a
        // recreated activity keeps the entity it had.
        if (TextUtils.isEmpty(this.getIntent().getStringExtra("document"))) {
            if (savedInstanceState != null) {
                _entity = (IDisplayableEntity) savedInstanceState.get("entity");
            } else {
                _entity = (IDisplayableEntity) getIntent().getExtras().get("entity");
            }
        }

        setupControls();
        populateControls();
        _nfcManager = new NfcAdapterManager(this, this);
    }

    @Override
    protected void onResume() {
        // The listener is added before super.onResume, so document events raised while resuming
        // already update the close button and title.
        getDocumentModel().addDocumentEventListener(closeButtonListener);
        super.onResume();
        String id = this.getIntent().getStringExtra("document");
        if (!TextUtils.isEmpty(id)) {
            getDocumentModel().openDocument(getDocumentModel().getDocument(id));
        } else {
            // Loading only an empty WebView keeps the current page when the user returns to the
            // activity; the first resume after onCreate finds no URL and loads the entity's start
            // page.
            String url = _webView.getUrl();
            if (url == null || url.length() == 0) {
                _webView.loadUrl(prepareUrl(_entity));
            }
        }
        _nfcManager.enableForegroundDispatchSystem();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _nfcManager.disableForegroundDispatchSystem();
        getDocumentModel().removeDocumentEventListener(closeButtonListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustToolbarSize();
        // On a phone held in portrait the lock button is hidden and the lock state is forced off,
        // so no document stays locked while its control is unreachable.
        if (Utilities.isSmartphoneScreen() && !Utilities.isLandscape()) {
            documentLockButton.get().setVisibility(View.GONE);
            getDocumentModel().setLockState(false);
        } else {
            documentLockButton.get().setVisibility(View.VISIBLE);
        }
    }

    private void adjustToolbarSize() {
        int size;
        if (Utilities.isSmartphoneScreen()) {
            if (Utilities.isLandscape()) {
                size = DisplayTools.TOOLBAR_DIP_HEIGHT_SMARTPHONE_LANDSCAPE;
            } else {
                size = DisplayTools.TOOLBAR_DIP_HEIGHT_SMARTPHONE_PORTRAIT;
            }
        } else {
            size = DisplayTools.TOOLBAR_DIP_HEIGHT_TABLET;
        }
        // The chosen dip height is converted to pixels once and used both as toolbar height and as
        // the square size of every toolbar image button and of the lock button.
        int sizePx = (int) DisplayTools.convertToDensityBased(size);
        toolbar.get().getLayoutParams().height = sizePx;
        for (int i = 0; i < toolbar.get().getChildCount(); i++) {
            View child = toolbar.get().getChildAt(i);
            if (child instanceof ImageButton) {
                child.getLayoutParams().width = sizePx;
                child.getLayoutParams().height = sizePx;
                child.invalidate();
            }
        }
        toolbar.get().invalidate();

        documentLockButton.get().getLayoutParams().width = sizePx;
        documentLockButton.get().getLayoutParams().height = sizePx;
        documentLockButton.get().invalidate();

        documentListHeader.get().getLayoutParams().height = sizePx;
        documentListHeader.get().invalidate();

        // Right padding of the title reserves one toolbar-size slot for each visible button on its
        // right; with the list toggle and close button both visible and a size of 48 dip, it
        // becomes 2 * 48 plus the base padding, converted to pixels.
        int paddingRight = _documentListToggle.get().getVisibility() == View.VISIBLE ? 1 : 0;
        paddingRight += documentCloseButton.get().getVisibility() == View.VISIBLE ? 1 : 0;
        paddingRight = (int) DisplayTools.convertToDensityBased(paddingRight * size + DisplayTools.HEADER_TEXT_DIP_BASE_PADDING);
        int paddingLeft = titleScrollView.get().getPaddingLeft();
        titleScrollView.get().setPadding(paddingLeft, 0, paddingRight, 0);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void setupControls() {
        // Remote debugging of web contents is switched on only for debuggable builds on KitKat or
        // later, where the API exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        _webView = (WebView) findViewById(R.id.operation_webview);
        // Stays invisible until onPageFinished shows it, so no half-loaded page is displayed.
        _webView.setVisibility(View.INVISIBLE);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);

        _blobDocumentLoader = new BlobDocumentLoader(this, _webView);

        _pageInterpreter = new PageInterpreter(_webView);
        KeyboardInterpreterDelegate keyboardInterpreterDelegate = new KeyboardInterpreterDelegate(this, _webView);
        _pageInterpreter.addDelegate(keyboardInterpreterDelegate);

        if(Utilities.isSmartphoneScreen()) {
            _webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        _webView.requestFocus(View.FOCUS_DOWN);
        // Taking focus on touch down and up lets page inputs receive the keyboard; returning false
        // leaves the touch event to the WebView itself.
        _webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;

                }
                return false;
            }
        });
        _webView = Utilities.configureWebViewSettings(_webView);
        _sessionRestoreManager = new JavaScriptSessionRestoreManager(_webView);

        // The same two chooser objects go to the chrome client and are read again in
        // onActivityResult, so they carry the pending callbacks and temporary capture files
        // between the two.
        imageFileChooserData = new FlexWebClient.FileChooserData(null, null);
        videoFileChooserData = new FlexWebClient.FileChooserData(null, null);
        _webView.setWebChromeClient(new FlexWebClient(OperationActivity.this, imageFileChooserData, videoFileChooserData));

        _webView.setWebViewClient(new WebViewClient() {
            Logger logger = Logger.getLogger(this.getClass());
            // Reset to false once any page finishes; the timer thread checks it to decide whether
            // the load timed out.
            boolean timeout = true;
            @Override
            public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                logger.debug("onPageStarted");
                // A blank page gets no progress bar, no timer and no session script, and only
                // switches back to in-page navigation.
                if (url.equals("about:blank")) {
                    shouldBackGoHome = false;
                    super.onPageStarted(view, url, favicon);
                } else {
                    requestProgressBar.get().setVisibility(View.VISIBLE);
                    // Each real page load starts a thread that sleeps 180000 ms, which is three
                    // minutes, then returns to the UI thread and, if no page has finished by then,
                    // leaves the activity and shows the connection error text.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(180000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The flag, the views and the WebView are used on the UI thread only.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(timeout) {
                                        navigateBackToHome();
                                        onReceivedError(view, 1, "", url);
                                    }
                                }
                            });
                        }
                    }).start();
                    super.onPageStarted(view, url, favicon);

                    // Runs the session restore script right after the load starts, on every
                    // non-blank page.
                    view.loadUrl(JavaScriptSessionRestoreManager.sessionRestoreScript);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                requestProgressBar.get().setVisibility(View.GONE);
                // Replaces the page with the plain-text connection error, with no base URL, and
                // hides the progress bar first so it does not keep spinning.
                view.loadDataWithBaseURL(null, getResources().getString(R.string.couldn_connect_to_service), "text/plain", "UTF-8", null);
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onPageFinished(WebView view, String url) {
                logger.debug("onPageFinished");

                requestProgressBar.get().setVisibility(View.GONE);
                // The page interpreter and its keyboard delegate run before the visibility and
                // back-mode updates below.
                _pageInterpreter.processPage();
                timeout = false;
                // The script rewrites every link with target _blank so the target, and the title
                // when present, travel as query parameters: "a.aspx" becomes
                // "a.aspx?target=_blank", and "a.aspx?x=1" becomes "a.aspx?x=1&target=_blank". It
                // reruns every 1000 ms to catch links added later and relies on the page's $
                // selector function.
                String script = "javascript: var updateQueryStringParameter = function(uri, key, value) { var re = new RegExp('([?|&])' + key + '=.*?(&|$)', 'i'), separator = uri.indexOf('?') !== -1 ? '&' : '?'; if (uri.match(re)) { return uri.replace(re, '$1' + key + '=' + value + '$2'); } else { return uri + separator + key + '=' + value; } }, rewriteTargetBlankAttributeToUrl = function() { $(\"a[target='_blank']\").each( function(index, element) { $(element).attr('href', updateQueryStringParameter($(element).attr('href'), 'target', '_blank')); var titleAttribute = $(element).attr('title'); if (titleAttribute) { $(element).attr('href', updateQueryStringParameter($(element).attr('href'), 'title', titleAttribute)); $(element).attr('href', $(element).attr('href')); } } ); }; rewriteTargetBlankAttributeToUrl();setInterval(rewriteTargetBlankAttributeToUrl, 1000);";
                view.loadUrl(script);
                //remove quick commands with assigned keys if they are null
                view.loadUrl("javascript:for(var idx = Portal_QuickCommandKeyCodes.length-1 ; idx >=0 ;--idx){if (!Portal_QuickCommandKeyCodes[idx]){Portal_QuickCommandKeyCodes.splice(idx,1);Portal_QuickCommandControls.splice(idx,1);}}");
                //fix for field blocked by on-screen keyboard: scroll the focused input into view on resize
                view.loadUrl("javascript:window.addEventListener('resize', function(){if(document.activeElement.tagName=='INPUT'){window.setTimeout(function(){document.activeElement.scrollIntoViewIfNeeded();},0);}})");
                view.setVisibility(View.VISIBLE);

                // On an operation page the back button leaves the activity rather than stepping
                // back through WebView history.
                shouldBackGoHome = Settings.isOnOperationPage(url);

                errorMessageAlreadyShownOnThatPage = false;
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Returning true means the activity handles the URL itself and the WebView
                    // does not load it. Phone and mail links are handed to another app through an
                    // ACTION_VIEW intent.
                    if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        String path = new URL(url).getPath();
                        // Reaching a login page logs the session out, but the checks below still
                        // run for the same URL.
                        if (path.contains("logon.xml") || path.contains("Login.aspx")) {
                            logout(true);
                        }

                        // Transaction and completion pages are never shown; the operation counts
                        // as finished and the activity closes.
                        if (path.contains("TransactionPage.aspx") || path.contains("OperationCompleted.aspx")) {
                            Toast.makeText(OperationActivity.this, R.string.operation_finished, Toast.LENGTH_LONG).show();
                            navigateBackToHome();
                            return true;
                        }

                        // Pages on this list load inside the WebView; any other URL, including one
                        // that cannot be parsed, is passed to tryLoadDocument, whose result
                        // decides.
                        if (path.contains("QueryLogin.aspx") || url.contains("FlexNet.app") ||
                                path.contains("ExecuteOperation.aspx") || path.contains("InterpretOperation.aspx") ||
                                url.contains("Start.html") || url.contains("ReportExport") || url.contains("about:blank") ||
                                path.contains("AttachmentViewer.aspx")) {
                            return false;
                        }
                    }
                } catch (MalformedURLException e) {
                    logger.error(e.getMessage());
                }
                return tryLoadDocument(url);
            }
        });
        setupToolBarAndMenu();
        cardViewButton.get().setVisibility(View.GONE);
        toolbarHomeButton.get().setVisibility(View.GONE);
    }

    private void populateControls() {
        setTitleTextToOperation();
        requestProgressBar.get().setVisibility(View.GONE);
    }

    /**
     * Only Operation and FlexPart entities have a start URL; any other entity, or null, yields an
     * empty string.
     */
    private String prepareUrl(IDisplayableEntity entity) {
        if (entity instanceof Operation) {
            return ServiceUrlProvider.prepareOperationUrl((Operation) entity);
        }

        if (entity instanceof FlexPart) {
            return ServiceUrlProvider.prepareUiServiceUrl((FlexPart) entity);
        }
        return "";
    }

    @Override
    public void navigateHomeClicked(View btn) {
        navigateBackToHome();
    }

    @Override
    public void onSessionExpired() {
        // The expiry bar is shown only for offline entities; online entities get no visible
        // reaction here.
        if (_entity != null && _entity.isOffline()) {
            findViewById(R.id.session_expired_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks run in order: closing the document view wins, then leaving the activity on an
     * operation page or when there is no history, then stepping back. The upload-error page is
     * left through its own navigateBack script rather than through WebView history.
     */
    public void backClicked(final View view) {
        if(shouldBackCloseDocuments) {
            model.closeDocumentView();
        }else if (shouldBackGoHome || !_webView.canGoBack()) {
            navigateBackToHome();
        } else {
            if (_webView.getUrl().endsWith("/FileUploadError.aspx")) {
                _webView.loadUrl("javascript:navigateBack()");
            } else {
                _webView.goBack();
            }
        }
    }

    private void navigateBackToHome() {
        // Offline documents are cleared only when the entity's class is exactly FlexPart, so a
        // subclass instance keeps them.
        if (_entity != null && _entity.getClass() == FlexPart.class && ((FlexPart) _entity).isOffline()) {
            getDocumentModel().clearOfflineDocuments();
        }
        this.finish();
        // Exit animations come from intent extras, with the up-in and up-out animations as
        // defaults when the caller gave none.
        overridePendingTransition(getIntent().getIntExtra("animIdIn", R.anim.up_in), getIntent().getIntExtra("animIdOut", R.anim.up_out));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the entity so that onCreate can restore it from savedInstanceState after
        // recreation.
        outState.putSerializable("entity", _entity);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onIsSessionStillActiveResult(boolean isSessionStillActive) {
        if (isSessionStillActive) {
            String url = _webView.getUrl();
            // Loads the entity's start page only when the session is still active and nothing is
            // shown yet, the same rule as in onResume.
            if (url == null || url.length() == 0) {
                _webView.loadUrl(prepareUrl(_entity));
            }
        }
    }

    @Override
    public void onConnectionError(String url, boolean canRetry) {
        // The alert is skipped for offline entities and repeats at most once per page load.
        if ((_entity == null || !_entity.isOffline()) && !errorMessageAlreadyShownOnThatPage) {
            showAlert(getResources().getString(R.string.error), getResources().getString(R.string.couldn_connect_to_service));
            errorMessageAlreadyShownOnThatPage = true;
        }
    }

    @Override
    public void onNoConnectionWithServer(String url) {
        if ((_entity == null || !_entity.isOffline()) && !errorMessageAlreadyShownOnThatPage) {
            // Unlike onConnectionError, this alert appends the failing URL to the message.
            super.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.couldn_connect_to_service) + " " + url);
            errorMessageAlreadyShownOnThatPage = true;
        }
    }

    @Override
    public void showDocument(Document document) {
        //switch to displaying alternative view
        if (document != null) {
            findViewById(R.id.operation_webview).setVisibility(View.GONE);
            findViewById(R.id.document_viewLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.operation_webview).setVisibility(View.VISIBLE);
            findViewById(R.id.document_viewLayout).setVisibility(View.GONE);
        }

        listManager.showDocument(document,_webView,_blobDocumentLoader,this);
    }

    static class DocumentViewManager {
        /**
         * Static, so one panel and its document WebViews are shared by every instance of the
         * activity and outlive a single activity.
         */
        static private ViewGroup panel;

        public DocumentViewManager(ViewGroup panel){
            // Only the first construction creates the panel, on the application context so that it
            // keeps no activity. A view can have only one parent, so later constructions detach it
            // from an old layout that still holds it before adding it to the new one, or addView
            // would throw.
            if (DocumentViewManager.panel == null) {
                DocumentViewManager.panel = new RelativeLayout(panel.getContext().getApplicationContext());
                DocumentViewManager.panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                panel.addView(DocumentViewManager.panel);
            } else {
                if (DocumentViewManager.panel.getParent() != null) {
                    ((ViewGroup) DocumentViewManager.panel.getParent()).removeView(DocumentViewManager.panel);
                }
                panel.addView(DocumentViewManager.panel);
            }
        }

        void showDocument(Document document,WebView parent,BlobDocumentLoader loader, OperationActivity operationActivity){
            // Each document gets its WebView once, created on first display and tagged with the
            // document so the loop below can find it again.
            if (document != null && document.getWebView() == null) {
                //map document for tag
                WebView webView = document.createWebView(operationActivity, parent, loader);
                webView.setTag(document);
                DocumentViewManager.panel.addView(webView);
            }

            // Shows only the child whose tag equals the given document; with a null document every
            // child is hidden.
            for (int i = 0; i < DocumentViewManager.panel.getChildCount(); i++) {
                View w = DocumentViewManager.panel.getChildAt(i);
                w.setVisibility(w.getTag().equals(document) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // NFC intents reach this activity through foreground dispatch and are handed to the
        // manager, which reports tags back through onTagRead.
        _nfcManager.readIntent(intent);
    }

    @Override
    public void onNfcStateChanged(boolean enabled) {

    }

    @Override
    public void onTagRead(final NfcTag nfcTag) {
        // The tag is read on the calling thread, but the WebView must be used from the UI thread,
        // so the work is posted there.
        runOnUiThread(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void run() {
                sendTagDataToOperation(nfcTag);
            }
        });

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void sendTagDataToOperation(final NfcTag tag) {
        // Two steps: a script reads the tag value from the page, then the value goes back into a
        // fill script. evaluateJavascript passes a JSON-encoded string, so every double quote is
        // stripped; "abc" comes back as abc.
        ValueCallback<String> valueCallback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                String tagValue = s.replace("\"", "");
                fillInputWithTagContent(tag, tagValue);
            }
        };
        _webView.evaluateJavascript(NfcUtilities.readTagValueScript, valueCallback);
    }

    private void fillInputWithTagContent(NfcTag nfcTag, String value) {
        String fillInputScript = NfcUtilities.prepareFillInputScript(nfcTag, value);
        // evaluateJavascript exists only from KitKat on, and nothing runs when no fill script
        // could be prepared for this tag and value.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && fillInputScript != null) {
            _webView.evaluateJavascript(fillInputScript, null);
        }
    }

    public void documentCloseButtonClicked(View v) {
        // Closing applies only while a document screen is shown; it removes the current document
        // from the model.
        if (getDocumentModel().isOnDocumentScreen()) {
            Document document = getDocumentModel().getCurrentDocument();
            getDocumentModel().removeDocument(document);
        }
    }

    /**
     * Keeps the close button and title in step with the document model: opening a document shows
     * the button, hides the keyboard and shows its title, and closing the browser reverts both.
     */
    private IDocumentBrowserEventsListener.DocumentBrowserEventsListenerBase closeButtonListener = new IDocumentBrowserEventsListener.DocumentBrowserEventsListenerBase() {

        @Override
        public void onOpenDocument(Document document) {
            setButtonVisibility(documentCloseButton.get(), true);
            hideKeyboard();
            setTitleText(document.getTitle());
        }

        @Override
        public void closeDocumentBrowserRequested() {
            setButtonVisibility(documentCloseButton.get(), false);
            setTitleTextToOperation();
        }
    };

    public void setTitleTextToOperation() {
        // With no entity, as when the activity was opened for a document id, the title is left as
        // it is.
        if (_entity != null) {
            setTitleText(_entity.getName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file chooser's request code with a pending chooser callback is handled here;
        // anything else goes to the base class.
        if (requestCode != FlexWebClient.INPUT_FILE_REQUEST_CODE || (imageFileChooserData.mFilePathCallback == null && videoFileChooserData.mFilePathCallback == null)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // results stays null on cancel or when nothing usable was captured; passing null to the
        // WebView callback ends the chooser without a file.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getDataString() != null) {
                String dataString = data.getDataString();
                results = new Uri[]{Uri.parse(dataString)};
                deleteTempPhotoFile();
                if (videoFileChooserData.photoFile != null && !videoFileChooserData.photoFile.getAbsolutePath().equals(dataString.substring(7))) {
                    deleteTempVideoFile();
                }
            } else if (imageFileChooserData.mCameraPhotoPath != null && !isFileEmpty(imageFileChooserData)) {
                results = new Uri[]{Uri.parse(imageFileChooserData.mCameraPhotoPath)};
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(imageFileChooserData.photoFile)));
                deleteTempVideoFile();
            } else if (videoFileChooserData.mCameraPhotoPath != null && !isFileEmpty(videoFileChooserData)) {
                results = new Uri[]{Uri.parse(videoFileChooserData.mCameraPhotoPath)};
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(videoFileChooserData.photoFile)));
                deleteTempPhotoFile();
            } else {
                deleteTempPhotoFile();
                deleteTempVideoFile();
            }
        } else {
            deleteTempPhotoFile();
            deleteTempVideoFile();
        }
        // Only one callback is answered, the image one first if both are pending; both are then
        // cleared so a later chooser can register a new one.
        if (imageFileChooserData.mFilePathCallback != null) {
            imageFileChooserData.mFilePathCallback.onReceiveValue(results);
        } else if (videoFileChooserData.mFilePathCallback != null) {
            videoFileChooserData.mFilePathCallback.onReceiveValue(results);
        }
        imageFileChooserData.mFilePathCallback = null;
        videoFileChooserData.mFilePathCallback = null;
    }

    private boolean isFileEmpty(FlexWebClient.FileChooserData fileChooserData) {
        // File.length is 0 both for an empty file and for a missing one, so a capture that wrote
        // nothing counts as empty.
        Uri file = Uri.fromFile(fileChooserData.photoFile);
        File temp = new File(file.getPath());
        return temp.length() == 0;
    }

    private void deleteTempPhotoFile() {
        // Does nothing when no temporary file exists; a failed delete is only logged.
        if (imageFileChooserData.photoFile != null && !imageFileChooserData.photoFile.delete()) {
            Log.e(FlexWebClient.TAG, "Unable to delete temporary Image File");
        }
    }

    private void deleteTempVideoFile() {
        if (videoFileChooserData.photoFile != null && !videoFileChooserData.photoFile.delete()) {
            Log.e(FlexWebClient.TAG, "Unable to delete temporary Image File");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver held by the NFC manager, which was created in onCreate.
        _nfcManager.unregisterReceiver();
        // The shared document panel leaves this view tree, so it keeps no destroyed activity.
        ((ViewGroup) findViewById(R.id.document_viewLayout)).removeView(DocumentViewManager.panel);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
