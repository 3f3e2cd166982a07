package com.fenmevio.flexnet.bussinesslogic;

/**
 * A read NFC tag, known by its id.
 */
public class NfcTag {
    private final byte[] id;

    public NfcTag(byte[] id) {
        this.id = id;
    }

    /**
     * The id as upper-case hex, e.g. 04A2FF10.
     */
    public String getTagUid() {
        StringBuilder uid = new StringBuilder();
        for (byte b : id) {
            uid.append(String.format("%02X", b));
        }
        return uid.toString();
    }
}
