package com.fenmevio.flexnet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;

import com.fenmevio.flexnet.android.NotifyProperty;
import com.fenmevio.flexnet.android.SerialPortService;
import com.fenmevio.flexnet.bussinesslogic.ApiVersion;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.dataaccess.SessionGuard;
import com.fenmevio.flexnet.dataaccess.UserRepository;
import com.fenmevio.flexnet.interfaces.IDisplayableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import portal.standin.PortalServer;

/**
 * Base of the app's tests. Robolectric makes a new application for every test but keeps the app's
 * classes, and so their static fields, loaded: before each test those fields are put back as a new
 * process would have them. The portal stand-in serves on port 80 of this machine (server name
 * localhost) while a test needs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
    private static FlexNetApplication lastApplication;
    private PortalServer server;

    @Before
    public void freshProcess() throws Exception {
        setStatic(ApplicationSettings.class, "instance", null);
        ApiVersion.setAplicationApiVersion("0.0");
        UserRepository.waitingEmployee = null;
        BaseLoginActivity.isBusy = false;
        setStatic(BaseSessionActivity.class, "isInCardView", true);
        setStatic(OperationActivity.DocumentViewManager.class, "panel", null);
        EntityAdapter.clearCache();
        com.fenmevio.flexnet.android.DocumentBrowserModel.clearDocuments();
        SessionGuard.stop();
        setStatic(SessionGuard.class, "callback", null);
        setStatic(SessionGuard.class, "_sessionGuid", "");
        SessionGuard.ServerAvailable.setValue(false);
        listeners(SessionGuard.ServerAvailable).clear();
        // SessionGuard listens to the application's current activity from its static initializer,
        // once per process: the listener moves on to this test's application.
        FlexNetApplication application = FlexNetApplication.getInstance();
        if (lastApplication != null && lastApplication != application) {
            listeners(application.Activity).addAll(listeners(lastApplication.Activity));
        }
        lastApplication = application;
        RecordingWebView.loading.clear();
        // The scanner service is a single object: its connection ends and it binds anew.
        Object scannerService = getStatic(SerialPortService.class, "_instance");
        Method stop = SerialPortService.class.getDeclaredMethod("stop");
        stop.setAccessible(true);
        stop.invoke(scannerService);
        for (String name : new String[] {"uiDispatcher", "serviceThread", "socket", "adapter"}) {
            setField(scannerService, name, null);
        }
        setField(scannerService, "requestSent", false);
    }

    @After
    public void stopServer() throws InterruptedException {
        if (server != null) {
            // A request that reaches the JDK server while it stops may get no answer until its
            // timeout and hold up the next test's requests, so the app's requests end first.
            for (int wait = 0; wait < 1000 && requestsRunning(); wait++) {
                Thread.sleep(20);
            }
            server.stop();
        }
    }

    /** Starts the portal stand-in with its data file, changed by "key=value" overrides ("key=" drops the key). */
    protected void startServer(String... overrides) throws Exception {
        Properties data = PortalServer.loadData(Paths.get("stubs/server/portal-data.properties"));
        for (String override : overrides) {
            String[] pair = override.split("=", 2);
            if (pair[1].isEmpty()) {
                data.remove(pair[0]);
            } else {
                data.setProperty(pair[0], pair[1]);
            }
        }
        server = PortalServer.start(80, data);
    }

    protected void stopServerNow() {
        server.stop();
        server = null;
    }

    private static boolean requestsRunning() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** Waits until the app's requests have ended and their outcomes have run. */
    protected static void requestsEnded() throws InterruptedException {
        waitFor("the requests to end", () -> !requestsRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's due tasks until the condition holds, while background work goes on. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The WebView that was last asked to load a page whose url contains the text. */
    protected static WebView webViewLoading(final String urlPart) throws InterruptedException {
        final WebView[] found = new WebView[1];
        waitFor("a WebView loading " + urlPart, () -> {
            for (WebView webView : RecordingWebView.loading) {
                String url = shadowOf(webView).getLastLoadedUrl();
                if (url != null && url.contains(urlPart)) {
                    found[0] = webView;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Plays the browser for a page load of the WebView: fetches the url with the CookieManager's
     * cookies, keeps the cookies that come back, follows redirects, and tells the WebView's client
     * that the page started and on which url it finished.
     */
    protected static String loadPage(WebView webView, String url) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        String finalUrl = browse(url);
        shadowOf(webView).pushEntryToHistory(finalUrl);
        client.onPageFinished(webView, finalUrl);
        return finalUrl;
    }

    /** Fetches a url as the browser would, keeping its cookies; gives the url it ends on. */
    protected static String browse(String url) throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        for (int redirects = 0; redirects < 10; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (cookies.getCookie(url) != null) {
                connection.setRequestProperty("Cookie", cookies.getCookie(url));
            }
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        cookies.setCookie(url, cookie);
                    }
                }
            }
            if (status / 100 != 3) {
                return url;
            }
            url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
        }
        throw new IllegalStateException("Too many redirects");
    }

    /**
     * Signs in on the login screen as the user would and plays the browser for the QueryLogin page;
     * gives the intent of the screen that the login screen starts.
     */
    protected static Intent signIn(String loginName, String password) throws Exception {
        return signIn(Robolectric.buildActivity(StandardLoginActivity.class).setup().get(), loginName, password);
    }

    protected static Intent signIn(StandardLoginActivity login, String loginName, String password) throws Exception {
        ((EditText) login.findViewById(R.id.user_name_edittext)).setText(loginName);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        finishQueryLogin();
        return nextActivity(login, HomeActivity.class);
    }

    /** Plays the browser for the QueryLogin page that a sign-in loads in its hidden WebView. */
    protected static void finishQueryLogin() throws Exception {
        WebView queryLogin = webViewLoading("QueryLogin.aspx");
        loadPage(queryLogin, shadowOf(queryLogin).getLastLoadedUrl());
    }

    /**
     * The next activity of that class which the activity (or the application) started, skipping
     * others; with a null class, the next one started in another app.
     */
    protected static Intent nextActivity(Activity activity, Class<? extends Activity> screen) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor((screen == null ? "another app" : screen.getSimpleName()) + " to start", () -> {
            for (Intent intent; (intent = next(activity)) != null; ) {
                boolean otherApp = intent.getComponent() == null && intent.getAction() != null
                        && !intent.getAction().equals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (screen == null ? otherApp
                        : intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(FlexNetApplication.getInstance()).getNextStartedActivity();
    }

    /** Another app on the device that opens files of this MIME type. */
    protected static void installViewer(String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewerActivity");
        shadowOf(FlexNetApplication.getInstance().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(FlexNetApplication.getInstance().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Stores the server and logon methods as the settings screen's OK does. */
    protected static void useServer(LogonMethod... methods) {
        ApplicationSettings.getInstance().setServerName("localhost");
        ApplicationSettings.getInstance().setLogonMethods(new LinkedHashSet<>(Arrays.asList(methods)));
    }

    protected ActivityController<OperationActivity> controller;
    protected OperationActivity operation;
    protected WebView webView;

    /** Signs in, taps the item on the home screen and opens the operation screen it starts. */
    protected void openOperation(String name, String... serverData) throws Exception {
        startServer(serverData);
        useServer(LogonMethod.STANDARD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("anna", "secret")).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.operations_gridview);
        waitFor("the list", () -> grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((IDisplayableEntity) grid.getAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(null, i, 0);
            }
        }
        controller = Robolectric.buildActivity(OperationActivity.class, nextActivity(home, OperationActivity.class)).setup();
        operation = controller.get();
        webView = (WebView) operation.findViewById(R.id.operation_webview);
    }

    /** The operation page's WebViewClient, as the browser calls it. */
    protected WebViewClient browser() {
        return shadowOf(webView).getWebViewClient();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<Object> listeners(NotifyProperty<T> property) throws Exception {
        Field field = NotifyProperty.class.getDeclaredField("_propertyChangeListeners");
        field.setAccessible(true);
        return (List<Object>) field.get(property);
    }

    protected static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setField(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }
}
