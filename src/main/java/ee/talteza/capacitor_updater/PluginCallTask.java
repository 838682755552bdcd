/*
 * A Runnable that pairs a plugin with a PluginCall. When run, it hands both to one of five static
 * CapacitorUpdaterPlugin call routines, selected by mode.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

public final class PluginCallTask implements Runnable {
    public final int mode;
    /**
     * The call is passed on exactly as given; nothing here checks it for null.
     */
    public final PluginCall call;
    public final CapacitorUpdaterPlugin plugin;

    public PluginCallTask(CapacitorUpdaterPlugin plugin, PluginCall call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        // Modes 0 to 3 pick the first four routines; 4 and every other value, for example 7, end
        // in runFifthCallTask.
        switch (this.mode) {
            case 0:
                CapacitorUpdaterPlugin.runFirstCallTask(this.plugin, this.call);
                return;
            case 1:
                CapacitorUpdaterPlugin.runSecondCallTask(this.plugin, this.call);
                return;
            case 2:
                CapacitorUpdaterPlugin.runThirdCallTask(this.plugin, this.call);
                return;
            case 3:
                CapacitorUpdaterPlugin.runFourthCallTask(this.plugin, this.call);
                return;
            default:
                CapacitorUpdaterPlugin.runFifthCallTask(this.plugin, this.call);
                return;
        }
    }
}
