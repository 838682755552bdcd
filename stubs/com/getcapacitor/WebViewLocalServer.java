// Stand-in for Capacitor's Android runtime (not served here): the local server of the app's
// web assets. This one serves nothing itself and lets the WebView load each request.
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public class WebViewLocalServer {
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }
}
