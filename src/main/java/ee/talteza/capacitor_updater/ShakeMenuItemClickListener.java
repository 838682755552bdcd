/*
 * A list item click listener that sends the menu, its item list, the owning dialog and the full
 * click details to one of two ShakeMenu item handlers.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ShakeMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final ShakeMenu menu;
    /**
     * The list is stored by reference, so both handlers see the same list the creator holds,
     * including any later changes to it.
     */
    public final ArrayList items;
    public final AlertDialog dialog;

    public ShakeMenuItemClickListener(ShakeMenu menu, ArrayList items, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.menu = menu;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Mode 0 goes to onFirstItemClick; every other value goes to onSecondItemClick.
        switch (this.mode) {
            case 0:
                ShakeMenu.onFirstItemClick(this.menu, this.items, this.dialog, adapterView, view, position, id);
                return;
            default:
                ShakeMenu.onSecondItemClick(this.menu, this.items, this.dialog, adapterView, view, position, id);
        }
    }
}
