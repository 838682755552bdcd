package com.telvario.pos.printer;

import android.content.Context;

import com.getcapacitor.PluginCall;

/**
 * Deferred plugin call: either a retry of a service task (mode 0) or a network scan (mode 1).
 */
public final class ServiceRetry implements Runnable
{
    public final int mode;
    /** The plugin (mode 0) or a Context (mode 1). */
    public final Object owner;
    public final int ordinal;
    /** The service task (mode 0) or the int[] argument (mode 1). */
    public final Object extra;
    public final PluginCall call;

    /**
     * Network-scan form (mode 1): owner is the Context and extra the int[] mask.
     */
    public ServiceRetry(Context context, int ordinal, int[] mask, PluginCall call)
    {
        this.mode = 1;
        this.owner = context;
        this.ordinal = ordinal;
        this.extra = mask;
        this.call = call;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            // owner and extra are cast by mode, which only the constructors set, so each form
            // keeps matching types.
            case 0: TelvarioPrinterPlugin.retryAwaitService((TelvarioPrinterPlugin) owner,call,(TelvarioPrinterPlugin.ServiceTask) extra,ordinal); break;
            default: TelvarioPrinterPlugin.runNetworkScan((Context) owner,ordinal,(int[]) extra,call); break;
        }
    }

    /**
     * Retry form (mode 0): owner is the plugin and extra the service task.
     */
    public ServiceRetry(TelvarioPrinterPlugin plugin, PluginCall call, TelvarioPrinterPlugin.ServiceTask task, int ordinal)
    {
        this.mode = 0;
        this.owner = plugin;
        this.call = call;
        this.extra = task;
        this.ordinal = ordinal;
    }
}
