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
     * The parameter order picks the mode. This call-first constructor sets mode 0, which runs the
     * first array task.
     */
    public PluginJsonRunnable(CapacitorUpdaterPlugin plugin, PluginCall call, JSONArray array, String name) {
        super();
        this.mode = 0;
        this.plugin = plugin;
        this.call = call;
        this.array = array;
        this.name = name;
    }

    @Override
    public final void run() {
        PluginCall pluginCall = this.call;
        JSONArray jsonArray = this.array;
        String value = this.name;
        // Mode comes only from the constructor used, so only 0 and 1 ever occur here.
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.runFirstArrayCallTask(plugin, pluginCall, jsonArray, value);
                break;
            default:
                CapacitorUpdaterPlugin.runSecondArrayCallTask(plugin, pluginCall, jsonArray, value);
                break;
        }
    }

    /**
     * Same fields in a different parameter order. This overload always sets mode 1, which runs the
     * second array task.
     */
    public PluginJsonRunnable(CapacitorUpdaterPlugin plugin, String name, JSONArray array, PluginCall call) {
        super();
        this.mode = 1;
        this.plugin = plugin;
        this.name = name;
        this.array = array;
        this.call = call;
    }
}
