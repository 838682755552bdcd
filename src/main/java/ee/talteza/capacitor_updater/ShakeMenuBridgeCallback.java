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
     * The parameter order picks the mode. Text before updater gives mode 0; the other constructor,
     * with updater before text, gives mode 1.
     */
    public ShakeMenuBridgeCallback(ShakeMenu shakeMenu, AlertDialog alertDialog, String str, CapgoUpdater capgoUpdater, Bridge bridge) {
        this.mode = 0;
        this.menu = shakeMenu;
        this.dialog = alertDialog;
        this.text = str;
        this.updater = capgoUpdater;
        this.bridge = bridge;
    }

    @Override
    public final void callback(Map result) {
        int currentMode = this.mode;
        AlertDialog alertDialog = this.dialog;
        // Both branches pass the same six values in the same order. Mode only selects the first or
        // the second bridge handler.
        switch (currentMode) {
            case 0:
                CapgoUpdater capgoUpdater = this.updater;
                Bridge bridge = this.bridge;
                ShakeMenu.onFirstBridgeCallback(alertDialog, bridge, capgoUpdater, this.menu, this.text, result);
                return;
            default:
                String str = this.text;
                Bridge otherBridge = this.bridge;
                ShakeMenu.onSecondBridgeCallback(alertDialog, otherBridge, this.updater, this.menu, str, result);
                return;
        }
    }

    public ShakeMenuBridgeCallback(ShakeMenu shakeMenu, AlertDialog alertDialog, CapgoUpdater capgoUpdater, String str, Bridge bridge) {
        this.mode = 1;
        this.menu = shakeMenu;
        this.dialog = alertDialog;
        this.updater = capgoUpdater;
        this.text = str;
        this.bridge = bridge;
    }
}
