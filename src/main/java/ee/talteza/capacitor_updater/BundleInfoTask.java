/*
 * A Runnable that carries a plugin and a bundle to one of two static CapacitorUpdaterPlugin
 * routines. The mode, fixed at construction, picks the routine, so the pair can be stored and run
 * later.
 */
package ee.talteza.capacitor_updater;

public final class BundleInfoTask implements Runnable {
    public final int mode;
    public final BundleInfo bundle;
    public final CapacitorUpdaterPlugin plugin;

    public BundleInfoTask(CapacitorUpdaterPlugin plugin, BundleInfo bundleInfo, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.bundle = bundleInfo;
    }

    @Override
    public final void run() {
        // Mode 0 runs runFirstBundleTask; 1 or any other value, negatives included, runs
        // runSecondBundleTask.
        switch (this.mode) {
            case 0:
                CapacitorUpdaterPlugin.runFirstBundleTask(this.plugin, this.bundle);
                return;
            default:
                CapacitorUpdaterPlugin.runSecondBundleTask(this.plugin, this.bundle);
                return;
        }
    }
}
