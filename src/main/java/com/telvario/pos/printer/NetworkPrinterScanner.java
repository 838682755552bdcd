package com.telvario.pos.printer;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * LAN printer discovery. Candidates come from mDNS/NSD service browsing and
 * subnet probing (the hosts of each device address's /24 or narrower prefix,
 * plus known factory-default addresses); subnet candidates are confirmed by a
 * TCP connect to the printer port.
 *
 * All I/O runs on the calling thread and a worker pool; the caller posts
 * results to its own UI thread.
 */
public final class NetworkPrinterScanner {
    private static final String TAG = "TelvarioPrinterScan";

    /** A discovered candidate printer. */
    public static final class Found {
        public final String host;     // IPv4 literal
        public final int port;
        public final String iface;    // interface name, or "mdns" for NSD results
        /** Seen only at a factory default address. */
        public final boolean factoryDefault;
        public Found(String host, int port, String iface, boolean factoryDefault) {
            this.host = host; this.port = port; this.iface = iface;
            this.factoryDefault = factoryDefault;
        }
    }

    /** Factory-default printer addresses; probed even outside the device's
     *  subnets (a printer without DHCP has no subnet). */
    static final String[] FACTORY_DEFAULTS = {
            "192.168.1.87", "192.168.123.100", "192.168.0.87",
            "192.168.1.100", "192.168.192.168", "10.0.0.87",
    };

    /** Maximum hosts probed per device address. */
    static final int HOST_CAP = 254;

    /** Bounded in-flight connect pool — a /24 must not spawn 254 threads. */
    static final int POOL = 48;

    /** Longest NSD browse window. */
    static final long NSD_MS = 1500;

    /** Hard cap on the whole scan — the UI never waits forever. */
    static final long OVERALL_CAP_MS = 4000;

    private NetworkPrinterScanner() {}

