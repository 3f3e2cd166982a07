/*
 * A document opened in a session, identified by its URL alone, since equals and hashCode use
 * nothing else. createWebView builds a WebView that loads the URL; once a page finishes, a
 * ThumbnailLoader captures the rendered view as a thumbnail and tells the list adapter. Until
 * then, getThumbnail gives a generated icon labelled with the file extension. A download started
 * inside the page is handed to the BlobDocumentLoader through the operation WebView, and the
 * document is then removed from the activity's model. View-related fields are transient, so a
 * serialized copy keeps only the URL, names, MIME type, title and flags.
 */
package com.fenmevio.flexnet.bussinesslogic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenmevio.flexnet.BaseSessionActivity;
import com.fenmevio.flexnet.FlexNetApplication;
import com.fenmevio.flexnet.OperationActivity;
import com.fenmevio.flexnet.R;
import com.fenmevio.flexnet.android.DocumentListAdapter;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Document implements Serializable {
    private static final long serialVersionUID = -6810015142769779909L;
    /**
     * In density-independent units; it is scaled by display density each time it is used.
     */
    public static final int THUMBNAIL_SIZE = 64;

    private String url;
    private String filename;
    private String mimeType;
    private String title;
    private String sourceFileName;
    /**
     * Transient fields are null after deserialization until createWebView and setAdapter set them
     * again.
     */
    private transient WebView webView;
    private transient DocumentListAdapter adapter;
    /**
     * setExternal makes this true for a non-external document.
     */
    private boolean ready;
    private boolean external;
    private transient Bitmap thumbnail;
    private transient Uri fileUri;
    private transient WebView operationWebView;
    private transient BlobDocumentLoader blobDocumentLoader;
    private transient BaseSessionActivity documentActivity;

    /**
     * A wide viewport with overview mode makes the page fit the view's width, and zoom is kept
     * without on-screen controls.
     */
    @SuppressLint("NewApi")
    private void initWebView(WebView thumbnailWebView, final OperationActivity documentActivity) {

        //ZOOM WEB VIEW
        //Normal Layout - width adjusted to fit screen, must be zoomed out to view whole document

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        thumbnailWebView.setLayoutParams(layoutParams);

        thumbnailWebView.getSettings().setUseWideViewPort(true);
        thumbnailWebView.getSettings().setLoadWithOverviewMode(true);

        //Enable zoom
        thumbnailWebView.getSettings().setSupportZoom(true);
        thumbnailWebView.getSettings().setBuiltInZoomControls(true);
        thumbnailWebView.getSettings().setDisplayZoomControls(false);

        thumbnailWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                blobDocumentLoader.setMimetype(mimetype);
                operationWebView.loadUrl(BlobDocumentLoader.readBlobContentScript);
                Document currentDocument = documentActivity.getDocumentModel().getCurrentDocument();
                if(currentDocument != null)
                    documentActivity.getDocumentModel().removeDocument(currentDocument);
                documentActivity.getDocumentModel().closeDocumentView();
            }
        });
        thumbnailWebView.setWebViewClient(new WebViewClient() {
            private ProgressBar progressBar;

            // The progress bar is found only when the view's context is a BaseSessionActivity, and
            // it is remembered so onPageFinished can hide it.
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                BaseSessionActivity activity = null;
                progressBar = null;

                Context ctx = webView.getContext();
                if (ctx instanceof BaseSessionActivity)
                    activity = (BaseSessionActivity) ctx;

                if (activity != null) {
                    View progressView = activity.findViewById(R.id.request_progressbar);
                    if (progressView instanceof ProgressBar) {
                        progressBar = (ProgressBar) progressView;
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // Captures the rendered page one second after loading finishes.
                new Handler().postDelayed(new ThumbnailLoader(), 1000);
            }
        });
    }

    /**
     * The label is the text after the last dot: "12345-report.final.pdf" splits into three parts
     * and is labelled "PDF". A name without a dot gets the full icon and no label.
     */
    @SuppressLint("DefaultLocale")
    private Bitmap createThumbnailIcon() {
        String filename = getFilename();

        String[] filenameParts = filename.split("\\.");

        Resources resources = FlexNetApplication.getInstance().getApplicationContext().getResources();

        Bitmap icon;

        //If there's no extension, only display the document icon
        if (filenameParts.length < 2) {
            icon = BitmapFactory.decodeResource(resources, R.drawable.document_icon_full);
        }
        //Display filetype label on top of document icon when there's an extension
        else{
            icon = BitmapFactory.decodeResource(resources, R.drawable.document_icon_trimmed);
        }

        Bitmap.Config bitmapConfig = icon.getConfig();

        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        Bitmap mutableBitmap = icon.copy(bitmapConfig, true);

        int scaledSize = (int) DisplayTools.convertToDensityBased(THUMBNAIL_SIZE);
        // Scaled to a square of THUMBNAIL_SIZE units, e.g. 128 px at density 2.
        mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, scaledSize, scaledSize, false);

        if (filenameParts.length >= 2) {
            Canvas canvas = new Canvas(mutableBitmap);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // text color - white
            textPaint.setColor(Color.WHITE);
            // text size in pixels
            int textSize = (int) DisplayTools.convertToDensityBased(12);
            // The label's baseline starts 32 units from the left and 37 from the top of the icon,
            // also scaled by density.
            int xCoordinate = (int) DisplayTools.convertToDensityBased(32);
            int yCoordinate = (int) DisplayTools.convertToDensityBased(37);
            textPaint.setTextSize(textSize);
            textPaint.setShadowLayer(1, 0, 1, Color.BLACK);
            //text position
            canvas.drawText(filenameParts[filenameParts.length - 1].toUpperCase(), xCoordinate, yCoordinate, textPaint);
        }

        return mutableBitmap;
    }

    public Document(String url) {
        this.url = url;
        this.title = toString();
        thumbnail = null;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
        // Once ready, the document stays ready whatever setExternal is given later.
        ready = ready || !external;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The filename embeds the URL's hash, so it is rebuilt from the previous source name whenever
     * the URL changes.
     */
    public void setUrl(String url) {
        this.url = url;

        setFilename(sourceFileName);
    }

    public String getFilename() {
        // Without a set filename, the last path segment of the URL is used.
        if (filename == null) return toString();
        return filename;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * The name is URL-decoded ("my%20file.pdf" becomes "my file.pdf"), cut to its last path
     * component and prefixed with the URL hash, e.g. "12345-my file.pdf", so equal names from
     * different URLs do not collide. If decoding fails, the raw name is kept.
     */
    public void setFilename(String fileName) {
        this.sourceFileName = fileName;
        try {
            this.sourceFileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Document", "error decoding filename", e);
        }
        filename = url.hashCode() + "-" + new File(this.sourceFileName).getName();
        fileUri = DocumentLoader.getFileUri(filename);
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Set lazily from the URL's last segment and percent-decoded through setTitle.
     */
    public String getTitle() {
        if (title == null) {
            setTitle(url.substring(url.lastIndexOf("/") + 1));
        }
        return title;
    }

    public void setTitle(String filename) {
        this.title = Uri.decode(filename);
    }

    public void setAdapter(DocumentListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Copies only these four fields; sourceFileName, the flags and the transient fields are left
     * as they are.
     */
    public void duplicateState(Document documentDeserialized) {
        this.url = documentDeserialized.url;
        this.filename = documentDeserialized.filename;
        this.mimeType = documentDeserialized.mimeType;
        this.title = documentDeserialized.title;
    }

    public void stopWebViewLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public String toString() {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    @Override
    public boolean equals(Object object) {
        boolean sameObject = false;

        if (object instanceof Document) {
            Document tmpDocument = (Document) object;
            // Two documents are equal when their URLs match, consistent with hashCode.
            if (this.getUrl().equals(tmpDocument.getUrl())) {
                sameObject = true;
            }
        }
        return sameObject;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Stores the activity, the operation view and the loader before initWebView, because the
     * download listener uses them.
     */
    public WebView createWebView(OperationActivity documentActivity, WebView operationWebView, BlobDocumentLoader blobDocumentLoader) {
        webView = new WebView(documentActivity);
        this.documentActivity = documentActivity;
        this.operationWebView = operationWebView;
        this.blobDocumentLoader = blobDocumentLoader;
        initWebView(webView, documentActivity);
        webView.loadUrl(getUrl());
        webView.setBackgroundColor(documentActivity.getResources().getColor(R.color.ds_background));
        return webView;
    }

    public Bitmap getThumbnail() {
        if (thumbnail == null) {
            thumbnail = createThumbnailIcon();
        }
        return thumbnail;
    }

    /**
     * Recaptures only after an icon or capture already exists; the work is posted to a Handler
     * instead of running inline.
     */
    public void refreshThumbnail() {
        if(thumbnail != null)
            new Handler().post(new ThumbnailLoader());
    }

    /**
     * Reads this document's WebView and adapter, so createWebView and setAdapter must have been
     * called first. The capture is stretched to a square whatever the page's aspect ratio.
     */
    private class ThumbnailLoader implements Runnable {
        @Override
        public void run() {
            webView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(webView.getDrawingCache());
            webView.setDrawingCacheEnabled(false);

            int thumbnailSize = (int) DisplayTools.convertToDensityBased(Document.THUMBNAIL_SIZE);
            bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);

            thumbnail = bitmap;
            adapter.notifyDataSetChanged();
        }
    }
}
