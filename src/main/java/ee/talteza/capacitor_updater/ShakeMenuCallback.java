/*
 * A Callback that, depending on mode, routes a result map either to the plugin's call callback or
 * to a ShakeMenu dialog callback, reusing three untyped fields for both.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import com.getcapacitor.PluginCall;

import java.io.Serializable;
import java.util.Map;

public final class ShakeMenuCallback implements Callback {
    public final int mode;
    public final Object target;
    public final Object other;
    public final Serializable extra;

    public ShakeMenuCallback(Object target, Object other, Serializable extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.other = other;
        this.extra = extra;
    }

    @Override
    public final void callback(Map result) {
        // Mode 0 needs target, other and extra to be a plugin, a PluginCall and a Boolean. Any
        // other mode needs a ShakeMenu, an AlertDialog and a boolean array, or the casts throw.
        switch (this.mode) {
            case 0:
                CapacitorUpdaterPlugin.handleCallCallback((CapacitorUpdaterPlugin)this.target, (PluginCall)this.other, (Boolean)this.extra, result);
                break;
            default:
                ShakeMenu.onDialogCallback((ShakeMenu)this.target, (AlertDialog)this.other, (boolean[])this.extra, result);
        }
    }
}
