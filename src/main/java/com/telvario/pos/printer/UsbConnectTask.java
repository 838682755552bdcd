/*
 * A service task that holds a call, address and multi flag until a PrinterService is available. It
 * then hands them, with that service, to TelvarioPrinterPlugin.requestUsbAccessThen.
 */
package com.telvario.pos.printer;

import com.getcapacitor.PluginCall;

/**
 * Service task that requests USB access for an address before connecting.
 */
public final class UsbConnectTask implements TelvarioPrinterPlugin.ServiceTask
{
    public final TelvarioPrinterPlugin plugin;
    public final String address;
    public final boolean multi;
    public final PluginCall call;

    public UsbConnectTask(PluginCall call, TelvarioPrinterPlugin plugin, String address, boolean multi)
    {
        this.plugin = plugin;
        this.address = address;
        this.multi = multi;
        this.call = call;
    }

    @Override 
    public final void run(PrinterService service)
    {
        // The service comes from whoever calls run(), not from a field.
        TelvarioPrinterPlugin.requestUsbAccessThen(call,service,plugin,address,multi);
    }
    
}
