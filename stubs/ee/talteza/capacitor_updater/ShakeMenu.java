// Stand-in for the third-party live-update plugin (not served): called members only; no job reaches it.
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.Map;

/**
 * Every static method here has an empty body, and the two preview actions always return false.
 * Dialog, click, dismiss and callback calls therefore do nothing. The nested PreviewMenuAction
 * only declares a boolean run().
 */
public class ShakeMenu {
    public interface PreviewMenuAction {
        boolean run();
    }

    public static boolean runFirstPreviewAction(ShakeMenu menu) {
        return false;
    }

    public static boolean runSecondPreviewAction(ShakeMenu menu) {
        return false;
    }

    public static void onFirstButtonClick(ShakeMenu menu, DialogInterface dialog, int which) {}

    public static void onSecondButtonClick(ShakeMenu menu, DialogInterface dialog, int which) {}

    public static void onThirdButtonClick(ShakeMenu menu, DialogInterface dialog, int which) {}

    public static void onFourthButtonClick(ShakeMenu menu, DialogInterface dialog, int which) {}

    public static void onFifthButtonClick(ShakeMenu menu, DialogInterface dialog, int which) {}

    public static void onDialogCallback(ShakeMenu menu, AlertDialog dialog, boolean[] flags, Map result) {}

    public static void onRunnableClick(ShakeMenu menu, Runnable runnable, DialogInterface dialog, int which) {}

    public static void onFlagsClick(ShakeMenu menu, boolean[] flags, DialogInterface dialog, int which) {}

    public static void runFirstDialogTask(ShakeMenu menu, AlertDialog dialog) {}

    public static void runSecondDialogTask(ShakeMenu menu, AlertDialog dialog) {}

    public static void onFirstDismiss(ShakeMenu menu, DialogInterface dialog) {}

    public static void onSecondDismiss(ShakeMenu menu, DialogInterface dialog) {}

    public static void onThirdDismiss(ShakeMenu menu, DialogInterface dialog) {}

    public static void onFourthDismiss(ShakeMenu menu, DialogInterface dialog) {}

    public static void onFifthDismiss(ShakeMenu menu, DialogInterface dialog) {}

    public static void onSixthDismiss(ShakeMenu menu, DialogInterface dialog) {}

    public static void onFirstItemClick(ShakeMenu menu, ArrayList items, AlertDialog dialog, AdapterView adapterView, View view, int position, long id) {}

    public static void onSecondItemClick(ShakeMenu menu, ArrayList items, AlertDialog dialog, AdapterView adapterView, View view, int position, long id) {}

    public static void runFirstNamedDialogTask(AlertDialog dialog, ShakeMenu menu, String text) {}

    public static void runSecondNamedDialogTask(AlertDialog dialog, ShakeMenu menu, String text) {}

    public static void runThirdNamedDialogTask(AlertDialog dialog, ShakeMenu menu, String text) {}

    public static void runFourthNamedDialogTask(AlertDialog dialog, ShakeMenu menu, String text) {}

    public static void runFifthNamedDialogTask(AlertDialog dialog, ShakeMenu menu, String text) {}

    public static void runFirstStringTask(ShakeMenu menu, String text) {}

    public static void runSecondStringTask(ShakeMenu menu, String text) {}

    public static void runThirdStringTask(ShakeMenu menu, String text) {}

    public static void runFirstTask(ShakeMenu menu) {}

    public static void runSecondTask(ShakeMenu menu) {}

    public static void runThirdTask(ShakeMenu menu) {}

    public static void runFourthTask(ShakeMenu menu) {}

    public static void runFifthTask(ShakeMenu menu) {}

    public static void runFirstTwoStringTask(ShakeMenu menu, AlertDialog dialog, String first, String second) {}

    public static void runSecondTwoStringTask(ShakeMenu menu, AlertDialog dialog, String first, String second) {}

    public static void runFirstArrayTask(ShakeMenu menu, AlertDialog[] dialogs, boolean[] flags, ArrayList list) {}

    public static void runSecondArrayTask(ShakeMenu menu, AlertDialog[] dialogs, boolean[] flags, ArrayList list) {}

    public static void onFirstBridgeCallback(AlertDialog dialog, Bridge bridge, CapgoUpdater updater, ShakeMenu menu, String text, Map result) {}

    public static void onSecondBridgeCallback(AlertDialog dialog, Bridge bridge, CapgoUpdater updater, ShakeMenu menu, String text, Map result) {}
}
