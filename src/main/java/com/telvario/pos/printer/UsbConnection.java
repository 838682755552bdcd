package com.telvario.pos.printer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Locale;

/**
 * PrinterConnection over USB host APIs. Address shape: {@code usb:VVVV:PPPP[:serial]}.
 */
final class UsbConnection implements PrinterConnection
{
    /** Validates the address up front; throws IllegalArgumentException when it is malformed. */
    public UsbConnection(UsbManager usb, String address, Runnable onDrop)
    {
        // Parsing first makes a malformed address fail here rather than in connect(); the parsed
        // value is discarded and find() parses the address again.
        parse(address);
        this.usb = usb;
        this.address = address;
        this.onDrop = onDrop;
    }

    /// Bulk-transfer chunk size for writes.
    private static final int CHUNK = 4096;
    /// Per-chunk bulk-transfer timeout.
    private static final int CHUNK_TIMEOUT_MS = 5000;
    /** Overall deadline for one write() to transfer all bytes. */
    private static final long WRITE_DEADLINE_MS = 20_000L;

    /** USB Printer class code, checked at device and interface level. */
    static final int PRINTER_CLASS = 7;

    /** Vendor ids treated as printers even without the printer class. */
    static final int[] PRINTER_VENDORS = {
        0x04B8,
        0x0519,
        0x1D90,
        0x1504,
        0x154F,
        0x0DD4,
        0x1203,
        0x0A5F,
        0x0828,
        0x195F,
        0x0FE6,
        0x0483,
        0x0416,
        0x1FC9,
        0x28E9,
        0x2015,
    };

    /// True when {@code vendorId} is in {@link #PRINTER_VENDORS}.
    public static boolean isPrinterVendor(int vendorId)
    {
        for (int v : PRINTER_VENDORS) if (v == vendorId) return true;
        return false;
    }

    /** Thrown by connect() when the app has no USB permission for the matched device. */
    public static final class NoPermissionException extends IOException
    {
        /**
         * Carries the device so the caller can ask for permission on that exact device; transient
         * keeps it out of the exception's serialized form.
         */
        final transient UsbDevice device;
        public NoPermissionException(UsbDevice d) { super("usb permission"); device = d; }
    }

    /**
     * Parsed form of a usb: address; serial is null when the address has none.
     */
    public static final class Address
    {
        final int vendorId, productId; final String serial;
        public Address(int v, int p, String s)
        {
            vendorId = v;
            productId = p;
            serial = s;
        }
    }

    /**
     * Builds a string parse() accepts, with lowercase four-digit hex, e.g. (0x04B8, 0x0202,
     * "AB12") gives "usb:04b8:0202:AB12". The serial is left off when it is null, empty or
     * contains ':'.
     */
    public static String format(int vendorId, int productId, String serial)
    {
        // Masking keeps only the low 16 bits, so -1 formats as "ffff".
        String a = String.format(Locale.ROOT, "usb:%04x:%04x", vendorId & 0xFFFF, productId & 0xFFFF);
        return (serial == null || serial.isEmpty() || serial.indexOf(':') >= 0) ? a : a + ":" + serial;
    }

    public static Address parse(String address)
    {
        if (address == null) throw new IllegalArgumentException("address required");
        String a = address.trim();
        // The prefix is matched case-insensitively, so "USB:" is accepted too.
        if (!a.regionMatches(true,0, "usb:",0,4)) throw new IllegalArgumentException("bad usb address: " + address);
        // With limit 3, any further ':' stays inside the serial; "usb:04b8" gives one part and is
        // rejected below.
        String[] parts = a.substring(4).split(":",3); // at most vid:pid:serial
        if (parts.length < 2) throw new IllegalArgumentException("bad usb address: " + address);
        int vid = hex16(parts[0], address);
        int pid = hex16(parts[1], address);
        // A blank serial counts as none, so "usb:04b8:0202:" matches any serial.
        String serial = (parts.length == 3 && !parts[2].trim().isEmpty()) ? parts[2].trim() : null;
        return new Address(vid, pid, serial);
    }

    private static int hex16(String s, String full)
    {
        s = s.trim();
        // Each id must be one to four characters after trimming and is parsed as hex; the error
        // reports the whole address.
        if (s.isEmpty() || s.length() > 4) throw new IllegalArgumentException("bad usb address: " + full);
        try { return Integer.parseInt(s, 16); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("bad usb address: " + full); }
    }

    /// Pure match: address vid/pid plus serial present-and-equal when the address carries one.
    public static boolean matches(Address a, int vid, int pid, String serial)
    {
        if (a.vendorId != vid || a.productId != pid) return false;
        // A null serial on either side acts as a wildcard; otherwise case is ignored.
        return a.serial == null || serial == null || a.serial.equalsIgnoreCase(serial);
    }

