// Stand-in for the third-party live-update plugin (not served): called members only; no job reaches it.
package ee.talteza.capacitor_updater;

import java.util.Map;

public class CapacitorUpdaterPlugin$6 {
    public static void onCallback(CapacitorUpdaterPlugin$6 target, Map result) {}
}
