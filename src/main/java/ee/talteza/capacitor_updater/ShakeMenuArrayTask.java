package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import java.util.ArrayList;

/**
 * Stores the dialog array, flags and list by reference without copying, so the handlers work on
 * the caller's own arrays.
 */
public final class ShakeMenuArrayTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final AlertDialog[] dialogs;
    public final boolean[] flags;
    public final ArrayList list;

    public ShakeMenuArrayTask(ShakeMenu shakeMenu, AlertDialog[] dialogs, boolean[] flags, ArrayList arrayList, int mode) {
        this.mode = mode;
        this.menu = shakeMenu;
        this.dialogs = dialogs;
        this.flags = flags;
        this.list = arrayList;
    }

    @Override
    public final void run() {
        // Mode 0 selects the first array task; every other value selects the second.
        switch (this.mode) {
            case 0: {
                boolean[] currentFlags = this.flags;
                ArrayList arrayList = this.list;
                ShakeMenu.runFirstArrayTask(this.menu, this.dialogs, currentFlags, arrayList);
                return;
            }
            default: {
                boolean[] currentFlags = this.flags;
                ArrayList arrayList = this.list;
                ShakeMenu.runSecondArrayTask(this.menu, this.dialogs, currentFlags, arrayList);
                return;
            }
        }
    }
}
