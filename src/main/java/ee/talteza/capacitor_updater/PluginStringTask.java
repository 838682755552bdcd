/*
 * A Runnable that defers a call on a plugin with two strings to one of two routines. The strings
 * are always passed in stored order, first then second.
 */
package ee.talteza.capacitor_updater;

public final class PluginStringTask implements Runnable {
    public final int mode;
    public final String first;
    public final CapacitorUpdaterPlugin plugin;
    public final String second;

    public PluginStringTask(CapacitorUpdaterPlugin plugin, String first, String second, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Only mode 0 runs runFirstStringPairTask; any other mode runs runSecondStringPairTask.
        switch (this.mode) {
            case 0:
                CapacitorUpdaterPlugin.runFirstStringPairTask(this.plugin, this.first, this.second);
                return;
            default:
                CapacitorUpdaterPlugin.runSecondStringPairTask(this.plugin, this.first, this.second);
                return;
        }
    }
}
