/*
 * Contract for a platform-specific notch reader: whether a notch exists, and its height, which
 * NotchAndroidP reports as 0 when there is none.
 */
package com.briroto.panda.plugins.notch;

public abstract class NotchBase {
    public abstract boolean hasNotch();

    public abstract int getNotchHeight();
}
