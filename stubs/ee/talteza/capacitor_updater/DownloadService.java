// Stand-in for the third-party live-update plugin (not served): called members only; no job reaches it.
package ee.talteza.capacitor_updater;

public class DownloadService {
    public static j3.c0_2 interceptRequest(o3.g_2 chain) {
        return null;
    }
}