    /** A device's serial, or null when the app can't see it (missing permission). */
    public static String serialOf(UsbDevice d)
    {
        try { return d.getSerialNumber(); }
        catch (SecurityException e) { return null; }
    }

    /**
     * True for devices that look like a receipt printer: device or any interface of
     * the printer class, or a known printer vendor.
     */
    public static boolean looksLikePrinter(UsbDevice d)
    {
        int n = d.getInterfaceCount();
        int[] ifaceClasses = new int[n];
        // The interface classes are gathered here so the decision itself stays in the plain-value
        // overload.
        for (int i = 0; i < n; i++) ifaceClasses[i] = d.getInterface(i).getInterfaceClass();
        return looksLikePrinter(d.getDeviceClass(), ifaceClasses, d.getVendorId());
    }

    /** True for a well-formed usb: address. */
    public static boolean isValidAddress(String address)
    {
        try { parse(address); return true; }
        catch (IllegalArgumentException e) { return false; }
    }

    /// The pure printer-shaped predicate over plain values.
    public static boolean looksLikePrinter(int deviceClass, int[] interfaceClasses, int vendorId)
    {
        // Checks the device class, then each interface, then the vendor list; the first hit
        // returns true.
        if (deviceClass == PRINTER_CLASS) return true;
        for (int c : interfaceClasses) if (c == PRINTER_CLASS) return true;
        return isPrinterVendor(vendorId);
    }

    // ---------------------------------------------------- instance fields / lifecycle

    private final UsbManager usb;
    private final String address; // full usb:VVVV:PPPP[:serial] address
    private final Runnable onDrop;

    /**
     * Written by connect() and close() and read by write and read without a lock, hence volatile.
     */
    private volatile UsbDeviceConnection conn;
    private volatile UsbDevice device;
    private volatile UsbInterface intf;
    private volatile UsbEndpoint out, in;

    /**
     * Set by markDetached() and cleared only by connect(); close() leaves it unchanged.
     */
    private volatile boolean detached = false;

    // Read staging so readByte() can hand out one byte at a time.
    private final byte[] inBuf = new byte[512];
    /**
     * inPos..inLen is the unread part of inBuf; connect() and beginRead() reset both to 0.
     */
    private int inPos = 0, inLen = 0;

    /** The matched host device (valid after a successful connect()). */
    public UsbDevice device() { return device; }
    /** Marks the device detached and runs the drop callback. */
    public void markDetached() { detached = true; onDrop.run(); }

    @Override public String transport() { return "usb"; }
    @Override public boolean isConnected() { return conn != null && !detached; }
    /**
     * A device without a bulk IN endpoint is write-only.
     */
    @Override public boolean canRead() { return conn != null && in != null; }

    @Override public void connect() throws IOException
    {
        if (usb == null) throw new IOException("usb host not supported");
        UsbDevice d = find(usb, address);
        if (d == null) throw new IOException("usb device not attached");
        // Permission is checked before openDevice(), which needs it; the exception carries the
        // device.
        if (!usb.hasPermission(d)) throw new NoPermissionException(d);

        UsbInterface chosen = null; UsbEndpoint ep_out = null, ep_in = null;

        // Find an interface with a bulk OUT endpoint: the first pass only looks at
        // printer-class interfaces, the second accepts any interface.
        for (int pass = 0; pass < 2 && chosen == null; pass++)
        {
            // Only the first bulk OUT and first bulk IN of an interface are kept, and the first
            // interface with an OUT endpoint ends both loops.
            for (int i = 0; i < d.getInterfaceCount(); i++)
            {
                UsbInterface iface = d.getInterface(i);
                if (pass == 0 && iface.getInterfaceClass() != PRINTER_CLASS) continue;

                UsbEndpoint o = null, h = null;
                for (int e = 0; e < iface.getEndpointCount(); e++)
                {
                    UsbEndpoint ep = iface.getEndpoint(e);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) { if (o == null) o = ep; }
                    else { if (h == null) h = ep; }
                }
                // An interface without bulk IN is still accepted; in stays null and reads then
                // return -1.
                if (o != null) { chosen = iface; ep_out = o; ep_in = h; break; }
            }
        }
        if (chosen == null) throw new IOException("usb device has no bulk OUT endpoint");

        UsbDeviceConnection c = usb.openDevice(d);
        if (c == null) throw new IOException("usb open failed");
        // true forces the kernel driver off the interface; on failure the connection is closed so
        // it does not leak.
        if (!c.claimInterface(chosen,true)) { c.close(); throw new IOException("usb claim failed"); }

