/*
 * Builds a dialog whose whole content is one WebView loading the given address with JavaScript on.
 */
package com.briroto.webview;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog over the game that shows one web page. Links open inside it; dismissing it tells the
 * listener.
 */
public class WebDialog extends Dialog {

    public WebDialog(Activity activity, String url, final IWebDialogEventListener listener) {
        super(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        setContentView(webView);
        // The listener may be null; dismissal then notifies no one.
        setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onClose();
            }
        });
    }
}
