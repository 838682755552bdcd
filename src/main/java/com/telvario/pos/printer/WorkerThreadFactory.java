package com.telvario.pos.printer;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory for either the PrinterService connection threads (mode 0)
 * or the TcpConnection threads (other modes).
 */
public final class WorkerThreadFactory implements ThreadFactory
{
    public final int mode;

    public WorkerThreadFactory(int mode)
    {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable command)
    {
        // Only 0 selects PrinterService threads; every other value builds TcpConnection threads.
        switch (mode)
        {
            case 0: return PrinterService.Conn.newIoThread(command);
            default: return TcpConnection.newWorkerThread(command);
        }
    }
}
