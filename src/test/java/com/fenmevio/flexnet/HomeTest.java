/*
 * Robolectric tests of the home screen. openHome starts the test server with optional data
 * overrides, signs in with the standard logon and builds HomeActivity. Tests then wait for the
 * operations grid to fill from the server and check its items, icons, toggles and what is stored
 * in the repository. Overrides are key=value strings such as api.version=1.1 or flexpart.N
 * entries, which change what the server returns. names() reads the grid's adapter, while item()
 * reads its laid-out child views; controller is kept so a test can recreate the activity and check
 * what survives.
 */
package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.DisplayTools;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.bussinesslogic.Operation;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Home screen. */
public class HomeTest extends AppTestCase {

    /**
     * Kept beside home so recreate() can be called, after which home must be read again from it.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /**
     * The order matters: the server must be running and selected before signIn builds the intent
     * the activity starts with.
     */
    private void openHome(String loginName, String password, String... serverData) throws Exception {
        startServer(serverData);
        useServer(LogonMethod.STANDARD);
        controller = Robolectric.buildActivity(HomeActivity.class, signIn(loginName, password)).setup();
        home = controller.get();
    }

    private GridView grid() {
        return (GridView) home.findViewById(R.id.operations_gridview);
    }

    /**
     * Reads the adapter rather than the children, so items not yet laid out are included; each
     * item is cast to IDisplayableEntity, whether it is a flex part or an operation.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            names.add(((com.fenmevio.flexnet.interfaces.IDisplayableEntity) grid().getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The item view the grid shows for a name, laid out as on screen. */
    private View item(String name) {
        // Advancing the main looper 20 ms lets the grid lay out its children before they are
        // searched. Returns null when no laid-out child shows the name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < grid().getChildCount(); i++) {
            View child = grid().getChildAt(i);
            if (((TextView) child.findViewById(R.id.operation_label)).getText().toString().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * True only for a BitmapDrawable that holds a bitmap; a drawable of any other type counts as
     * no image.
     */
    private boolean hasImage(View item, int id) {
        ImageView image = (ImageView) item.findViewById(id);
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    @Test
    public void homeListsTheFlexPartsByNameWithTheirIconsAndTheDrawer() throws Exception {
        openHome("anna", "secret");

        waitFor("the flex parts", () -> grid().getAdapter().getCount() == 3);
        // The three parts are listed in this order.
        assertEquals(List.of("Assembly check", "Board view", "Torque log"), names());
        waitFor("the icons", () -> item("Assembly check") != null && hasImage(item("Assembly check"), R.id.operation_icon)
                && hasImage(item("Board view"), R.id.operation_icon));
        assertEquals(View.VISIBLE, home.findViewById(R.id.list_card_view_toggle).getVisibility());

        // The server name label shows the host signed in to.
        assertEquals("localhost", ((TextView) home.findViewById(R.id.server_name)).getText().toString());
        // The avatar is stored under the signed-in user's uuid; the wait covers its asynchronous
        // download, and an empty byte array counts as not stored.
        waitFor("the avatar to be stored", () -> {
            com.fenmevio.flexnet.datastore.model.Employee employee = new FlexNetRepository().getEmployeeByUuid(ApplicationSettings.getInstance().getUserUuid());
            return employee != null && employee.getAvatar() != null && employee.getAvatar().length > 0;
        });
        assertNotNull(((ImageView) home.findViewById(R.id.employee_image_imageview)).getDrawable());
    }

    @Test
    public void partsWithoutAliasAndBelowApi15MMScreenAndFlexViewPartsAreLeftOut() throws Exception {
        // With api.version=1.4 and an added "Flex view" part, only Assembly check and Torque log
        // remain listed.
        openHome("anna", "secret", "api.version=1.4", "flexpart.5=Flex view|flexview|view.png|4|false");

        waitFor("the flex parts", () -> grid().getAdapter().getCount() > 0);
        assertEquals(List.of("Assembly check", "Torque log"), names());
    }

    @Test
    public void olderServerListsItsOperationsAndOpensTheDefaultOperation() throws Exception {
        // With api.version=1.1 the grid lists operations rather than flex parts, and the default
        // operation, code OP-200, is started without a tap.
        openHome("bert", "pass2", "api.version=1.1");

        waitFor("the operations", () -> grid().getAdapter().getCount() == 2);
        assertEquals(List.of("Pick list", "Quality report"), names());
        Intent started = nextActivity(home, OperationActivity.class);
        assertEquals("OP-200", ((Operation) started.getSerializableExtra(BaseSessionActivity.ENTITY)).getCode());
    }

    @Test
    public void noItemsShowTheEmptyListView() throws Exception {
        // Emptying all four flexpart entries leaves nothing to list, so the empty view shows and
        // the grid and toggle are gone.
        openHome("anna", "secret", "flexpart.1=", "flexpart.2=", "flexpart.3=", "flexpart.4=");

        waitFor("the empty list", () -> home.findViewById(R.id.empty_operation_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid().getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.list_card_view_toggle).getVisibility());
    }

    @Test
    public void offlineFlexPartIsLoadedAheadAndCanBeLoadedAgainAfterAFailure() throws Exception {
        openHome("anna", "secret");
        waitFor("the flex parts", () -> grid().getAdapter().getCount() == 3);
        // Index 2 is Torque log, by the name order asserted elsewhere; it is already loading
        // before any tap.
        FlexPart torque = (FlexPart) grid().getAdapter().getItem(2);
        assertEquals(com.fenmevio.flexnet.android.FlexPartLoadingStatus.IS_LOADING, torque.getFlexPartLoadingStatus());
        assertEquals(View.VISIBLE, item("Torque log").findViewById(R.id.loading_indicator).getVisibility());

        // The web view loading the part is found by its URL and handed an error, with the code and
        // description passed as given.
        WebView loader = webViewLoading("UIService.aspx?Alias=torque");
        shadowOf(loader).getWebViewClient().onReceivedError(loader, -6, "net::ERR_CONNECTION_REFUSED", shadowOf(loader).getLastLoadedUrl());
        // The failure sets FAILED_TO_LOAD, ends the message with the error description, shows the
        // offline icon and destroys the loading web view.
        waitFor("the failure", () -> torque.getFlexPartLoadingStatus() == com.fenmevio.flexnet.android.FlexPartLoadingStatus.FAILED_TO_LOAD);
        assertTrue(torque.getErrorMessage().endsWith("net::ERR_CONNECTION_REFUSED"));
        assertEquals(View.VISIBLE, item("Torque log").findViewById(R.id.offline_icon).getVisibility());
        assertTrue(shadowOf(loader).wasDestroyCalled());

        RecordingWebView.loading.clear();
        // Tapping a failed part shows its error message in a dialog; the positive button starts a
        // new load in a new web view.
        grid().performItemClick(item("Torque log"), 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(torque.getErrorMessage(), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        WebView again = webViewLoading("UIService.aspx?Alias=torque");
        // Finishing the page load marks the part loaded and destroys that web view. The status is
        // also written to the repository, which is read back through the employee's parts.
        loadPage(again, shadowOf(again).getLastLoadedUrl());
        waitFor("the part to be loaded", () -> torque.getFlexPartLoadingStatus() == com.fenmevio.flexnet.android.FlexPartLoadingStatus.IS_FINISHED_LOADING);
        assertTrue(shadowOf(again).wasDestroyCalled());
        waitFor("the loaded state to be stored", () -> {
            for (FlexPart stored : new FlexNetRepository().getFlexPartsForEmployee(ApplicationSettings.getInstance().getUserUuid())) {
                if (stored.getName().equals("Torque log")) {
                    return stored.getFlexPartLoadingStatus() == com.fenmevio.flexnet.android.FlexPartLoadingStatus.IS_FINISHED_LOADING;
                }
            }
            return false;
        });
    }

    @Test
    public void listFullscreenAndScannerTogglesOutliveTheScreen() throws Exception {
        openHome("anna", "secret");
        waitFor("the flex parts", () -> grid().getAdapter().getCount() == 3);
        // The card grid starts with two columns.
        assertEquals(2, grid().getNumColumns());

        // The list toggle switches the grid to one column; item() is called only to let the grid
        // lay out.
        home.findViewById(R.id.list_card_view_toggle).performClick();
        item("Assembly check");
        assertEquals(1, grid().getNumColumns());
        home.findViewById(R.id.toggle_fullscreen).performClick();
        assertTrue(ApplicationSettings.getInstance().isFullscreenSet());
        // After the click the scanner setting is off and the discovery-off toast is shown.
        home.findViewById(R.id.connect_spp).performClick();
        assertEquals(false, ApplicationSettings.getInstance().isSppEnabled());
        assertEquals(home.getString(R.string.spp_device_discovery_off), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // After recreation, the column count and scanner toggle come back from the saved settings,
        // and fullscreen shows as the toolbar shifted up by 56 dp converted to pixels.
        controller.recreate();
        home = controller.get();
        item("Assembly check");
        assertEquals(1, grid().getNumColumns());
        assertEquals(false, ((android.widget.ToggleButton) home.findViewById(R.id.connect_spp)).isChecked());
        ViewGroup.MarginLayoutParams toolbar = (ViewGroup.MarginLayoutParams) home.findViewById(R.id.tool_bar).getLayoutParams();
        assertEquals(-(int) DisplayTools.convertToDensityBased(56), toolbar.topMargin);
        waitFor("the list after recreation", () -> grid().getAdapter().getCount() == 3);
    }
}
