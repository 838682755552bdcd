/*
 * A dialog click listener that passes the menu, a payload, the dialog and the clicked index to one
 * of two ShakeMenu handlers.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class ShakeMenuClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ShakeMenu menu;
    public final Object payload;

    public ShakeMenuClickListener(ShakeMenu menu, Object payload, int mode) {
        this.mode = mode;
        this.menu = menu;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Mode 0 treats the payload as a Runnable and every other mode treats it as a boolean
        // array, so the payload type must match the mode.
        switch (this.mode) {
            case 0:
                ShakeMenu.onRunnableClick(this.menu, (Runnable) this.payload, dialogInterface, which);
                return;
            default:
                ShakeMenu.onFlagsClick(this.menu, (boolean[]) this.payload, dialogInterface, which);
                return;
        }
    }
}
