/*
 * Stand-in for Capacitor's Bridge, which can't be built here: it puts a WebView that runs
 * JavaScript with DOM storage into the activity's layout, loads the app URL as soon as it is
 * created, and tells every added WebViewListener when a page has finished loading.
 */
package com.getcapacitor;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge {

    /** Capacitor's default app URL, its local origin. */
    public static final String DEFAULT_APP_URL = "https://localhost/";

    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new CopyOnWriteArrayList<>();

    public Bridge(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : webViewListeners) {
                    listener.onPageLoaded(view);
                }
            }
        });
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(layout);
        webView.loadUrl(DEFAULT_APP_URL);
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }
}
