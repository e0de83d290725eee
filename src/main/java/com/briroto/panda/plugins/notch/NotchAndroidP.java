/*
 * Reads the notch from the game window's display cutout, so both answers depend on the decor view
 * having root insets.
 */
package com.briroto.panda.plugins.notch;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

/**
 * The notch as Android 9 and later report it: the display cutout of the game activity's window.
 */
public class NotchAndroidP extends NotchBase {

    /**
     * Null both when the window has no cutout and when the decor view is not yet attached, since
     * getRootWindowInsets then returns null; UnityPlayer.currentActivity must already be set.
     */
    private DisplayCutout getCutout() {
        View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
        WindowInsets insets = decorView.getRootWindowInsets();
        return insets != null ? insets.getDisplayCutout() : null;
    }

    @Override
    public boolean hasNotch() {
        return getCutout() != null;
    }

    @Override
    public int getNotchHeight() {
        DisplayCutout cutout = getCutout();
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }
}
