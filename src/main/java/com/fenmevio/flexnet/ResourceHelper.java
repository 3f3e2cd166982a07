package com.fenmevio.flexnet;

import android.content.res.Resources;

/**
 * Readable names of resources, for error texts.
 */
public class ResourceHelper {

    /**
     * The id's entry name, e.g. "login_button", or the number when no resource has that id.
     */
    public static String getIdName(int id) {
        try {
            return FlexNetApplication.getInstance().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }
}
