package com.telvario.pos.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * PrinterConnection over a TCP socket (raw printer port). Address shape: {@code host:port}.
 */
final class TcpConnection implements PrinterConnection
{
    /** Bound on one connect: the timer closes a socket still connecting. */
    private static final long CONNECT_TIMEOUT_MS = 10_000;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new WorkerThreadFactory(1));

    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])";
    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?";

    private final String host;
    private final int port;
    private final Runnable onDrop;

    /** Set from the start of connect() so close() can end a connect in progress. */
    private volatile Socket socket;
    private volatile OutputStream out;
    /// Bytes the printer sent, kept for readByte().
    private final BlockingQueue<Integer> in = new LinkedBlockingQueue<>();

    public TcpConnection(String address, Runnable onDrop)
    {
        int colon = address.lastIndexOf(':');
        this.host = address.substring(0, colon);
        this.port = Integer.parseInt(address.substring(colon + 1));
        this.onDrop = onDrop;
    }

    /** True for host:port with an IPv4 literal or a host name and a port in 1..65535. */
    public static boolean isValidAddress(String address)
    {
        if (address == null) return false;
        int colon = address.lastIndexOf(':');
        if (colon <= 0 || !address.substring(colon + 1).matches("[0-9]{1,5}")) return false;
        int port = Integer.parseInt(address.substring(colon + 1));
        if (port < 1 || port > 65535) return false;
        String host = address.substring(0, colon);
        // All digits and dots must be a dotted quad; anything else must be a host name.
        if (host.matches("[0-9.]+")) return host.matches("(" + OCTET + "\\.){3}" + OCTET);
        return host.matches(LABEL + "(\\." + LABEL + ")*");
    }

    @Override public String transport() { return "tcp"; }
    @Override public boolean isConnected() { Socket s = socket; return s != null && s.isConnected() && !s.isClosed(); }
    @Override public boolean canRead() { return true; }

    @Override public void connect() throws IOException
    {
        Socket s = new Socket();
        socket = s;
        boolean[] done = {false};
        ScheduledFuture<?> timeout = TIMER.schedule(new PendingTimeout(0, done, s), CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        try
        {
            s.connect(new InetSocketAddress(host, port));
            out = s.getOutputStream();
            in.clear();
            newWorkerThread(new SocketListenerTask(this, s, s.getInputStream(), 0)).start();
        }
        catch (IOException e)
        {
            s.close();
            throw e;
        }
        finally
        {
            synchronized (done) { done[0] = true; }
            timeout.cancel(false);
        }
    }

    /** The connect timer: closes the socket of a connect that has not finished. */
    static void closeUnlessDone(boolean[] done, Socket s)
    {
        synchronized (done)
        {
            if (!done[0]) try { s.close(); } catch (IOException ignored) {}
        }
    }

    /** Keeps what the printer sends; its end of the socket closing is a drop, close() on this side is not. */
    static void readLoop(TcpConnection c, Socket s, InputStream in)
    {
        try
        {
            for (int b = in.read(); b >= 0; b = in.read()) c.in.offer(b);
        }
        catch (IOException ignored) {}
        if (s.isClosed()) return;
        c.close();
        c.onDrop.run();
    }

    static Thread newWorkerThread(Runnable r)
    {
        Thread t = new Thread(r, "telvario-printer-tcp");
        t.setDaemon(true);
        return t;
    }

    @Override public void write(byte[] data) throws IOException
    {
        OutputStream o = out;
        if (!isConnected() || o == null) throw new NotConnectedException("not connected");
        o.write(data);
        o.flush();
    }

    /** Drops status bytes that arrived before this query. */
    @Override public void beginRead() { in.clear(); }

    @Override public int readByte(long timeoutMs) throws IOException
    {
        try
        {
            Integer b = in.poll(timeoutMs, TimeUnit.MILLISECONDS);
            return b == null ? -1 : b;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Override public void close()
    {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }
}
