/*
 * Keeps a background connection to a paired Bluetooth serial scanner and forwards the text it
 * sends to the current barcode listener. bind() installs the listener, initialises the service
 * once and starts a lookup. The lookup asks for Bluetooth to be enabled if needed, then runs one
 * worker thread that tries the last-used device and then every paired device. The worker repeats,
 * pausing ten seconds after a round with no connection. The SPP setting, screen-off broadcasts and
 * pause() with the screen off stop the worker through the shared monitor and socket under
 * _threadLock.
 */
package com.fenmevio.flexnet.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.ISettingChangedListener;
import com.fenmevio.flexnet.bussinesslogic.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

public class SerialPortService {

    private static final SerialPortService _instance = new SerialPortService();

    private final static Logger logger = Logger.getLogger(SerialPortService.class);
    private CancellMonitor monitor = new CancellMonitor();
    private final static String SppUuid = "00001101-0000-1000-8000-00805F9B34FB";
    private BluetoothAdapter adapter;
    /**
     * Address of the device tried first in each round; loaded from settings and updated after
     * every successful connect.
     */
    private String lastDeviceId = "";
    private Thread serviceThread;
    private BluetoothSocket socket;
    private BarcodeReadUiDispatcher uiDispatcher;
    /**
     * Set once the user declines to enable Bluetooth, so later lookups do not prompt again;
     * cleared whenever the SPP setting changes.
     */
    private boolean requestSent;

    private Object _threadLock = new Object();

    private boolean isEnabled = false;
    /**
     * Mirrors the SPP setting: enabling starts a lookup and disabling stops the worker, and both
     * clear requestSent so the enable prompt may be shown again.
     */
    private ISettingChangedListener<Boolean> sppChangedListener = new ISettingChangedListener<Boolean>() {
        @Override
        public void onSettingChanged(Boolean newValue) {
            isEnabled = newValue;
            requestSent = false;
            if (isEnabled) {
                startLookup();
            } else {
                stop();
            }
        }
    };

