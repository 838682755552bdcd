/*
 * Implements both PreviewMenuAction and Callback over one untyped field. callback always reads
 * that field as a CapacitorUpdaterPlugin$6, whatever the mode, while run reads it as a ShakeMenu.
 */
package ee.talteza.capacitor_updater;

import java.util.Map;

public final class ShakeMenuPreviewAction implements ShakeMenu.PreviewMenuAction, Callback {
    public final int mode;
    public final Object menu;

    public ShakeMenuPreviewAction(int mode, Object menu) {
        this.mode = mode;
        this.menu = menu;
    }

    @Override
    public final void callback(Map result) {
        CapacitorUpdaterPlugin$6.onCallback((CapacitorUpdaterPlugin$6)this.menu, result);
    }

    @Override
    public final boolean run() {
        // run returns the chosen routine's boolean unchanged; mode 0 picks the first routine, and
        // any other value picks the second.
        switch (this.mode) {
            case 0:
                return ShakeMenu.runFirstPreviewAction((ShakeMenu)this.menu);
            default:
                return ShakeMenu.runSecondPreviewAction((ShakeMenu)this.menu);
        }
    }
}
