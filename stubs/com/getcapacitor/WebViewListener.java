/*
 * Stand-in for Capacitor's WebViewListener, which can't be built here: the Bridge calls
 * onPageLoaded each time a page has finished loading.
 */
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {

    public void onPageLoaded(WebView webView) {
    }
}
