package com.telvario.pos.printer;

import com.getcapacitor.PluginCall;

/**
 * Connect continuation used both as a service task and as the USB-access callback.
 */
public final class ConnectAction implements TelvarioPrinterPlugin.ServiceTask, PrinterService.UsbAccess
{
    public final TelvarioPrinterPlugin plugin;
    /**
     * A PrinterService when built for the USB-access path, a String when built
     * for the service-task path.
     */
    public final Object service;
    public final PluginCall call;
    public final String address;
    public final boolean multi;

    /**
     * Service-task form: the transport is stored in service as a String and read back by run().
     */
    public ConnectAction(TelvarioPrinterPlugin plugin, PluginCall call, String address,String transport,boolean multi)
    {
        this.plugin = plugin;
        this.call = call;
        this.address = address;
        this.service = transport;
        this.multi = multi;
    }

    /**
     * USB-access form: service holds the PrinterService that onResult() casts back.
     */
    public ConnectAction(PluginCall call, PrinterService service, TelvarioPrinterPlugin plugin,String address,boolean multi)
    {
        this.plugin = plugin;
        this.service = service;
        this.address = address;
        this.multi = multi;
        this.call = call;
    }

    @Override
    public void onResult(boolean attached, boolean permitted)
    {
        // Calling onResult on an object built with the String constructor throws
        // ClassCastException; run() has the mirror rule.
        TelvarioPrinterPlugin.connectUsbOnMain(call,(PrinterService) service,plugin,address,multi,attached,permitted);
    }

    @Override 
    public void run(PrinterService service)
    {
        TelvarioPrinterPlugin.connectOnService(plugin,call,address,(String) this.service,multi,service);
    }
}
