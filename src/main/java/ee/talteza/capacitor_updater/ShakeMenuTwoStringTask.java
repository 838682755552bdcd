package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

/**
 * Runs a ShakeMenu task with a dialog and two strings, kept in the order they were given at
 * construction.
 */
public final class ShakeMenuTwoStringTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final AlertDialog dialog;
    public final String first;
    public final String second;

    public ShakeMenuTwoStringTask(ShakeMenu shakeMenu, AlertDialog alertDialog, String str, String otherStr, int mode) {
        this.mode = mode;
        this.menu = shakeMenu;
        this.dialog = alertDialog;
        this.first = str;
        this.second = otherStr;
    }

    @Override
    public final void run() {
        // Only mode 0 reaches the first handler. Every other value runs the second.
        switch (this.mode) {
            case 0: {
                String firstText = this.first;
                String secondText = this.second;
                ShakeMenu.runFirstTwoStringTask(this.menu, this.dialog, firstText, secondText);
                return;
            }
            default: {
                String firstText = this.first;
                String secondText = this.second;
                ShakeMenu.runSecondTwoStringTask(this.menu, this.dialog, firstText, secondText);
                return;
            }
        }
    }
}
