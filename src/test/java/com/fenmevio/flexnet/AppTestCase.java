package com.fenmevio.flexnet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenmevio.flexnet.android.NotifyProperty;
import com.fenmevio.flexnet.bussinesslogic.ApiVersion;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.dataaccess.SessionGuard;
import com.fenmevio.flexnet.dataaccess.UserRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import portal.standin.PortalServer;

/**
 * Base of the app's tests. Robolectric makes a new application for every test but keeps the app's
 * classes, and so their static fields, loaded: before each test those fields are put back as a new
 * process would have them. The portal stand-in serves on port 80 of this machine (server name
 * localhost) while a test needs it.
 */
@RunWith(RobolectricTestRunner.class)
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
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the portal stand-in with its data file, changed by "key=value" overrides. */
    protected void startServer(String... overrides) throws Exception {
        Properties data = PortalServer.loadData(Paths.get("stubs/server/portal-data.properties"));
        for (String override : overrides) {
            String[] pair = override.split("=", 2);
            data.setProperty(pair[0], pair[1]);
        }
        server = PortalServer.start(80, data);
    }

    protected void stopServerNow() {
        server.stop();
        server = null;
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
}
