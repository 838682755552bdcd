/*
 * A Runnable that holds a context and a tag string. When run, it passes both to one of two
 * DownloadWorkerManager routines, chosen by the mode given to the constructor.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;

public final class DownloadWorkerTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String tag;

    public DownloadWorkerTask(Context context, String tag, int mode) {
        this.mode = mode;
        this.context = context;
        this.tag = tag;
    }

    @Override
    public final void run() {
        // Only mode 0 selects runFirstTask; every other value selects runSecondTask.
        switch (this.mode) {
            case 0:
                DownloadWorkerManager.runFirstTask(this.context, this.tag);
                return;
            default:
                DownloadWorkerManager.runSecondTask(this.context, this.tag);
                return;
        }
    }
}
