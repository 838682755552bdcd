/*
 * A Runnable that carries a dialog, a menu and a text to one of five ShakeMenu routines. Every
 * routine receives them in the order dialog, menu, text.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

public final class ShakeMenuNamedTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final String text;
    public final AlertDialog dialog;

    /**
     * With dialog first and no mode argument, this constructor fixes mode 4, so run always takes
     * the default branch, runFifthNamedDialogTask.
     */
    public ShakeMenuNamedTask(AlertDialog dialog, ShakeMenu menu, String text) {
        this.mode = 4;
        this.menu = menu;
        this.text = text;
        this.dialog = dialog;
    }

    public ShakeMenuNamedTask(ShakeMenu menu, AlertDialog dialog, String text, int mode) {
        this.mode = mode;
        this.menu = menu;
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public final void run() {
        // Modes 0 to 3 pick their own routines. Mode 4, as set by the three-argument constructor,
        // and any other value go to the fifth routine.
        switch (this.mode) {
            case 0:
                ShakeMenu.runFirstNamedDialogTask(this.dialog, this.menu, this.text);
                return;
            case 1:
                ShakeMenu.runSecondNamedDialogTask(this.dialog, this.menu, this.text);
                return;
            case 2:
                ShakeMenu.runThirdNamedDialogTask(this.dialog, this.menu, this.text);
                return;
            case 3:
                ShakeMenu.runFourthNamedDialogTask(this.dialog, this.menu, this.text);
                return;
            default:
                ShakeMenu.runFifthNamedDialogTask(this.dialog, this.menu, this.text);
                return;
        }
    }
}
