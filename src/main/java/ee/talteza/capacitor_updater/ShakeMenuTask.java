/*
 * A Runnable that runs, on the stored menu, one of five ShakeMenu routines that each take only the
 * menu. The routine is picked by the mode fixed at construction.
 */
package ee.talteza.capacitor_updater;

public final class ShakeMenuTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;

    public ShakeMenuTask(ShakeMenu shakeMenu, int mode) {
        this.mode = mode;
        this.menu = shakeMenu;
    }

    @Override
    public final void run() {
        // Modes 0 to 3 each have a routine; 4 and anything else, such as -2, land on runFifthTask.
        switch (this.mode) {
            case 0:
                ShakeMenu.runFirstTask(this.menu);
                return;
            case 1:
                ShakeMenu.runSecondTask(this.menu);
                return;
            case 2:
                ShakeMenu.runThirdTask(this.menu);
                return;
            case 3:
                ShakeMenu.runFourthTask(this.menu);
                return;
            default:
                ShakeMenu.runFifthTask(this.menu);
                return;
        }
    }
}
