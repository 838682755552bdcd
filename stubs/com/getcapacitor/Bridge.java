// Stand-in for Capacitor's Android runtime (not served here): the host that creates and loads
// the registered plugins and carries the web app's calls to them by plugin and method name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebViewLocalServer localServer = new WebViewLocalServer();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Plugin> askingPermission = new ArrayList<>();

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + c.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAppUrl() {
        // This stub always returns a fixed localhost URL; Capacitor derives the URL from the app's
        // server configuration.
        return "http://localhost/";
    }

    public WebViewLocalServer getLocalServer() {
        return localServer;
    }

    /** The web app's call: runs the plugin's @PluginMethod of that name with the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
                try {
                    // This stub runs the plugin method at once on the caller's thread; Capacitor
                    // posts each plugin call to its own plugin handler thread.
                    m.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause().getMessage()), e.getCause() instanceof Exception ? (Exception) e.getCause() : null);
                } catch (IllegalAccessException e) {
                    call.reject(e.getMessage(), e);
                }
                return;
            }
        }
        call.reject("\"" + pluginName + "\"." + methodName + "() is not implemented on android", "UNIMPLEMENTED");
    }

    void requestPermissions(Plugin plugin, String[] permissions) {
        int requestCode;
        synchronized (askingPermission) {
            askingPermission.add(plugin);
            requestCode = askingPermission.size() - 1;
        }
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Plugin plugin;
        synchronized (askingPermission) {
            if (requestCode < 0 || requestCode >= askingPermission.size()) return;
            plugin = askingPermission.set(requestCode, null);
        }
        if (plugin != null) plugin.onPermissionResult();
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
