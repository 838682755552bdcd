/*
 * Implements b2.b_2 around a single CapacitorUpdaterPlugin reference, which is set once at
 * construction and cannot be reassigned.
 */
package ee.talteza.capacitor_updater;

public final class PluginBridgeListener implements b2.b_2 {
    public final CapacitorUpdaterPlugin plugin;

    public PluginBridgeListener(CapacitorUpdaterPlugin capacitorUpdaterPlugin) {
        this.plugin = capacitorUpdaterPlugin;
    }
}
