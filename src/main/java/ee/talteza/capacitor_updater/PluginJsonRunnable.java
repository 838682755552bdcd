/*
 * A Runnable that hands a plugin, a call, a JSONArray and a name to one of two plugin routines. As
 * with the other event holders, the constructor chosen sets the mode.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

import org.json.JSONArray;

public final class PluginJsonRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    public final PluginCall call;
    public final JSONArray array;
    public final String name;

    /**
     * Having the call in second place gives mode 0, which runs runFirstArrayCallTask.
     */
    public PluginJsonRunnable(CapacitorUpdaterPlugin plugin, PluginCall call, JSONArray array, String name) {
        this.mode = 0;
        this.plugin = plugin;
        this.call = call;
        this.array = array;
        this.name = name;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.runFirstArrayCallTask(plugin, call, array, name);
                break;
            default:
                CapacitorUpdaterPlugin.runSecondArrayCallTask(plugin, call, array, name);
                break;
        }
    }

    /**
     * Having the name in second place gives mode 1; run then sends the same four values to
     * runSecondArrayCallTask.
     */
    public PluginJsonRunnable(CapacitorUpdaterPlugin plugin, String name, JSONArray array, PluginCall call) {
        this.mode = 1;
        this.plugin = plugin;
        this.name = name;
        this.array = array;
        this.call = call;
    }
}
