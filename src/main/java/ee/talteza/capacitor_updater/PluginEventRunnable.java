/*
 * A Runnable for two plugin event routines. Its mode is not passed in but set by the constructor
 * used: the constructor taking a PluginCall sets 0, and the constructor taking a BundleInfo sets
 * 1.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class PluginEventRunnable implements Runnable {
    public final int mode;
    public final boolean flag;
    public final JSObject info;
    /**
     * Holds either a PluginCall or a BundleInfo; run casts it back according to mode, so the two
     * must stay matched.
     */
    public final Object data;
    public final String name;
    public final CapacitorUpdaterPlugin plugin;
    public final String version;

    public PluginEventRunnable(CapacitorUpdaterPlugin plugin, String name, String version, boolean flag, JSObject info, PluginCall data) {
        this.mode = 0;
        this.plugin = plugin;
        this.name = name;
        this.version = version;
        this.flag = flag;
        this.info = info;
        this.data = data;
    }
    /**
     * Takes the same values as the first constructor in a different order; the BundleInfo in third
     * place is what marks mode 1.
     */
    public PluginEventRunnable(CapacitorUpdaterPlugin plugin, String name, BundleInfo data, String version, JSObject info, boolean flag) {
        this.mode = 1;
        this.plugin = plugin;
        this.name = name;
        this.data = data;
        this.version = version;
        this.info = info;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.runEventCallTask(this.plugin, name, version, flag, info, (PluginCall) data);
                break;
            default:
                CapacitorUpdaterPlugin.runEventBundleTask(this.plugin, name, (BundleInfo) data, version, info, flag);

        }
    }
}
