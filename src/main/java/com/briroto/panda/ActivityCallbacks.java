/*
 * Defines the per-event hooks that MainActivity calls on every plug-in, each after the activity's
 * own handling of that event. Destruction is the exception: it gets one hook before the activity's
 * own handling and one after. A plug-in overrides only the events it needs.
 */
package com.briroto.panda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The lifecycle events that MainActivity hands to each of its plug-ins. Every callback is a no-op
 * unless the plug-in overrides it.
 */
public interface ActivityCallbacks {
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    default void onActivityStarted(Activity activity) {}

    default void onActivityResumed(Activity activity) {}

    default void onActivityPaused(Activity activity) {}

    default void onActivityStopped(Activity activity) {}

    default void onActivityRestart(Activity activity) {}

    /**
     * Called while the activity is still whole, before its own onDestroy runs; onActivityDestroyed
     * follows once it has run.
     */
    default void onActivityWillDestroy(Activity activity) {}

    default void onActivityDestroyed(Activity activity) {}

    default void onActivityGetNewIntent(Activity activity, Intent newIntent) {}

    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    default void onActivityGetRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                       int[] grantResults) {}
}
