/*
 * Runs one PrinterService per-connection step that also takes a time value. run() forwards
 * service, conn and the time captured at construction to the method that mode selects.
 */
package com.telvario.pos.printer;

/**
 * Dispatches one per-connection PrinterService step that takes a time argument,
 * selected by {@code mode}.
 */
public final class TimedConnectionAction implements Runnable
{
    public final PrinterService service;
    public final PrinterService.Conn conn;
    public final long time;

    public TimedConnectionAction(PrinterService service, PrinterService.Conn conn,long time,int mode)
    {
        this.mode = mode;
        this.service = service;
        this.conn = conn;
        // The time is fixed when the action is built, so the step sees this value however late the
        // Runnable actually runs.
        this.time = time;
    }

    public final int mode;

    @Override
    public final void run()
        {
            switch (mode)
            {
                case 0: PrinterService.reportDropped(service,conn,time); break;
                case 1: PrinterService.reportDroppedAt(service,conn,time); break;
                case 2: PrinterService.reportLinkLost(service,conn,time); break;
                // Every mode other than 0, 1 and 2 goes to handleDropped.
                default: PrinterService.handleDropped(service,conn,time); break;
            }
        }

}
