/*
 * A Runnable that passes a menu, a dialog and two strings, in stored order, to one of two
 * ShakeMenu routines picked by mode.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

public final class ShakeMenuTwoStringTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final AlertDialog dialog;
    public final String first;
    public final String second;

    public ShakeMenuTwoStringTask(ShakeMenu menu, AlertDialog dialog, String first, String second, int mode) {
        this.mode = mode;
        this.menu = menu;
        this.dialog = dialog;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Mode 0 runs runFirstTwoStringTask and any other value runs runSecondTwoStringTask; first
        // and second are never swapped.
        switch (this.mode) {
            case 0:
                ShakeMenu.runFirstTwoStringTask(this.menu, this.dialog, this.first, this.second);
                return;
            default:
                ShakeMenu.runSecondTwoStringTask(this.menu, this.dialog, this.first, this.second);
                return;
        }
    }
}
