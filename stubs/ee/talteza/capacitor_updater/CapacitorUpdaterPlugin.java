// Stand-in for the third-party live-update plugin (not served): called members only; no job reaches it.
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Map;

import org.json.JSONArray;

/**
 * Every static method here has an empty body and returns nothing, so any call through this class,
 * whatever the plugin, call, bundle or map passed in, does nothing and changes no state.
 */
public class CapacitorUpdaterPlugin {
    public static void M(CapacitorUpdaterPlugin plugin, String first, String second, String third, String fourth, JSONArray array, PluginCall call) {}

    public static void runFirstBundleTask(CapacitorUpdaterPlugin plugin, BundleInfo bundle) {}

    public static void runSecondBundleTask(CapacitorUpdaterPlugin plugin, BundleInfo bundle) {}

    public static void runFirstTask(CapacitorUpdaterPlugin plugin) {}

    public static void runSecondTask(CapacitorUpdaterPlugin plugin) {}

    public static void runThirdTask(CapacitorUpdaterPlugin plugin) {}

    public static void runFourthTask(CapacitorUpdaterPlugin plugin) {}

    public static void runFifthTask(CapacitorUpdaterPlugin plugin) {}

    public static void runSixthTask(CapacitorUpdaterPlugin plugin) {}

    public static void runSeventhTask(CapacitorUpdaterPlugin plugin) {}

    public static void runEighthTask(CapacitorUpdaterPlugin plugin) {}

    public static void runNinthTask(CapacitorUpdaterPlugin plugin) {}

    public static void runTenthTask(CapacitorUpdaterPlugin plugin) {}

    public static void runFirstCallTask(CapacitorUpdaterPlugin plugin, PluginCall call) {}

    public static void runSecondCallTask(CapacitorUpdaterPlugin plugin, PluginCall call) {}

    public static void runThirdCallTask(CapacitorUpdaterPlugin plugin, PluginCall call) {}

    public static void runFourthCallTask(CapacitorUpdaterPlugin plugin, PluginCall call) {}

    public static void runFifthCallTask(CapacitorUpdaterPlugin plugin, PluginCall call) {}

    public static void onDialogClick(DialogInterface dialog, int which) {}

    public static void runEventCallTask(CapacitorUpdaterPlugin plugin, String name, String version, boolean flag, JSObject info, PluginCall call) {}

    public static void runEventBundleTask(CapacitorUpdaterPlugin plugin, String name, BundleInfo bundle, String version, JSObject info, boolean flag) {}

    public static void handleCallResult(CapacitorUpdaterPlugin plugin, PluginCall call, z1.a_2 result) {}

    public static void runFirstArrayCallTask(CapacitorUpdaterPlugin plugin, PluginCall call, JSONArray array, String name) {}

    public static void runSecondArrayCallTask(CapacitorUpdaterPlugin plugin, PluginCall call, JSONArray array, String name) {}

    public static void runFirstStringTask(CapacitorUpdaterPlugin plugin, String name) {}

    public static void runSecondStringTask(CapacitorUpdaterPlugin plugin, String name) {}

    public static void runThirdStringTask(CapacitorUpdaterPlugin plugin, String name) {}

    public static void runFourthStringTask(CapacitorUpdaterPlugin plugin, String name) {}

    public static void runFirstStringPairTask(CapacitorUpdaterPlugin plugin, String first, String second) {}

    public static void runSecondStringPairTask(CapacitorUpdaterPlugin plugin, String first, String second) {}

    public static void onFlaggedCallCallback(CapacitorUpdaterPlugin plugin, PluginCall call, boolean flag, Map result) {}

    public static void handleVoidResult(PluginCall call, Void result) {}

    public static void onCallCallback(PluginCall call, Map result) {}

    public static void onAlternateCallCallback(PluginCall call, Map result) {}

    public static void handleCallCallback(CapacitorUpdaterPlugin plugin, PluginCall call, Boolean flag, Map result) {}
}
