/*
 * A Runnable that pairs a ShakeMenu with one AlertDialog and, when run, hands both to one of two
 * ShakeMenu dialog routines.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

public final class ShakeMenuDialogTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final AlertDialog dialog;

    public ShakeMenuDialogTask(ShakeMenu shakeMenu, AlertDialog alertDialog, int mode) {
        this.mode = mode;
        this.menu = shakeMenu;
        this.dialog = alertDialog;
    }

    @Override
    public final void run() {
        // Mode 0 selects runFirstDialogTask; 1 or any other value selects runSecondDialogTask.
        switch (this.mode) {
            case 0:
                ShakeMenu.runFirstDialogTask(this.menu, this.dialog);
                return;
            default:
                ShakeMenu.runSecondDialogTask(this.menu, this.dialog);
                return;
        }
    }
}
