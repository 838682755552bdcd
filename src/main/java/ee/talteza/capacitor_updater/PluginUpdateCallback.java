/*
 * Serves as both a Callback and a lifecycle Observer over three untyped fields. callback reads
 * them as plugin, call and flag. onChanged reads them as updater, string and flag, and expects a
 * List. An instance therefore only works through the interface whose types it was built with.
 */
package ee.talteza.capacitor_updater;

import androidx.lifecycle.Observer;

import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.Map;

public final class PluginUpdateCallback implements Callback, Observer {
    public final Object call;
    public final boolean flag;
    public final Object plugin;

    public PluginUpdateCallback(Object plugin, Object call, boolean flag) {
        this.plugin = plugin;
        this.call = call;
        this.flag = flag;
    }

    @Override
    public void callback(Map result) {
        CapacitorUpdaterPlugin.onFlaggedCallCallback((CapacitorUpdaterPlugin)this.plugin, (PluginCall)this.call, this.flag, result);
    }

    @Override
    public void onChanged(Object result) {
        CapgoUpdater.onListChanged((CapgoUpdater)this.plugin, (String)this.call, this.flag, (List)result);
    }
}
