package ee.talteza.capacitor_updater;

/**
 * Runs one of ten plugin tasks chosen by mode, so one class serves many posted callbacks.
 */
public final class PluginActionRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;

    public PluginActionRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, int mode) {
        this.mode = mode;
        this.plugin = capacitorUpdaterPlugin;
    }

    @Override
    public final void run() {
        final CapacitorUpdaterPlugin capacitorUpdaterPlugin = this.plugin;
        // Modes 0 to 8 map one-to-one to tasks. Any other value, including 9 or a negative mode,
        // runs the tenth task.
        switch (this.mode) {
            case 0:
                CapacitorUpdaterPlugin.runFirstTask(capacitorUpdaterPlugin);
                return;
            case 1:
                CapacitorUpdaterPlugin.runSecondTask(capacitorUpdaterPlugin);
                return;
            case 2:
                CapacitorUpdaterPlugin.runThirdTask(capacitorUpdaterPlugin);
                return;
            case 3:
                CapacitorUpdaterPlugin.runFourthTask(capacitorUpdaterPlugin);
                return;
            case 4:
                CapacitorUpdaterPlugin.runFifthTask(capacitorUpdaterPlugin);
                return;
            case 5:
                CapacitorUpdaterPlugin.runSixthTask(capacitorUpdaterPlugin);
                return;
            case 6:
                CapacitorUpdaterPlugin.runSeventhTask(capacitorUpdaterPlugin);
                return;
            case 7:
                CapacitorUpdaterPlugin.runEighthTask(capacitorUpdaterPlugin);
                return;
            case 8:
                CapacitorUpdaterPlugin.runNinthTask(capacitorUpdaterPlugin);
                return;
            default:
                CapacitorUpdaterPlugin.runTenthTask(capacitorUpdaterPlugin);
                return;
        }
    }
}
