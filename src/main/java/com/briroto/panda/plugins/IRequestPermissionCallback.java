/*
 * Receives the outcome of one permission request exactly once; a permission already held answers
 * true without any request.
 */
package com.briroto.panda.plugins;

public interface IRequestPermissionCallback {
    void onResult(boolean granted);
}
