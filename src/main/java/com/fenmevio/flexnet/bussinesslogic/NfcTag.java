package com.fenmevio.flexnet.bussinesslogic;

/**
 * What a read NFC tag holds: its id and the text of its first NDEF text record, if any.
 */
public class NfcTag {
    private final byte[] id;
    private final String text;

    public NfcTag(byte[] id, String text) {
        this.id = id;
        this.text = text;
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

    public String getText() {
        return text;
    }
}
