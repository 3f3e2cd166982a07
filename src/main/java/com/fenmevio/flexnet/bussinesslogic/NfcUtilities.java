package com.fenmevio.flexnet.bussinesslogic;

import org.json.JSONObject;

/**
 * Scripts that put an NFC tag's value into the focused field of an operation page.
 */
public class NfcUtilities {
    /**
     * Asks the page which value of the tag its focused field wants: the field's data-nfc-value
     * attribute, "uid" by default, or null when no input field has the focus.
     */
    public static final String readTagValueScript = "(function() { var e = document.activeElement;"
            + " if (!e || (e.tagName != 'INPUT' && e.tagName != 'TEXTAREA')) { return null; }"
            + " return e.getAttribute('data-nfc-value') || 'uid'; })()";

    /**
     * The script that fills the focused field with the wanted value ("uid" or "text"), or null
     * when the page wants none or the tag has no such value.
     */
    public static String prepareFillInputScript(NfcTag tag, String value) {
        String content = "uid".equals(value) ? tag.getTagUid() : "text".equals(value) ? tag.getText() : null;
        if (content == null) {
            return null;
        }
        return "(function() { var e = document.activeElement; e.value = " + JSONObject.quote(content)
                + "; e.dispatchEvent(new Event('change')); })()";
    }
}
