// Stand-in for the third-party live-update plugin (not served): called members only; no job reaches it.
package ee.talteza.capacitor_updater;

import android.content.Context;

public class DownloadWorkerManager {
    public static boolean testFirstCondition(i1.f0_2 work) {
        return false;
    }

    public static boolean testSecondCondition(i1.f0_2 work) {
        return false;
    }

    public static void runFirstTask(Context context, String tag) {}

    public static void runSecondTask(Context context, String tag) {}
}
