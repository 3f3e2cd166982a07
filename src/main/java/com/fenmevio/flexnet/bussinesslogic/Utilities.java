/*
 * Static helpers shared by the app. They build absolute server urls for documents, download
 * content over HTTP into memory, and turn streams and bitmaps into bytes. They also build query
 * strings, read screen and network state, validate host names, prepare WebViews and copy field
 * values between objects by reflection. The url helpers read the server and protocol from
 * Settings, so they follow the current SSL, host and api settings. The methods share no state
 * apart from the logger.
 */
package com.fenmevio.flexnet.bussinesslogic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Pair;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenmevio.flexnet.FlexNetApplication;
import com.fenmevio.flexnet.R;
import com.fenmevio.flexnet.web.HttpContextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

public class Utilities {
    private static final Logger logger = Logger.getLogger(Utilities.class);

    /**
     * Builds the url for web content.
     * A relative url is prefixed with the server url. Optionally the path is passed through
     * FlexNet/ShowDocument.aspx, with the parameter filepath containing the path to the file.
     *
     * @param url               - the input url as string
     * @param useShowDocument   - if the request should be passed through the FlexNet/ShowDocument.aspx method
     * @return corresponding URL object, or null if the resulting url is malformed
     */
    public static URL getFullURLFromString(String url, boolean useShowDocument) {
        // absURLIndex tells whether the url already contains the current protocol prefix;
        // currentIndex is where the original url starts after a server url may have been inserted
        // in front of it.
        int absURLIndex;
        int currentIndex;

        StringBuilder urlBuilder = new StringBuilder(url);

        // The prefix is searched for anywhere in the string, so any url that contains it counts as
        // absolute and gets no server url.
        absURLIndex = urlBuilder.indexOf(Settings.getProtocolPrefix());
        if (absURLIndex == -1) {
            urlBuilder.insert(0, Settings.getServerUrl());
        }

        if (useShowDocument && !url.contains("ShowDocument.aspx")) {
            currentIndex = urlBuilder.indexOf(url);
            urlBuilder.insert(currentIndex, "FlexNet/ShowDocument.aspx?filepath=%5BServerPath%5D/");
        }

        try {
            return new URL(urlBuilder.toString());
        } catch (MalformedURLException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * The whole body is downloaded before decoding; if the download fails, decodeStream receives
     * null.
     */
    public static Bitmap getBitmapFromURL(URL url) {
        InputStream inputStream = getInputStreamFromURL(url);
        return BitmapFactory.decodeStream(inputStream);
    }

    public static ByteArrayInputStream getInputStreamFromURL(URL url) {
        ByteArrayInputStream inputStream = null;
        HttpClient client = null;
        try {
            HttpContext context = HttpContextUtils.prepareHttpContext(url);
            client = new DefaultHttpClient();
            // Spaces are escaped as %20 because HttpGet rejects a raw space with
            // IllegalArgumentException, which is caught below.
            HttpGet get = new HttpGet(url.toString().replace(" ", "%20"));
            HttpResponse response = client.execute(get, context);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            // The body is copied byte by byte into a growable buffer, so it stays readable after
            // the connection manager is shut down in the finally block.
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            BufferedInputStream bis = new BufferedInputStream(is, 1024);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            inputStream = new ByteArrayInputStream(baf.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // Closes the connection and the response stream with the client.
            if (client != null)
                client.getConnectionManager().shutdown();
        }
        // Null when the request or the read threw IOException or IllegalArgumentException.
        return inputStream;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static byte[] getBytesFromInputStream(InputStream input) {
        // Returns null for a null input and also when reading fails. The input stream itself is
        // not closed here.
        byte[] bytes = null;

        if (input == null) {
            return null;
        }
        // try-with-resources closes the output buffer; this construct is why the method is marked
        // for KitKat.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65535];
            // Reads up to 65535 bytes per call until read returns -1.
            for (int count; (count = input.read(buffer)) != -1; ) {
                baos.write(buffer, 0, count);
            }
            baos.flush();
            bytes = baos.toByteArray();
        } catch (IOException e) {
            logger.error(e.getMessage());
        } catch (NullPointerException e) {
            logger.error(e.getMessage());
        }
        return bytes;
    }

    /**
     * Returns '' for null or empty params; otherwise returns '?' followed by URL-encoded key=value
     * pairs joined with '&'. Example: [(Theme, iOS), (Decrypt, False)] gives
     * '?Theme=iOS&Decrypt=False'.
     */
    public static String createUrlParamsString(Vector<Pair<String, String>> params) {
        StringBuilder result = new StringBuilder();
        if (params != null && params.size() > 0) {
            result.append('?');
            // Every pair but the last gets a trailing '&'. The last pair is written after the
            // loop, so the string never ends in '&'.
            for (int i = 0; i < params.size() - 1; i++) {
                result.append(URLEncoder.encode(params.elementAt(i).first));
                result.append('=');
                result.append(URLEncoder.encode(params.elementAt(i).second));
                result.append('&');
            }
            result.append(URLEncoder.encode(params.elementAt(params.size() - 1).first));
            result.append('=');
            result.append(URLEncoder.encode(params.elementAt(params.size() - 1).second));
        }
        return result.toString();
    }

    /**
     * Tells whether the current device has a small or normal screen size
     */
    public static boolean isSmartphoneScreen() {
        // The mask keeps only the size bits of screenLayout. Small and normal count as smartphone
        // screens; large and xlarge do not.
        int screenSize = FlexNetApplication.getInstance().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Tells whether landscape orientation is used for the application
     */
    public static boolean isLandscape() {
        return FlexNetApplication.getInstance().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Map<String, String> getLocaleMap(Context context) {
        Map<String, String> localeMap = new HashMap<String, String>();
        // Each entry has the form 'key,value'. A later duplicate key overwrites the earlier one,
        // and an entry without a comma throws ArrayIndexOutOfBoundsException.
        String[] supportedLocales = context.getResources().getStringArray(R.array.locale);
        for (int i = 0; i < supportedLocales.length; i++) {
            String[] keyValues = supportedLocales[i].split(",");
            localeMap.put(keyValues[0], keyValues[1]);
        }
        return localeMap;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FlexNetApplication.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True whenever an active network exists, whether or not the server can be reached.
        return activeNetworkInfo != null;
    }

    /**
     * General method to validate host name
     */
    public static boolean isHostNameValid(String hostName) {
        if (hostName == null || hostName.length() == 0) {
            return false;
        }
        // Accepts dot-separated labels of 1 to 63 letters, digits or hyphens that do not start or
        // end with a hyphen. Example: 'my-host.local' matches, but '-host', 'host.' and
        // 'host:8080' do not.
        String hostNamePattern = "^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*$";
        return hostName.matches(hostNamePattern);
    }

    public static byte[] encodeBitmap(Bitmap image) {
        if (image != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect. A null image gives an empty
            // array, not null.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
        return new byte[]{};
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static WebView configureWebViewSettings(WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The app cache path comes from ApplicationSettings.
        webView.getSettings().setAppCachePath(ApplicationSettings.getInstance().getCachePath());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        return webView;
    }

    /*
    * Copies all non-null declared field values of newValues into currentObject,
    * if both objects are of the same class.
    * */
    public static void updateObjectFields(Object currentObject, Object newValues) {
        // Null arguments only log an error; objects of different classes are left unchanged, with
        // nothing logged.
        if (currentObject == null || newValues == null) {
            logger.error("Cannot update fields for null objects");
        }
        else if (currentObject.getClass() == newValues.getClass()) {
            // Only fields declared in that exact class are copied, not inherited ones. Null values
            // are skipped, so a field can't be cleared this way. Example: copying into a User from
            // one whose session token is null keeps the old token.
            Field[] fields = newValues.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object value = field.get(newValues);
                    if (value != null) {
                        field.set(currentObject, value);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
