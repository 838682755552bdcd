package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

public final class ShakeMenuNamedTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final String text;
    public final AlertDialog dialog;

    /**
     * This overload takes the dialog first and always sets mode 4, which run() sends to the
     * default branch.
     */
    public ShakeMenuNamedTask(AlertDialog alertDialog, ShakeMenu shakeMenu, String str) {
        this.mode = 4;
        this.menu = shakeMenu;
        this.text = str;
        this.dialog = alertDialog;
    }

    /**
     * Here the menu comes first and the caller chooses the mode.
     */
    public ShakeMenuNamedTask(ShakeMenu shakeMenu, AlertDialog alertDialog, String str, int mode) {
        this.mode = mode;
        this.menu = shakeMenu;
        this.dialog = alertDialog;
        this.text = str;
    }

    @Override
    public final void run() {
        // Every branch passes dialog, menu and text in the same order; only the target handler
        // changes. Modes above 3, such as the fixed 4, run the fifth handler.
        switch (this.mode) {
            case 0: {
                AlertDialog alertDialog = this.dialog;
                ShakeMenu shakeMenu = this.menu;
                String str = this.text;
                ShakeMenu.runFirstNamedDialogTask(alertDialog, shakeMenu, str);
                return;
            }
            case 1: {
                AlertDialog alertDialog = this.dialog;
                ShakeMenu shakeMenu = this.menu;
                String str = this.text;
                ShakeMenu.runSecondNamedDialogTask(alertDialog, shakeMenu, str);
                return;
            }
            case 2: {
                AlertDialog alertDialog = this.dialog;
                ShakeMenu shakeMenu = this.menu;
                String str = this.text;
                ShakeMenu.runThirdNamedDialogTask(alertDialog, shakeMenu, str);
                return;
            }
            case 3: {
                AlertDialog alertDialog = this.dialog;
                ShakeMenu shakeMenu = this.menu;
                String str = this.text;
                ShakeMenu.runFourthNamedDialogTask(alertDialog, shakeMenu, str);
                return;
            }
            default: {
                String str = this.text;
                ShakeMenu.runFifthNamedDialogTask(this.dialog, this.menu, str);
                return;
            }
        }
    }
}
