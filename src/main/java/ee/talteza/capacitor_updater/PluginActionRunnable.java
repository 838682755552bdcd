/*
 * A deferred action on one plugin instance. The constructor fixes a mode, and run maps that mode
 * to one of ten static CapacitorUpdaterPlugin routines, each called with the stored plugin. One
 * class therefore stands in for ten separate parameterless Runnables.
 */
package ee.talteza.capacitor_updater;

public final class PluginActionRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;

    public PluginActionRunnable(CapacitorUpdaterPlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // Modes 0 to 8 each pick their own routine, in order. Mode 9 and any value outside 0 to 8,
        // such as 12 or -1, fall through to runTenthTask, so adding a new case above default
        // changes where those values go.
        switch (this.mode) {
            case 0:
                CapacitorUpdaterPlugin.runFirstTask(this.plugin);
                return;
            case 1:
                CapacitorUpdaterPlugin.runSecondTask(this.plugin);
                return;
            case 2:
                CapacitorUpdaterPlugin.runThirdTask(this.plugin);
                return;
            case 3:
                CapacitorUpdaterPlugin.runFourthTask(this.plugin);
                return;
            case 4:
                CapacitorUpdaterPlugin.runFifthTask(this.plugin);
                return;
            case 5:
                CapacitorUpdaterPlugin.runSixthTask(this.plugin);
                return;
            case 6:
                CapacitorUpdaterPlugin.runSeventhTask(this.plugin);
                return;
            case 7:
                CapacitorUpdaterPlugin.runEighthTask(this.plugin);
                return;
            case 8:
                CapacitorUpdaterPlugin.runNinthTask(this.plugin);
                return;
            default:
                CapacitorUpdaterPlugin.runTenthTask(this.plugin);
                return;
        }
    }
}