    /**
     * Runs only on the first bind, because it needs uiDispatcher's context to register the
     * screen-off receiver.
     */
    public void initializeService() {
        lastDeviceId = ApplicationSettings.getInstance().getLastDeviceId();

        IntentFilter screenOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    _instance.stop();
                }
            }
        };
        uiDispatcher.getContext().getApplicationContext().registerReceiver(receiver,screenOffIntentFilter);

        ApplicationSettings.getInstance().addSppStatusChangeListener(sppChangedListener);
        isEnabled = ApplicationSettings.getInstance().isSppEnabled();
    }

    public static void bind(IBarcodeReadListener listener) {
        _instance.internalBind(listener);
    }

    private void internalBind(IBarcodeReadListener listener) {
        // Later binds only swap the dispatcher, so the new listener receives subsequent events
        // from the already running worker.
        boolean firstRequest = uiDispatcher == null;
        uiDispatcher = new BarcodeReadUiDispatcher(listener);
        if (firstRequest) {
            initializeService();
        }
        startLookup();
    }

    private void startLookup() {
        // Does nothing while SPP is disabled or after the user declined the enable request.
        if(!isEnabled || requestSent) {
            return;
        }

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                uiDispatcher.requestEnableBt(new IAction<Boolean>() {
                    @Override
                    public void execute(Boolean enabled) {
                        if (enabled) {
                            searchForTheDevice();
                        } else {
                            requestSent = true;
                        }
                    }

                });
            } else {
                searchForTheDevice();
            }
        }
    }

    private void searchForTheDevice(){
        if (adapter == null) {
            return;
        }
        // Checked again inside the lock so two concurrent lookups cannot both start a worker.
        if (serviceThread == null || !serviceThread.isAlive()) {
            synchronized (_threadLock) {
                if (serviceThread == null || !serviceThread.isAlive()) {
                    // Each thread gets a fresh monitor before it starts, and stop() cancels the
                    // current one under the same lock.
                    monitor = new CancellMonitor();

                    serviceThread = new Thread(new Runnable() {
                        public void run() {
                            while (true) {
                                try {
                                    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                                    BluetoothDevice lastDevice = null;
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (lastDeviceId.equalsIgnoreCase(bt.getAddress())) {
                                            lastDevice = bt;
                                            break;
                                        }
                                    }
                                    // connectAndWait blocks for a whole session and returns the
                                    // device only if it connected, so a non-null result means a
                                    // link was made and has since ended.
                                    BluetoothDevice device = connectAndWait(lastDevice);
                                    if (device == null) {
                                        for (BluetoothDevice bt : pairedDevices) {
                                            device = connectAndWait(bt);
                                            if (device != null) {
                                                break;
                                            }
                                        }
                                    }

                                    // Checked after each round, so stop() ends the thread once the
                                    // current connection attempt returns.
                                    if (monitor.isCancelled()) {
                                        break;
                                    }

                                    if (device != null) {
                                        uiDispatcher.onConnectionLost(device);
                                    } else {
                                        // A true result from waitFor ends the worker; otherwise
                                        // the next round starts after a pause of 10 × 1000 ms.
                                        if (monitor.waitFor(10 * 1000)) {
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.error(e);
                                    if (monitor.waitFor(10 * 1000)) {
                                        break;
                                    }
                                }
                            }
                        }
                    });
                    serviceThread.start();
                }
            }
        }
    }

    private BluetoothDevice connectAndWait(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        try {
            // Kept in the field so stop() can close it from another thread, which makes the
            // blocking connect or read below fail.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SppUuid));
            socket.connect();
            setLastDeviceId(device.getAddress());
            uiDispatcher.onConnectionSuccessful(device);
            try {
                while (true) {
                    // A fresh 8192-byte buffer is used for every read; a result of zero or less
                    // ends the session.
                    byte[] dataArray = new byte[8192];
                    int bytes = socket.getInputStream().read(dataArray);
                    if (bytes <= 0) {
                        break;
                    }
                    // drop control characters except CR and TAB, compacting the buffer in place
                    int shift = -1;
                    // Example: bytes 'A', LF, 'B', CR leave the buffer as 'A', 'B', CR; shift ends
                    // at 2, ++shift gives length 3, and LF is dropped because it is below 32.
                    for (int i = 0; i < bytes; i++) {
                        if (dataArray[i] >= 32 || dataArray[i] == 13 || dataArray[i] == 9) {
                            if (i != ++shift) {
                                dataArray[shift] = dataArray[i];
                            }
                        }
                    }
                    String data = new String(dataArray, 0, ++shift, Charset.forName("UTF-8"));
                    uiDispatcher.onScannerDataRead(data);
                }
            } catch (Exception ex) {
            }
        } catch (IOException e) {
            logger.debug("Could not connect to device " + device.getName());
            // A failed connect returns null so the caller moves on to the next paired device.
            device = null;
        } finally {
            // Each attempt releases its socket, whether it failed or the link ended.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return device;
    }

    private void setLastDeviceId(String deviceId) {
        lastDeviceId = deviceId;
        ApplicationSettings.getInstance().setLastDeviceId(deviceId);
    }

    public static void pause() {
        _instance.internalPause();
    }

    private void internalPause() {
        PowerManager pw = (PowerManager) uiDispatcher
                .getContext().getSystemService(Context.POWER_SERVICE);
        // The dispatcher is detached from the previous listener, but the worker keeps running
        // unless the screen is already off.
        boolean isOnScreen = pw.isScreenOn();
        uiDispatcher = new BarcodeReadUiDispatcher(null);
        if (!isOnScreen) {
            stop();
        }
    }

    private void stop() {
        synchronized (_threadLock) {
            // Cancelling ends the worker after its current round; closing the socket breaks any
            // blocking connect or read so that round finishes promptly.
            monitor.cancell();
            if (socket == null) {
                return;
            }
            try {
                socket.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }
}
