package com.fenmevio.flexnet.bussinesslogic;

/**
 * A screen that reads NFC tags through NfcAdapterManager.
 */
public interface NfcListener {
    void onTagRead(NfcTag tag);

    void onNfcStateChanged(boolean enabled);
}
