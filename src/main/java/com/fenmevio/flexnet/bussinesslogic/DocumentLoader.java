package com.fenmevio.flexnet.bussinesslogic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.fenmevio.flexnet.FlexNetApplication;
import com.fenmevio.flexnet.web.HttpContextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Opens documents linked from operation pages: internal types show in a WebView, external ones
 * are downloaded into the app's external files folder and opened in another application.
 */
public class DocumentLoader {
    private static final Logger logger = Logger.getLogger(DocumentLoader.class);

    /**
     * The app's external files folder, ending with a separator; set when the application starts.
     */
    public static String externalFilesDir;

    /**
     * The downloaded files by document url.
     */
    private static final Map<String, File> documentCache = new HashMap<String, File>();

    /**
     * Drops the target and title parameters that the page's link rewriting adds, so the url names
     * only the document. Blob urls stay as they are.
     */
    public static String prepareDocumentUrl(String url) {
        if (url.startsWith("blob")) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals("target") && !name.equals("title")) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build().toString();
    }

    /**
     * Pages, text and images show inside the app.
     */
    public static boolean isMimeTypeInternal(String mimeType) {
        return mimeType != null && (mimeType.equals("text/html") || mimeType.equals("application/xhtml+xml")
                || mimeType.equals("text/plain") || mimeType.startsWith("image/"));
    }

    /**
     * Internal documents are ready at once. An external one needs an application for its type
     * and is downloaded once; the handler hears the outcome on the UI thread.
     */
    public static void initializeDocument(Context context, final Document document, final IDocumentDownloadHandler handler) {
        if (!document.isExternal()) {
            handler.onSuccess(document);
            return;
        }
        if (viewIntent(document).resolveActivity(context.getPackageManager()) == null) {
            handler.onError(document, 0);
            return;
        }
        if (document.isReady()) {
            handler.onSuccess(document);
            return;
        }
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                return download(document);
            }

            @Override
            protected void onPostExecute(File file) {
                if (file == null) {
                    handler.onError(document, 1);
                    return;
                }
                documentCache.put(document.getUrl(), file);
                document.setReady(true);
                handler.onSuccess(document);
            }
        }.execute();
    }

    private static File download(Document document) {
        File file = new File(document.getFileUri().getPath());
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(document.getUrl()),
                    HttpContextUtils.prepareHttpContext(document.getUrl()));
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                logger.error("Document download failed with status " + response.getStatusLine().getStatusCode());
                return null;
            }
            file.getParentFile().mkdirs();
            OutputStream output = new FileOutputStream(file);
            try {
                response.getEntity().writeTo(output);
            } finally {
                output.close();
            }
            return file;
        } catch (Exception e) {
            logger.error("Document download failed", e);
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public static void openInExternalApp(Document document) {
        Intent intent = viewIntent(document);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FlexNetApplication.getInstance().startActivity(intent);
    }

    private static Intent viewIntent(Document document) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(document.getFileUri(), document.getMimeType());
        return intent;
    }

    public static Uri getFileUri(String filename) {
        return Uri.fromFile(new File(externalFilesDir + filename));
    }

    public static void removeFromDocumentCache(Document document) {
        File file = documentCache.remove(document.getUrl());
        if (file != null) {
            file.delete();
        }
    }

    public static void cleanDocumentCache() {
        for (File file : documentCache.values()) {
            file.delete();
        }
        documentCache.clear();
    }
}
