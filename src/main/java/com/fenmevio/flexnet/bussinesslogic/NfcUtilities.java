package com.fenmevio.flexnet.bussinesslogic;

import org.json.JSONObject;

/**
 * Scripts that put an NFC tag's value into the focused field of an operation page.
 */
public class NfcUtilities {
    /**
     * Asks the page which value of the tag it wants: the tag's id ("uid") for a focused input
     * field, none (null) otherwise.
     */
    public static final String readTagValueScript = "(function() { var e = document.activeElement;"
            + " return e && (e.tagName == 'INPUT' || e.tagName == 'TEXTAREA') ? 'uid' : null; })()";

    /**
     * The script that fills the focused field with the tag's id, or null when the page wants no
     * value.
     */
    public static String prepareFillInputScript(NfcTag tag, String value) {
        if (!"uid".equals(value)) {
            return null;
        }
        return "(function() { var e = document.activeElement; e.value = " + JSONObject.quote(tag.getTagUid())
                + "; e.dispatchEvent(new Event('change')); })()";
    }
}
