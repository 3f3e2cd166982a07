package com.fenmevio.flexnet.web;

import android.net.Uri;

import com.fenmevio.flexnet.bussinesslogic.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Reads what the server says about a document url: its MIME type and file name.
 */
public class MetadataUtils {
    private static final Logger logger = Logger.getLogger(MetadataUtils.class);
    private static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?");

    public static class Metadata {
        private final String mimeType;
        private final String filename;

        Metadata(String mimeType, String filename) {
            this.mimeType = mimeType;
            this.filename = filename;
        }

        /**
         * The Content-Type without its parameters; null when the server sent none.
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * The Content-Disposition file name, else the last segment of the url's filepath parameter
         * or path.
         */
        public String getFilename() {
            return filename;
        }
    }

    /**
     * Sends a HEAD request with the session's cookies on a worker thread and waits for it, since
     * the caller runs on the UI thread.
     */
    public static Metadata getMetadata(final String url) {
        String mimeType = null;
        String filename = null;
        try {
            FutureTask<HttpResponse> request = new FutureTask<HttpResponse>(new Callable<HttpResponse>() {
                @Override
                public HttpResponse call() throws Exception {
                    return new DefaultHttpClient().execute(new HttpHead(url), HttpContextUtils.prepareHttpContext(url));
                }
            });
            new Thread(request).start();
            HttpResponse response = request.get();
            Header contentType = response.getFirstHeader("Content-Type");
            if (contentType != null) {
                mimeType = contentType.getValue().split(";")[0].trim();
            }
            Header disposition = response.getFirstHeader("Content-Disposition");
            if (disposition != null) {
                Matcher matcher = FILENAME.matcher(disposition.getValue());
                if (matcher.find()) {
                    filename = matcher.group(1);
                }
            }
        } catch (Exception e) {
            logger.error("Cannot read the metadata of " + url, e);
        }
        if (filename == null) {
            Uri uri = Uri.parse(url);
            String filepath = uri.getQueryParameter("filepath");
            filename = Uri.parse(filepath != null ? filepath : uri.getPath()).getLastPathSegment();
        }
        return new Metadata(mimeType, filename == null ? "" : filename);
    }
}
