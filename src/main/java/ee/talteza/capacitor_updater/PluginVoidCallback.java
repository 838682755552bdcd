/*
 * Wraps a PluginCall for two result paths. a forwards a Void result to handleVoidResult, and
 * callback forwards a map to one of two call callbacks.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

import java.util.Map;

public final class PluginVoidCallback implements y1.a_2, Callback {
    public final int mode;
    public final PluginCall call;

    public PluginVoidCallback(PluginCall pluginCall, int mode) {
        this.mode = mode;
        this.call = pluginCall;
    }

    @Override
    public void a(Object result) {
        CapacitorUpdaterPlugin.handleVoidResult(this.call, (Void)result);
    }

    @Override
    public void callback(Map result) {
        // Mode 1 picks onAlternateCallCallback; 0 and every other value pick onCallCallback.
        switch (this.mode) {
            case 1:
                CapacitorUpdaterPlugin.onAlternateCallCallback(this.call, result);
                break;
            default:
                CapacitorUpdaterPlugin.onCallCallback(this.call, result);
        }
    }
}
