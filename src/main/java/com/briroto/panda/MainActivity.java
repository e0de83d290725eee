/*
 * Extends the Unity player activity so that each lifecycle event reaches the plug-ins in list
 * order, Device before GCloud, always after the superclass has handled it, except on destruction.
 * GoogleHelper is driven directly: it receives activity results after the plug-ins and is torn
 * down last in onDestroy. Permission answers go to the plug-ins only.
 */
package com.briroto.panda;

import android.content.Intent;
import android.os.Bundle;

import com.briroto.panda.plugins.Device;
import com.briroto.panda.plugins.GCloud;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The game's activity: it hands each lifecycle event to its plug-ins, and the sign-in answers to
 * GoogleHelper.
 */
public class MainActivity extends UnityPlayerActivity {

    /**
     * A fixed-size list built once per activity instance, so every activity gets its own plug-in
     * objects; its order is the order in which every callback is delivered.
     */
    private final List<ActivityCallbacks> plugins = Arrays.asList(new Device(), new GCloud());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityStarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityStopped(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityRestart(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Plug-ins get a last look before the superclass tears the activity down, then a second
        // call once it has.
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityWillDestroy(this);
        }
        super.onDestroy();
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityDestroyed(this);
        }
        // Runs after the plug-ins; a sign-in answer still pending for this activity is then
        // dropped, while a later activity can still sign in.
        GoogleHelper.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityGetNewIntent(this, intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityResult(this, requestCode, resultCode, data);
        }
        // Results reach the plug-ins first, then GoogleHelper, which routes the legacy sign-in
        // answer (request code 9001 in the tests) to its listener.
        GoogleHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (ActivityCallbacks plugin : plugins) {
            plugin.onActivityGetRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
