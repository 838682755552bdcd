// Stand-in for Capacitor's Android runtime (not served here): one call from the web app, its
// options, and its answer. A kept-alive call (a listener) may be resolved many times.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final MessageHandler msgHandler;
    private final JSObject data;
    private volatile boolean keepAlive = false;
    private volatile boolean answered = false;

    public PluginCall(MessageHandler msgHandler, JSObject data) {
        this.msgHandler = msgHandler;
        this.data = data == null ? new JSObject() : data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    /**
     * Any JSON number is taken and cut down by intValue, so 2.9 gives 2. Capacitor's own getInt
     * instead returns the default for any value that is not an Integer.
     */
    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answered = true;
        msgHandler.sendResponseMessage(this, result, null);
    }

    public void reject(String msg) {
        reject(msg, null, null);
    }

    public void reject(String msg, String code) {
        reject(msg, code, null);
    }

    public void reject(String msg, Exception ex) {
        reject(msg, null, ex);
    }

    public void reject(String msg, String code, Exception ex) {
        JSObject error = new JSObject();
        error.put("message", msg);
        if (code != null) error.put("code", code);
        // This stub sends the exception's message to the web app under "exception". Capacitor
        // itself only logs the exception, and its error holds the message, the code and any data.
        if (ex != null) error.put("exception", String.valueOf(ex.getMessage()));
        answered = true;
        msgHandler.sendResponseMessage(this, null, error);
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /** A call is released once it has been answered, unless it is kept alive for more answers. */
    public boolean isReleased() {
        return answered && !keepAlive;
    }
}
