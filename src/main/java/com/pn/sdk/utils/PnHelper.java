/*
 * Looks up resource ids by name through the static application instance.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

public class PnHelper {
    /** The id of the app's resource of the given name and type, 0 when there is none. */
    public static int getIdentifier(String name, String type) {
        // Needs PnApplication.onCreate to have run first, because the field is set there.
        PnApplication app = PnApplication.mPnApplication;
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
