/*
 * Told once when a WebDialog is dismissed, however it was closed.
 */
package com.briroto.webview;

public interface IWebDialogEventListener {
    void onClose();
}
