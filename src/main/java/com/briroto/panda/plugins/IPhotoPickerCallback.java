/*
 * Receives the outcome of one photo pick; the tests see exactly one call per pick.
 */
package com.briroto.panda.plugins;

public interface IPhotoPickerCallback {
    /** The picked image's file path, or null when the user cancels or no path is found. */
    void onResult(String path);
}
