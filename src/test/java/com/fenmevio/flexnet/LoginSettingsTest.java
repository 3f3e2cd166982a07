/*
 * Robolectric tests of the server settings screen. Typing a server name starts a connection check,
 * and its result shows in the status text and color, the OK button and the visible logon method
 * boxes. OK saves the server, its chosen methods and the recent-server list in the
 * ApplicationSettings singleton, which the asserts read directly. Other tests cover an unreachable
 * server, one with a stored employee, invalid names, SSL, the recent-servers popup, replies for a
 * name changed since, and a screen closed mid-check.
 */
package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.datastore.model.Employee;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Server settings. */
public class LoginSettingsTest extends AppTestCase {

    private LoginSettingsActivity activity;

    private void open() {
        activity = Robolectric.buildActivity(LoginSettingsActivity.class).setup().get();
    }

    private void type(String serverName) {
        ((EditText) activity.findViewById(R.id.serverNameEditText)).setText(serverName);
    }

    private TextView status() {
        return (TextView) activity.findViewById(R.id.server_status);
    }

    private CheckBox box(int id) {
        return (CheckBox) activity.findViewById(id);
    }

    /**
     * Compares with the resource string of the shown text and waits, because the check answers
     * asynchronously.
     */
    private void waitForStatus(final int text) throws InterruptedException {
        waitFor("status " + activity.getString(text), () -> status().getText().toString().equals(activity.getString(text)));
    }

