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
    public final boolean flag;

    /**
     * Service-task form: inner is stored in service as a String and read back by run().
     */
    public ConnectAction(TelvarioPrinterPlugin plugin, PluginCall call, String address,String inner,boolean flag)
    {
        this.plugin = plugin;
        this.call = call;
        this.address = address;
        this.service = inner;
        this.flag = flag;
    }

    /**
     * USB-access form: service holds the PrinterService that onResult() casts back.
     */
    public ConnectAction(PluginCall call, PrinterService service, TelvarioPrinterPlugin plugin,String address,boolean flag)
    {
        this.plugin = plugin;
        this.service = service;
        this.address = address;
        this.flag = flag;
        this.call = call;
    }

    @Override
    public void onResult(boolean allowed, boolean iface)
    {
        // Calling onResult on an object built with the String constructor throws
        // ClassCastException; run() has the mirror rule.
        PrinterService service = (PrinterService) this.service;
        boolean flag = this.flag;
        TelvarioPrinterPlugin.connectUsbOnMain(call,service,plugin,address,flag,allowed,iface);
    }

    @Override 
    public void run(PrinterService service)
    {
        String inner = (String) this.service;
        boolean flag = this.flag;
        TelvarioPrinterPlugin.connectOnService(plugin,call,address,inner,flag,service);
    }
}
