/*
 * A Runnable that carries a plugin and one string to one of four static plugin routines, chosen by
 * the mode passed to the constructor.
 */
package ee.talteza.capacitor_updater;

public final class PluginStringActionTask implements Runnable {
    public final int mode;
    public final String name;
    public final CapacitorUpdaterPlugin plugin;

    public PluginStringActionTask(CapacitorUpdaterPlugin plugin, String name, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.name = name;
    }

    @Override
    public final void run() {
        // Modes 0, 1 and 2 select the first three routines; 3 and all other values, such as -1, go
        // to runFourthStringTask.
        switch (this.mode) {
            case 0:
                CapacitorUpdaterPlugin.runFirstStringTask(this.plugin, this.name);
                return;
            case 1:
                CapacitorUpdaterPlugin.runSecondStringTask(this.plugin, this.name);
                return;
            case 2:
                CapacitorUpdaterPlugin.runThirdStringTask(this.plugin, this.name);
                return;
            default:
                CapacitorUpdaterPlugin.runFourthStringTask(this.plugin, this.name);
                return;
        }
    }
}
