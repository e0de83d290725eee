/*
 * Keeps the running Application in a static field from onCreate on, for helpers that have no
 * Context; the field is null before then.
 */
package com.pn.sdk.application;

import android.app.Application;

public class PnApplication extends Application {
    public static PnApplication mPnApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mPnApplication = this;
    }
}
