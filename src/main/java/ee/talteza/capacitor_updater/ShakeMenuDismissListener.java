/*
 * A dismiss listener that forwards the dismissed dialog and its menu to one of six ShakeMenu
 * dismiss handlers. The handler is picked by the mode fixed at construction.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class ShakeMenuDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final ShakeMenu menu;

    public ShakeMenuDismissListener(ShakeMenu shakeMenu, int mode) {
        this.mode = mode;
        this.menu = shakeMenu;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Modes 0 to 4 map to the first five handlers in order; 5 and any other number, for
        // example 9, fall to onSixthDismiss.
        switch (this.mode) {
            case 0:
                ShakeMenu.onFirstDismiss(this.menu, dialogInterface);
                return;
            case 1:
                ShakeMenu.onSecondDismiss(this.menu, dialogInterface);
                return;
            case 2:
                ShakeMenu.onThirdDismiss(this.menu, dialogInterface);
                return;
            case 3:
                ShakeMenu.onFourthDismiss(this.menu, dialogInterface);
                return;
            case 4:
                ShakeMenu.onFifthDismiss(this.menu, dialogInterface);
                return;
            default:
                ShakeMenu.onSixthDismiss(this.menu, dialogInterface);
                return;
        }
    }
}
