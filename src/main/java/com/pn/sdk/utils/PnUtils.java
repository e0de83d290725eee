/*
 * Resolves a string resource by its name.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

public class PnUtils {
    /** The text of the string resource named key. */
    public static String getTextTranslate(String key) {
        // With an unknown key the id is 0, and getString(0) throws Resources.NotFoundException
        // instead of returning null.
        return PnApplication.mPnApplication.getString(PnHelper.getIdentifier(key, "string"));
    }
}