        device = d; intf = chosen; out = ep_out; in = ep_in;
        // Clearing detached and the read buffer lets this object reconnect after a drop.
        detached = false; inLen = 0; inPos = 0;
        conn = c; // publish last so isConnected() never sees a half-initialised pair
    }

    @Override public void write(byte[] data) throws IOException
    {
        UsbDeviceConnection c = conn; UsbEndpoint ep = out;
        if (c == null || ep == null || detached) throw new NotConnectedException("not connected");

        // Millisecond times come from nanoTime, which wall-clock changes do not affect. An empty
        // array returns without any transfer.
        long deadline = System.nanoTime()/1_000_000 + WRITE_DEADLINE_MS;
        for (int off = 0; off < data.length; )
        {
            long left = deadline - System.nanoTime()/1_000_000; // remaining deadline in ms
            if (left <= 0L) throw new IOException("usb write timed out at byte " + off);

            int len = Math.min(CHUNK, data.length - off);
            // Each chunk waits at most 5000 ms and never past the deadline, e.g. 1200 ms left
            // gives a 1200 ms chunk timeout.
            int timeout = (int)Math.min(CHUNK_TIMEOUT_MS, left);
            int sent = c.bulkTransfer(ep, data, off, len, timeout);
            // Checking detached lets the message tell an unplug apart from other failures.
            if (sent < 0)
            {
                if (detached) throw new IOException("usb device detached at byte " + off);
                throw new IOException("usb write failed at byte " + off);
            }
            // A short or zero count is retried from the new offset until the deadline.
            off += sent;
        }
    }

    @Override public void beginRead()
    {
        // Bytes buffered by an earlier read are dropped as well.
        inLen = 0; inPos = 0;
        UsbDeviceConnection c = conn; UsbEndpoint ep = in;
        if (c == null || ep == null) return;

        // Discard stale input: at most 4 short (5 ms) polls.
        int maxPacket = Math.max(64, ep.getMaxPacketSize());
        // The buffer holds at least 64 bytes; the loop stops at the first empty or failed poll, so
        // draining waits about 20 ms at most.
        byte[] scratch = new byte[maxPacket];
        for (int pass = 0; pass < 4; pass++)
            if (c.bulkTransfer(ep, scratch, scratch.length, 5) <= 0) break;
    }

    @Override public int readByte(long timeoutMs) throws NotConnectedException
    {
        // Buffered bytes are handed out before any connection check, so they survive close().
        if (inPos < inLen) return inBuf[inPos++] & 0xFF;
        UsbDeviceConnection c = conn; UsbEndpoint ep = in;
        if (c == null || detached) throw new NotConnectedException("not connected");
        if (ep == null) return -1;

        // One packet per transfer, capped at the 512-byte buffer.
        int cap = Math.min(inBuf.length, Math.max(64, ep.getMaxPacketSize()));
        // Clamped to 1..Integer.MAX_VALUE ms because a timeout of 0 makes bulkTransfer wait
        // without limit; 0 or negative becomes 1 ms.
        int r = c.bulkTransfer(ep, inBuf, cap, (int)Math.max(1, Math.min(Integer.MAX_VALUE, timeoutMs)));
        // Timeout, error and empty transfer all give -1, the same as having no IN endpoint.
        if (r <= 0) return -1;
        inPos = 1; inLen = r;
        // Masked to 0..255 so a data byte never reads as -1.
        return inBuf[0] & 0xFF;
    }

    @Override public void close()
    {
        // A second call finds conn null and does nothing more; close() never runs onDrop.
        UsbDeviceConnection c = conn; UsbInterface ifc = intf;
        // null the references first so an in-flight call sees isConnected() == false.
        conn = null; intf = null; out = null; in = null;
        if (c != null)
        {
            // Release and close errors are ignored because the connection is being dropped anyway.
            if (ifc != null) try { c.releaseInterface(ifc); } catch (Exception ignored) {}
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Resolve a usb: address to an attached host device (no permission/open). An exact
     * serial match wins; otherwise the first vid/pid match whose serial does not conflict.
     */
    public static UsbDevice find(UsbManager usb, String address)
    {
        if (usb == null) return null;
        // Throws IllegalArgumentException for a malformed address.
        Address a = parse(address);
        UsbDevice vidPid = null;
        for (UsbDevice d : usb.getDeviceList().values())
        {
            if (d.getVendorId() != a.vendorId || d.getProductId() != a.productId) continue;
            // The device serial is read only when the address names one.
            String serial = a.serial == null ? null : serialOf(d);

            if (a.serial != null && serial != null)
            {
                if (a.serial.equalsIgnoreCase(serial)) return d; // exact serial wins
                // A readable serial that differs rules the device out even though the ids match.
                continue; // parsed serial, device serial differs
            }
            // Reached only when one serial is unknown, so matches() holds; the first such device
            // is kept as fallback while the scan looks on for an exact serial.
            if (matches(a,d.getVendorId(), d.getProductId(), serial) && vidPid == null) vidPid = d;
        }
        return vidPid;
    }
}
