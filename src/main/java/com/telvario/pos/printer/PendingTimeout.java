package com.telvario.pos.printer;

import com.getcapacitor.PluginCall;

import java.net.Socket;

/**
 * Timeout action: closes a socket unless the operation finished (mode 0), or
 * reports a pending plugin call as timed out (other modes).
 */
public final class PendingTimeout implements Runnable
{
    public PendingTimeout(int mode, Object first, Object second)
    {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    public final int mode;
    public final Object first;
    public final Object second;

    @Override
    public final void run()
    {
        switch (mode)
        {
            // Mode 0: first is the done-flag array, second the socket to close.
            case 0: TcpConnection.closeUnlessDone((boolean[]) first,(Socket) second); break;
            // Other modes: first is the plugin, second the pending call to time out.
            default: TelvarioPrinterPlugin.onPendingTimeout((TelvarioPrinterPlugin) first,(PluginCall) second); break;
        }    
    }
}
