package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenmevio.flexnet.android.HiddenBarcodeReceiverView;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

/** Login with a code (scanner keys, NFC tag) and the Bluetooth barcode scanner. */
public class CodeLoginTest extends AppTestCase {

    private ActivityController<StandardLoginActivity> controller;
    private StandardLoginActivity login;

    /**
     * setup runs the screen through create, start and resume; the controller is kept so a test can
     * later send it a new intent or pause and resume it.
     */
    private void openLogin() {
        controller = Robolectric.buildActivity(StandardLoginActivity.class).setup();
        login = controller.get();
    }

    /** A scanner that works as a keyboard: its keys come from a device of its own, id 1. */
    private void scan(String code) {
        for (char c : code.toCharArray()) {
            // Expects digits only: for '4', '4' minus '0' is 4, and KEYCODE_0 plus 4 gives
            // KEYCODE_4.
            int keyCode = KeyEvent.KEYCODE_0 + (c - '0');
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                // After the key code come repeat count 0, meta state 0 and device id 1, which sets
                // these keys apart as coming from the scanner's own device.
                KeyEvent event = new KeyEvent(now, now, action, keyCode, 0, 0, 1, 0);
                View decor = login.getWindow().getDecorView();
                // The window's views get the event before the input method; only when none of them
                // consumes it does the activity dispatch it as a normal key.
                if (!decor.dispatchKeyEventPreIme(event)) {
                    login.dispatchKeyEvent(event);
                }
            }
        }
    }

    private static void pass(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due in that time, so
        // delayed work posted by the screen runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean busy() {
        // The progress bar is visible while a sign-in request is under way.
        return login.findViewById(R.id.request_progressbar).getVisibility() == View.VISIBLE;
    }

    private void finishSignIn() throws Exception {
        // The sign-in loads QueryLogin in a hidden WebView; playing that page lets the screen go
        // on to start the home screen.
        finishQueryLogin();
        nextActivity(login, HomeActivity.class);
    }

    @Test
    public void scannedKeysSignInWithTheCode() throws Exception {
        startServer();
        useServer(LogonMethod.AUTHENTICATION_CODE);
        openLogin();
        assertEquals(login.getString(R.string.perform_barcode_login_label),
                ((TextView) login.findViewById(R.id.code_login_cb)).getText().toString());

        scan("4711");
        // The 200 ms after the last key let the screen's delay run out, so it takes the four
        // digits as one code and signs in.
        pass(200);

        finishSignIn();
        assertEquals(LogonMethod.AUTHENTICATION_CODE, ApplicationSettings.getInstance().getCurrentLoginMethod());
    }

    @Test
    public void eachKeyRestartsTheTimerAndAWrongCodeFails() throws Exception {
        startServer();
        useServer(LogonMethod.AUTHENTICATION_CODE);
        openLogin();

        scan("47");
        pass(150);
        scan("99");
        pass(150);
        // Keys at 0 ms, 150 ms pass, keys again, 150 ms more: 300 ms since the first key but only
        // 150 since the last, so with the timer restarted by each key nothing has been sent yet;
        // the next 50 ms reach 200 ms after the last key.
        assertEquals(false, busy());
        assertNull(ShadowAlertDialog.getLatestDialog());
        pass(50);

        waitFor("the login failed dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.login_failed), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertEquals("", ((HiddenBarcodeReceiverView) login.findViewById(R.id.login_code_edittext)).getText().toString());
    }

    @Test
    public void nfcTagSignsInWithItsId() throws Exception {
        startServer();
        useServer(LogonMethod.AUTHENTICATION_CODE);
        // NFC has to be a device feature before the default adapter is asked for, since without it
        // getDefaultAdapter gives no adapter.
        shadowOf(FlexNetApplication.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(FlexNetApplication.getInstance());
        openLogin();
        assertEquals(login.getString(R.string.perform_barcode_login_label),
                ((TextView) login.findViewById(R.id.code_login_cb)).getText().toString());
        shadowOf(adapter).setEnabled(true);
        // Switching the adapter on and broadcasting the new state lets the screen change its label
        // to barcode or NFC and turn on foreground dispatch for itself, as getEnabledActivity then
        // shows.
        FlexNetApplication.getInstance().sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.perform_barcode_or_nfc_login_label),
                ((TextView) login.findViewById(R.id.code_login_cb)).getText().toString());
        assertSame(login, shadowOf(adapter).getEnabledActivity());

        // A mock tag with two id bytes and no technologies; the screen signs in with a code taken
        // from that id.
        Tag tag = Tag.createMockTag(new byte[] {0x47, 0x11}, new int[0], new android.os.Bundle[0], 0L);
        // newIntent hands the discovered tag to the running screen, as foreground dispatch would.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        pass(200);

        finishSignIn();
    }

    @Test
    public void bluetoothScannerReadSignsInWithTheCode() throws Exception {
        startServer();
        useServer(LogonMethod.AUTHENTICATION_CODE);
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scanner).setName("Scanner 7");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // With one bonded device on an enabled adapter, the screen connects to it by itself when
        // it opens.
        shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));

        openLogin();
        waitFor("the connected toast", () -> login.getString(R.string.spp_device_connected, "Scanner 7").equals(ShadowToast.getTextOfLatestToast()));
        // Bytes written to this feeder become what the app reads from the socket's input stream.
        OutputStream scannerOut = shadowOf(scanner.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
        // The digits arrive framed by extra bytes before and after them; the field later holds
        // only 4711 and the carriage return, so the screen leaves the other bytes out.
        scannerOut.write(new byte[] {0x02, '4', '7', '1', '1', (byte) 0x80, '\r', '\n'});
        scannerOut.flush();
        waitFor("the code", () -> ((HiddenBarcodeReceiverView) login.findViewById(R.id.login_code_edittext)).getText().toString().equals("4711\r"));
        // Reading a code from the device stores its address as the last device used.
        assertEquals("00:11:22:33:44:55", ApplicationSettings.getInstance().getLastDeviceId());
        pass(200);
        finishSignIn();

        // The scanner goes away: the link closes and its stream ends.
        scanner.createRfcommSocketToServiceRecord(null).close();
        scannerOut.close();
        waitFor("the disconnected toast", () -> login.getString(R.string.spp_device_disconnected, "Scanner 7").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void lastUsedScannerReadsInPiecesAndGoesAwayWithOneToast() throws Exception {
        useServer(LogonMethod.AUTHENTICATION_CODE);
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scanner).setName("Scanner 7");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scanner));
        // A stored last device id makes the screen connect to that scanner.
        ApplicationSettings.getInstance().setLastDeviceId("00:11:22:33:44:55");

        openLogin();
        waitFor("the connected toast", () -> login.getString(R.string.spp_device_connected, "Scanner 7").equals(ShadowToast.getTextOfLatestToast()));
        // Toasts shown so far, so the end can check that going away adds exactly one.
        int toasts = ShadowToast.shownToastCount();
        BluetoothSocket link = scanner.createRfcommSocketToServiceRecord(null);
        OutputStream scannerOut = shadowOf(link).getInputStreamFeeder();
        // One code in two pieces, the second before the screen has taken the first.
        for (String piece : new String[] {"47", "11\r"}) {
            scannerOut.write(piece.getBytes(StandardCharsets.US_ASCII));
            scannerOut.flush();
            // Real time passes for the reading thread while the main looper is not run, so the
            // second piece arrives before the screen has handled the first.
            Thread.sleep(200);
        }
        waitFor("the code", () -> ((HiddenBarcodeReceiverView) login.findViewById(R.id.login_code_edittext)).getText().toString().equals("4711\r"));
        // The scanner goes away: its stream ends.
        scannerOut.close();
        // The link has to be released before the disconnect toast is checked.
        waitFor("the link released", () -> !link.isConnected());
        waitFor("the disconnected toast", () -> login.getString(R.string.spp_device_disconnected, "Scanner 7").equals(ShadowToast.getTextOfLatestToast()));
        // Waiting and running the looper once more gives a second disconnect toast time to appear,
        // which the count below would catch.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void scannerTheAppMayNotReachLogsTheErrorAndWaits() throws Exception {
        useServer(LogonMethod.AUTHENTICATION_CODE);
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // A host that wants the runtime Bluetooth permission, which nobody granted.
        shadowOf(scanner).setShouldThrowSecurityExceptions(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scanner));

        openLogin();
        // The connection attempt runs off the main thread; half a second of real time lets it
        // fail.
        Thread.sleep(500);
        // A single log entry from the service shows the failure was logged once and not retried
        // within that time.
        assertEquals(1, ShadowLog.getLogsForTag("SerialPortService").size());
    }

    @Test
    public void refusedBluetoothIsNotAskedForAgainUntilTheSettingChanges() throws Exception {
        useServer(LogonMethod.AUTHENTICATION_CODE);
        openLogin();
        // The adapter was never enabled here, so opening the screen asks to turn Bluetooth on,
        // with request code 13.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(13, request.requestCode);

        // Refusing, then pausing and resuming, must not bring the request back.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        // Turning the setting off and on again clears the refusal, and the request is made again
        // right away.
        ApplicationSettings.getInstance().setSppEnabled(false);
        ApplicationSettings.getInstance().setSppEnabled(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(login).getNextStartedActivityForResult().intent.getAction());
    }
}
