/*
 * A Runnable that carries a ShakeMenu, a dialog array, a flag array and a list to one of two
 * static ShakeMenu routines.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import java.util.ArrayList;

public final class ShakeMenuArrayTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    /**
     * The arrays and the list are stored by reference, so the routines see, and can change, the
     * same objects the creator holds.
     */
    public final AlertDialog[] dialogs;
    public final boolean[] flags;
    public final ArrayList list;

    public ShakeMenuArrayTask(ShakeMenu menu, AlertDialog[] dialogs, boolean[] flags, ArrayList list, int mode) {
        this.mode = mode;
        this.menu = menu;
        this.dialogs = dialogs;
        this.flags = flags;
        this.list = list;
    }

    @Override
    public final void run() {
        // Mode 0 runs the first routine; any other value runs the second.
        switch (this.mode) {
            case 0:
                ShakeMenu.runFirstArrayTask(this.menu, this.dialogs, this.flags, this.list);
                return;
            default:
                ShakeMenu.runSecondArrayTask(this.menu, this.dialogs, this.flags, this.list);
                return;
        }
    }
}
