package com.telvario.pos.printer;

import java.io.InputStream;
import java.net.Socket;

/**
 * Runs either a TcpConnection read loop over a socket's input (mode 0) or
 * a disconnect notification to a PrinterService listener (other modes).
 */
public final class SocketListenerTask implements Runnable
{
    public final int mode;
    public final Object target;
    public final Object first;
    public final Object second;

    public SocketListenerTask(Object target, Object first, Object second, int mode)
    {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            // Mode 0 expects a TcpConnection, its socket and that socket's input stream.
            case 0: TcpConnection.readLoop((TcpConnection) target,(Socket) first,(InputStream) second); break;
            // Any other mode expects a listener and two Strings, passed in order.
            default: PrinterService.dispatchDisconnected((PrinterService.Listener) target,(String) first,(String) second); break;
        }
    }
    
}
