// Stand-in for Capacitor's Bridge (@capacitor/android): holds the WebView that BridgeActivity shows.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
