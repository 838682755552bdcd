/*
 * Wraps one PrinterService per-connection step in a Runnable so it can be queued or posted and run
 * later. run() passes the stored service and conn to the static step that mode selects.
 */
package com.telvario.pos.printer;

/**
 * Dispatches one per-connection PrinterService step, selected by {@code mode}.
 */
public final class ConnectionAction implements Runnable
{
    public final PrinterService service;
    public final PrinterService.Conn conn;

    public ConnectionAction(PrinterService service, PrinterService.Conn conn,int mode)
    {
        this.mode = mode;
        this.service = service;
        this.conn = conn;
    }

    /**
     * Fixed at construction. Values 0 to 5 each map to a named step, and every other value maps to
     * the default branch.
     */
    public final int mode;

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0: PrinterService.markPermissionDenied(service,conn); break;
            case 1: PrinterService.attemptIfDown(service,conn); break;      
            case 2: PrinterService.reconnectLink(service,conn); break;            
            case 3: PrinterService.queueRetry(service,conn); break;
            case 4: PrinterService.retryIfAllowed(service,conn); break;
            case 5: PrinterService.reconnectOnAttach(service,conn); break;
            // Any mode outside 0 to 5, negatives included, falls through to queueUsbSetup.
            default: PrinterService.queueUsbSetup(service,conn); break;
        }
    }
}
