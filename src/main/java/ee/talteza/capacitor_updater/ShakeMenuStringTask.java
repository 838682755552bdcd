/*
 * A Runnable that gives a ShakeMenu and one string to one of three ShakeMenu string routines,
 * chosen by the constructor's mode.
 */
package ee.talteza.capacitor_updater;

public final class ShakeMenuStringTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final String text;

    public ShakeMenuStringTask(ShakeMenu menu, String text, int mode) {
        this.mode = mode;
        this.menu = menu;
        this.text = text;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 pick the first two routines; 2 and every other value run
        // runThirdStringTask.
        switch (this.mode) {
            case 0:
                ShakeMenu.runFirstStringTask(this.menu, this.text);
                return;
            case 1:
                ShakeMenu.runSecondStringTask(this.menu, this.text);
                return;
            default:
                ShakeMenu.runThirdStringTask(this.menu, this.text);
                return;
        }
    }
}
