/*
 * A dialog button listener that forwards each click, with its dialog and button index, to one of
 * five ShakeMenu click handlers. The handler is fixed by the mode given at construction.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class ShakeMenuButtonListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ShakeMenu menu;

    public ShakeMenuButtonListener(ShakeMenu shakeMenu, int mode) {
        this.mode = mode;
        this.menu = shakeMenu;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Modes 0 to 3 have their own handlers; 4 and every other value, such as 10, reach
        // onFifthButtonClick.
        switch (this.mode) {
            case 0:
                ShakeMenu.onFirstButtonClick(this.menu, dialogInterface, which);
                return;
            case 1:
                ShakeMenu.onSecondButtonClick(this.menu, dialogInterface, which);
                return;
            case 2:
                ShakeMenu.onThirdButtonClick(this.menu, dialogInterface, which);
                return;
            case 3:
                ShakeMenu.onFourthButtonClick(this.menu, dialogInterface, which);
                return;
            default:
                ShakeMenu.onFifthButtonClick(this.menu, dialogInterface, which);
                return;
        }
    }
}
