// Stand-in for Capacitor's Android runtime (not served here): the base of a native plugin, with
// its lifecycle, the events it sends to the web app's listeners and its permission aliases.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {
    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    private final Set<String> askedAliases = new HashSet<>();
    private PluginCall permissionCall;
    private String permissionCallback;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnDestroy() {}

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** Sends the event to each listener; with none, a retained event waits for the first one. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsume) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = listeners.get(eventName);
            if (calls == null || calls.isEmpty()) {
                if (retainUntilConsume) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                return;
            }
            calls = new ArrayList<>(calls);
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    /** JS: addListener(eventName). The call stays alive and receives each event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        call.setKeepAlive(true);
        List<JSObject> waiting;
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
            waiting = retained.remove(eventName);
        }
        if (waiting != null) for (JSObject data : waiting) call.resolve(data);
    }

    private Permission[] permissions() {
        return getClass().getAnnotation(CapacitorPlugin.class).permissions();
    }

    private Permission permission(String alias) {
        for (Permission p : permissions()) if (p.alias().equals(alias)) return p;
        return null;
    }

    public PermissionState getPermissionState(String alias) {
        Permission p = permission(alias);
        if (p == null) return null;
        for (String perm : p.strings()) {
            if (getContext().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                // In this stub, an alias that was asked for and is still not granted reads as
                // denied. Capacitor can also report prompt-with-rationale, which this stub never
                // returns.
                return askedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    private JSObject permissionStates() {
        JSObject states = new JSObject();
        for (Permission p : permissions()) states.put(p.alias(), getPermissionState(p.alias()).toString());
        return states;
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.resolve(permissionStates());
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // This stub asks for every declared alias. Capacitor limits the request to the aliases in
        // the call's permissions option when that option is given.
        List<String> strings = new ArrayList<>();
        for (Permission p : permissions()) {
            askedAliases.add(p.alias());
            for (String s : p.strings()) strings.add(s);
        }
        askActivity(strings.toArray(new String[0]), call, null);
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        askedAliases.add(alias);
        askActivity(permission(alias).strings(), call, callbackName);
    }

    private void askActivity(String[] strings, PluginCall call, String callbackName) {
        permissionCall = call;
        permissionCallback = callbackName;
        bridge.requestPermissions(this, strings);
    }

    /** The activity's answer: runs the named @PermissionCallback, or answers requestPermissions. */
    void onPermissionResult() {
        PluginCall call = permissionCall;
        String callbackName = permissionCallback;
        permissionCall = null;
        if (call == null) return;
        if (callbackName == null) {
            call.resolve(permissionStates());
            return;
        }
        try {
            Method m = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            m.setAccessible(true);
            m.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            call.reject("permission callback failed: " + callbackName);
        }
    }
}
