/*
 * A stateless dialog click listener that passes the dialog and the clicked button index straight
 * to CapacitorUpdaterPlugin.onDialogClick.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class PluginDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        CapacitorUpdaterPlugin.onDialogClick(dialogInterface, which);
    }
}
