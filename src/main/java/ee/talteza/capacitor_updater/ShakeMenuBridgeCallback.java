/*
 * A Callback that passes a result map, together with a dialog, bridge, updater, menu and text, to
 * one of two ShakeMenu bridge callbacks.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import com.getcapacitor.Bridge;

import java.util.Map;

public final class ShakeMenuBridgeCallback implements Callback {
    public final Bridge bridge;
    public final AlertDialog dialog;
    public final ShakeMenu menu;
    public final int mode;
    public final String text;
    public final CapgoUpdater updater;

    /**
     * Putting text before updater in the parameters marks mode 0, while the mirrored constructor,
     * with updater first, marks mode 1. That order is the only thing that tells the two
     * constructors apart.
     */
    public ShakeMenuBridgeCallback(ShakeMenu menu, AlertDialog dialog, String text, CapgoUpdater updater, Bridge bridge) {
        this.mode = 0;
        this.menu = menu;
        this.dialog = dialog;
        this.text = text;
        this.updater = updater;
        this.bridge = bridge;
    }

    @Override
    public final void callback(Map result) {
        // Both routines receive the values in the same order whatever the mode; only the target
        // routine differs.
        switch (this.mode) {
            case 0:
                ShakeMenu.onFirstBridgeCallback(this.dialog, this.bridge, this.updater, this.menu, this.text, result);
                return;
            default:
                ShakeMenu.onSecondBridgeCallback(this.dialog, this.bridge, this.updater, this.menu, this.text, result);
                return;
        }
    }

    public ShakeMenuBridgeCallback(ShakeMenu menu, AlertDialog dialog, CapgoUpdater updater, String text, Bridge bridge) {
        this.mode = 1;
        this.menu = menu;
        this.dialog = dialog;
        this.updater = updater;
        this.text = text;
        this.bridge = bridge;
    }
}
