// Stand-in for the third-party live-update plugin (not served): called members only; no job reaches it.
package ee.talteza.capacitor_updater;

import java.util.List;

public class CapgoUpdater {
    public static void onListChanged(CapgoUpdater updater, String name, boolean flag, List result) {}
}