    /**
     * Run a discovery scan over the device's local subnets and the given
     * printer ports, plus any printers found via mDNS. Blocks (call from a
     * background thread). Purely probing: a successful TCP connect is all that
     * is done — nothing is ever written down the socket.
     */
    public static List<Found> scan(Context context, int timeoutMs, int[] portsIn) {
        final long deadline = System.currentTimeMillis() + OVERALL_CAP_MS;
        // Clamped to 50..3000 ms: 10 becomes 50, 5000 becomes 3000.
        final int timeout = timeoutMs >= 50 ? (timeoutMs > 3000 ? 3000 : timeoutMs) : 50;
        // A null or empty port list probes 9100 only.
        final int[] ports = (portsIn == null || portsIn.length == 0) ? new int[]{9100} : portsIn;
        final LinkedHashMap<String, Target> targets = new LinkedHashMap<>();
        final Map<String, String> devs = new LinkedHashMap<>(); // device IP -> iface
        String primaryIface = "";
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces != null) {
                for (NetworkInterface ni : Collections.list(ifaces)) {
                    // Per-interface try so one unreadable interface does not drop the rest.
                    try {
                    if (ni.isLoopback() || !ni.isUp() || ni.isVirtual()) continue;
                    String name = ni.getName() != null ? ni.getName() : "";
                    if (name.startsWith("tun") || name.startsWith("ppp")
                            || name.startsWith("dummy") || name.startsWith("lo")) continue;
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        InetAddress addr = ia.getAddress();
                        if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()
                                || addr.isLinkLocalAddress()) continue;
                        devs.put(addr.getHostAddress(), name);
                        // First interface with a usable IPv4 address; labels factory-default
                        // probes that fall in no device subnet.
                        if (primaryIface.isEmpty()) primaryIface = name;
                        for (String host : hostsFor(addr, ia.getNetworkPrefixLength(), HOST_CAP)) {
                            for (int port : ports) {
                                // putIfAbsent keeps the first interface when two device addresses
                                // cover the same host.
                                targets.putIfAbsent(host + ":" + port,
                                        new Target(host, port, name, false));
                            }
                        }
                    }
                    } catch (Exception skip) {
                        Log.w(TAG, "interface skipped", skip);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "interfaces unreadable", e);
        }
        // Factory-default probes: published addresses outside any device
        // subnet (a printer with no DHCP has no subnet to match), labelled factory.
        for (String fd : FACTORY_DEFAULTS) {
            // Skipped when the device itself holds that address.
            if (devs.containsKey(fd)) continue; // that's us, not a printer
            for (int port : ports) {
                String key = fd + ":" + port;
                Target prev = targets.get(key);
                // Overwrites any subnet target for the same address and port, marking it factory
                // but keeping that target's interface.
                targets.put(key, new Target(fd, port,
                        prev != null ? prev.iface : primaryIface, true));
            }
        }
        final ConcurrentLinkedQueue<Found> subnet = new ConcurrentLinkedQueue<>();
        final ExecutorService pool = Executors.newFixedThreadPool(POOL);
        for (final Target t : targets.values()) {
            pool.execute(() -> {
                // Tasks that start after the deadline return at once, so the queue drains quickly.
                if (System.currentTimeMillis() >= deadline) return;
                // The socket closes as soon as the connect succeeds or fails.
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(t.host, t.port), timeout);
                    subnet.add(new Found(t.host, t.port, t.iface, t.factory));
                } catch (Exception ignored) { }
            });
        }
        pool.shutdown();

        // mDNS browsing runs on the calling thread while the pool probes; a null context skips it.
        List<Found> mdns = context == null ? new ArrayList<Found>() : browse(context, deadline);

        try {
            // Whatever budget the browse left; none if the deadline has passed.
            long wait = deadline - System.currentTimeMillis();
            if (wait > 0) pool.awaitTermination(wait, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Interrupts probes still running; their results are not awaited.
        pool.shutdownNow();

        // Merge, deduplicated by host:port. mDNS-only printers are added too,
        // except those naming one of the device's own addresses.
        LinkedHashMap<String, Found> merged = new LinkedHashMap<>();
        // Subnet results go in first, so they win over an mDNS entry for the same host and port.
        for (Found f : subnet) merged.put(f.host + ":" + f.port, f);
        for (Found f : mdns) {
            String key = f.host + ":" + f.port;
            if (merged.containsKey(key)) continue;
            if (devs.containsKey(f.host)) continue;
            merged.put(key, f);
        }
        return new ArrayList<>(merged.values());
    }

    public static final class Target {
        final String host; final int port; final String iface; final boolean factory;
        public Target(String host, int port, String iface, boolean factory) {
            this.host = host; this.port = port; this.iface = iface; this.factory = factory;
        }
    }

    /** Browse _pdl-datastream._tcp and _printer._tcp for a bounded window. */
    private static List<Found> browse(Context context, final long deadline) {
        // Synchronized because NSD callbacks add results from another thread.
        final List<Found> results = Collections.synchronizedList(new ArrayList<Found>());
        final NsdManager nsd;
        try {
            nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            if (nsd == null) return results;
        } catch (Exception e) {
            return results;
        }
        final Object lock = new Object();
        final ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
        final boolean[] resolving = {false};
        final boolean[] closed = {false};
        final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
        // One-element holder so the runnable and the resolve callbacks can call it again after
        // each completion.
        final Runnable[] pump = new Runnable[1];
        // Discoveries are queued and resolved one at a time.
        pump[0] = () -> resolveNext(lock, closed, resolving, queue, nsd, pump, results);
        String[] types = {"_pdl-datastream._tcp", "_printer._tcp"};
        for (String type : types) {
            NsdManager.DiscoveryListener dl = new NsdManager.DiscoveryListener() {
                @Override public void onDiscoveryStarted(String t) { }
                @Override public void onServiceFound(NsdServiceInfo info) {
                    synchronized (lock) { if (!closed[0]) queue.add(info); }
                    pump[0].run();
                }
                @Override public void onServiceLost(NsdServiceInfo info) { }
                @Override public void onDiscoveryStopped(String t) { }
                @Override public void onStartDiscoveryFailed(String t, int code) { }
                @Override public void onStopDiscoveryFailed(String t, int code) { }
            };
            try {
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, dl);
                // Only listeners whose discovery started are stopped below.
                listeners.add(dl);
            } catch (Exception e) {
                Log.w(TAG, "discoverServices " + type, e);
            }
        }
        // Neither browse started, so there is nothing to wait for.
        if (listeners.isEmpty()) return results;
        try {
            // Waits at most NSD_MS and never past the overall deadline: with 500 ms left it sleeps
            // 500 ms.
            Thread.sleep(Math.min(NSD_MS, Math.max(0, deadline - System.currentTimeMillis())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            closed[0] = true; // no further resolves start; listeners stop below
            queue.clear();
        }
        for (NsdManager.DiscoveryListener dl : listeners) {
            try { nsd.stopServiceDiscovery(dl); } catch (Exception ignored) { }
        }
        // Copy taken after the listeners are stopped; a resolve finishing later may still add to
        // results but does not change the list returned.
        return new ArrayList<>(results);
    }

    /** Resolve the next queued NSD instance, one at a time. */
    static void resolveNext(final Object lock, final boolean[] closed,
                                        final boolean[] resolving, final ArrayDeque<NsdServiceInfo> queue,
                                        final NsdManager nsd, final Runnable[] pump,
                                        final List<Found> results) {
        final NsdServiceInfo next;
        synchronized (lock) {
            // One resolve at a time: if one is running, its completion callback pumps the queue
            // again.
            if (closed[0] || resolving[0]) return;
            next = queue.poll();
            if (next == null) return;
            // Set under the lock so two threads pumping at once cannot both start a resolve.
            resolving[0] = true;
        }
        try {
            nsd.resolveService(next, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info, int code) {
                    synchronized (lock) { resolving[0] = false; }
                    pump[0].run();
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    try {
                        InetAddress host = info.getHost();
                        // IPv6 hosts and port 0 are ignored.
                        if (host instanceof Inet4Address && info.getPort() > 0) {
                            results.add(new Found(host.getHostAddress(), info.getPort(), "mdns", false));
                        }
                    } catch (Exception ignored) { }
                    // Cleared before pumping, or the next queued instance could never start.
                    synchronized (lock) { resolving[0] = false; }
                    pump[0].run();
                }
            });
        } catch (Exception e) {
            // The queue is not pumped here; the next onServiceFound does it.
            synchronized (lock) { resolving[0] = false; }
        }
    }

    /**
     * Enumerate host addresses in a prefix, network/broadcast excluded and the
     * device's own address skipped, capped at {@code max}. Prefixes shorter
     * than /24 are narrowed to the device's /24; /31 yields both addresses and
     * /32 nothing.
     */
    public static List<String> hostsFor(InetAddress addr, short prefixLen, int max) {
        ArrayList<String> out = new ArrayList<>();
        byte[] a = addr.getAddress();
        // Non-IPv4 addresses, a non-positive cap or a prefix outside 0..32 give an empty list.
        if (a.length != 4 || max <= 0 || prefixLen < 0 || prefixLen > 32) return out;
        int ip = toInt(a);
        int p = prefixLen < 24 ? 24 : prefixLen;
        if (p == 32) return out;
        // p is 24..31 here, so the shift is 1..8; /24 gives mask 0xFFFFFF00.
        int mask = 0xFFFFFFFF << (32 - p);
        long network = ip & mask;
        long broadcast = network | (~mask & 0xFFFFFFFFL);
        long first = network + 1, last = broadcast - 1;
        // /31 is point-to-point: both addresses are hosts.
        if (p == 31) { first = network; last = broadcast; }
        // The cap counts added hosts only; the device's own address is skipped without using a
        // slot, so a /24 yields 253 hosts.
        for (long h = first; h <= last && out.size() < max; h++) {
            int hi = (int) h;
            if (hi != ip) out.add(toDotted(hi));
        }
        return out;
    }

    private static int toInt(byte[] a) {
        return ((a[0] & 0xFF) << 24) | ((a[1] & 0xFF) << 16) | ((a[2] & 0xFF) << 8) | (a[3] & 0xFF);
    }

    private static String toDotted(int v) {
        return ((v >>> 24) & 0xFF) + "." + ((v >>> 16) & 0xFF) + "."
                + ((v >>> 8) & 0xFF) + "." + (v & 0xFF);
    }
}