    @Test
    public void typedServerIsCheckedAndSavedWithItsMethods() throws Exception {
        startServer();
        open();

        type("localhost");
        // Just after typing the status is still empty; the result only arrives later.
        assertEquals("", status().getText().toString());
        waitForStatus(R.string.connection_ok);

        assertEquals(activity.getResources().getColor(R.color.ds_green), status().getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_ok).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_methods_row).getVisibility());
        for (int id : new int[] {R.id.standard_login_cb, R.id.code_login_cb, R.id.passport_login_cb}) {
            assertEquals(View.VISIBLE, box(id).getVisibility());
        }
        // Standard is checked by default; clicking the code box adds authentication code, so both
        // methods are saved.
        assertTrue(box(R.id.standard_login_cb).isChecked());
        box(R.id.code_login_cb).performClick();

        activity.findViewById(R.id.button_ok).performClick();

        // OK goes on to the standard login, saves the name and both methods, and adds the server
        // to the recent list.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StandardLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("localhost", ApplicationSettings.getInstance().getServerName());
        assertEquals(new HashSet<>(Arrays.asList(LogonMethod.STANDARD, LogonMethod.AUTHENTICATION_CODE)),
                ApplicationSettings.getInstance().getLogonMethods());
        assertTrue(ApplicationSettings.getInstance().getServerList().contains("localhost"));
    }

    @Test
    public void uncheckingNeverLeavesNoMethodOrPassportAlone() throws Exception {
        startServer();
        open();
        type("localhost");
        waitForStatus(R.string.connection_ok);

        // Unchecking standard, the only checked method, checks code instead, so at least one
        // method stays chosen.
        box(R.id.standard_login_cb).performClick();
        assertFalse(box(R.id.standard_login_cb).isChecked());
        assertTrue(box(R.id.code_login_cb).isChecked());

        // With passport and code checked, unchecking code would leave passport alone, so standard
        // is checked again.
        box(R.id.passport_login_cb).performClick();
        box(R.id.code_login_cb).performClick();
        assertTrue(box(R.id.passport_login_cb).isChecked());
        assertTrue(box(R.id.standard_login_cb).isChecked());
        assertFalse(box(R.id.code_login_cb).isChecked());
    }

    @Test
    public void unreachableServerIsAnErrorUnlessAnEmployeeOfItIsStored() throws Exception {
        // No server is started, so the check fails: red status and no OK button.
        open();
        type("localhost");
        waitForStatus(R.string.setting_connection_error);
        assertEquals(activity.getResources().getColor(R.color.ds_red), status().getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.button_ok).getVisibility());

        // An employee stored for localhost turns the same failure into the offline status; the
        // trailing space changes the field's text so that a new check is made.
        Employee employee = new Employee();
        employee.setUuid("e-1");
        employee.setServerName("localhost");
        employee.setServerVersion("1.5");
        new FlexNetRepository().addEmployee(employee);
        type("localhost ");
        waitForStatus(R.string.offline_server);

        // Offline still allows OK and code login, while passport is made INVISIBLE, which keeps
        // its space in the row.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_ok).getVisibility());
        assertEquals(View.VISIBLE, box(R.id.code_login_cb).getVisibility());
        assertEquals(View.INVISIBLE, box(R.id.passport_login_cb).getVisibility());
    }

    @Test
    public void invalidHostNameEnteredShowsTheConfigurationError() throws Exception {
        open();
        // A name with a space and '!' is rejected on Enter: the configuration error dialog shows,
        // no name is saved and no explicit activity is started.
        type("bad name!");
        EditText field = (EditText) activity.findViewById(R.id.serverNameEditText);

        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.server_configuration_error), shadowOf(dialog).getMessage().toString());
        assertEquals("", ApplicationSettings.getInstance().getServerName());
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    /** The row of the recent-servers popup that shows the name. */
    private View recentServer(String name) {
        activity.findViewById(R.id.serverNameButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            List<View> rows = new ArrayList<>();
            root.findViewsWithText((ArrayList<View>) rows, name, View.FIND_VIEWS_WITH_TEXT);
            for (View row : rows) {
                if (row.getId() == R.id.text) {
                    return (View) row.getParent();
                }
            }
        }
        return null;
    }

    @Test
    public void sslIsCheckedPerServerAndRecentServersAreChosenAndDeleted() throws Exception {
        startServer();
        open();
        type("localhost");
        waitForStatus(R.string.connection_ok);

        // With SSL on, the same server fails to connect.
        box(R.id.ssl_enable_button).performClick();
        waitForStatus(R.string.setting_connection_error);

        // Choosing the recent server restores that server's own SSL setting, off, and the check
        // passes again.
        recentServer("localhost").performClick();
        assertFalse(box(R.id.ssl_enable_button).isChecked());
        waitForStatus(R.string.connection_ok);

        // The row's button removes the server from the recent list.
        recentServer("localhost").findViewById(R.id.button).performClick();
        assertFalse(ApplicationSettings.getInstance().getServerList().contains("localhost"));
    }

    @Test
    public void replyForANameSinceEditedIsNeitherShownNorStored() throws Exception {
        startServer();
        ApplicationSettings.getInstance().setServerList(new HashSet<>(Arrays.asList("localhost")));
        open();
        // A recent server is chosen, then the field is cleared before the reply. After all
        // requests end, the old server's OK must not be shown and an empty name must not be saved.
        recentServer("localhost").performClick();
        type("");

        requestsEnded();
        assertNotEquals(activity.getString(R.string.connection_ok), status().getText().toString());
        assertFalse(ApplicationSettings.getInstance().getServerList().contains(""));
    }

    @Test
    public void closedScreenChecksNoServer() throws Exception {
        startServer();
        ActivityController<LoginSettingsActivity> controller = Robolectric.buildActivity(LoginSettingsActivity.class).setup();
        activity = controller.get();
        // The screen is backed out of and torn down right after typing. The sleep and idle give
        // any delayed check time to run, and it must not add localhost to the recent list.
        type("localhost");
        activity.onBackPressed();
        controller.pause().stop().destroy();

        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        requestsEnded();
        assertFalse(ApplicationSettings.getInstance().getServerList().contains("localhost"));
    }

    @Test
    public void backFromTheLoginScreenRestoresTheScannerSettingAndReturns() throws Exception {
        // Marked as opened from the login screen, so back returns there.
        Intent fromLogin = new Intent(FlexNetApplication.getInstance(), LoginSettingsActivity.class)
                .putExtra(BaseLoginActivity.NavigatedFromLogin, true);
        activity = Robolectric.buildActivity(LoginSettingsActivity.class, fromLogin).setup().get();

        // Turning the scanner off is undone by back, which then starts the standard login screen.
        box(R.id.spp_enable_button).performClick();
        assertFalse(ApplicationSettings.getInstance().isSppEnabled());
        activity.onBackPressed();

        assertTrue(ApplicationSettings.getInstance().isSppEnabled());
        nextActivity(activity, StandardLoginActivity.class);
    }
}
