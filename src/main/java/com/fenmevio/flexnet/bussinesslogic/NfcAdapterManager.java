package com.fenmevio.flexnet.bussinesslogic;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

/**
 * Routes the NFC tags read while a screen is resumed to that screen (foreground dispatch), and
 * tells it when NFC is switched on or off.
 */
public class NfcAdapterManager {
    /**
     * Whether the device has NFC switched on, as last seen.
     */
    public static boolean isNfcSupported;

    private final Activity activity;
    private final NfcListener listener;
    private final NfcAdapter adapter;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
                isNfcSupported = state == NfcAdapter.STATE_ON;
                listener.onNfcStateChanged(isNfcSupported);
            }
        }
    };

    public NfcAdapterManager(Activity activity, NfcListener listener) {
        this.activity = activity;
        this.listener = listener;
        adapter = NfcAdapter.getDefaultAdapter(activity);
        isNfcSupported = adapter != null && adapter.isEnabled();
        activity.registerReceiver(stateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
    }

    /**
     * Sends every tag read from now on to this screen's onNewIntent.
     */
    public void enableForegroundDispatchSystem() {
        if (adapter != null) {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, 0), null, null);
        }
    }

    public void disableForegroundDispatchSystem() {
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Passes the tag of a tag-discovered intent to the listener; other intents are ignored.
     */
    public void readIntent(Intent intent) {
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            listener.onTagRead(new NfcTag(tag.getId()));
        }
    }

    public void unregisterReceiver() {
        activity.unregisterReceiver(stateReceiver);
    }
}
