// Stand-in for Capacitor's Android runtime (not served here): carries a call's answer back to
// the web app. The web app's side (the WebView here, a test's caller there) implements it.
package com.getcapacitor;

public interface MessageHandler {
    /** data is the resolved value, or null when the call was rejected with error {message, code}. */
    void sendResponseMessage(PluginCall call, JSObject data, JSObject error);
}
