/*
 * Checks, under Robolectric, the rules the printer code relies on: ESC/POS and TSPL status
 * decoding, USB address strings and device lookup, the subnet hosts a network scan probes, the
 * reconnect backoff and TCP address checks. Each test feeds fixed inputs to static helpers or to a
 * fresh ReconnectPolicy and asserts the exact outputs. Only the USB lookup test uses shared state:
 * the Robolectric UsbManager shadow, which is filled with fake devices before find is called.
 */
package com.telvario.pos.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the printer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {
    @Test
    public void printerHealth() {
        // In ASCII, DLE is 16 and EOT is 4, so the status query for n is those two bytes followed
        // by n.
        assertArrayEquals(new byte[]{16, 4, 2}, PrinterHealth.dleEot(2));
        // A DLE EOT reply has bits 1 and 4 set, 0 and 7 clear.
        assertTrue(PrinterHealth.isEscPosAnswer(0x12));
        // 0x13 sets bit 0, 0x92 sets bit 7, and -1 means no byte was read, so none of the three
        // counts as an answer.
        assertFalse(PrinterHealth.isEscPosAnswer(0x13));
        assertFalse(PrinterHealth.isEscPosAnswer(0x92));
        assertFalse(PrinterHealth.isEscPosAnswer(-1));
        assertEquals("error", PrinterHealth.parseEscPosStatus(1, 0x1A));
        // 0x36 sets bits 2 and 5 on top of the 0x12 shape and reads as cover_open, so bit 2
        // outranks bit 5. 0x72 and 0x52 differ only in bit 5 (0x20), and that bit turns error into
        // paper_out.
        assertEquals("cover_open", PrinterHealth.parseEscPosStatus(2, 0x36));
        assertEquals("paper_out", PrinterHealth.parseEscPosStatus(2, 0x72));
        assertEquals("error", PrinterHealth.parseEscPosStatus(2, 0x52));
        assertEquals("error", PrinterHealth.parseEscPosStatus(3, 0x1A));
        // For n=4, 0x5E and 0x16 both set bits 2 and 4. Only 0x5E also sets bits 3 and 6, and that
        // is the difference between paper_out and paper_low. 0xFF fails the answer shape, and n=5
        // is not a status the parser knows.
        assertEquals("paper_out", PrinterHealth.parseEscPosStatus(4, 0x5E));
        assertEquals("paper_low", PrinterHealth.parseEscPosStatus(4, 0x16));
        assertEquals("unknown", PrinterHealth.parseEscPosStatus(4, 0xFF));
        assertEquals("unknown", PrinterHealth.parseEscPosStatus(5, 0x12));
        // No answer at all is unknown; with a valid n=2 answer, n=1's offline bit adds nothing.
        assertEquals("unknown", PrinterHealth.combineEscPos(-1, -1, -1));
        assertEquals("ok", PrinterHealth.combineEscPos(0x1A, 0x12, -1));
        assertEquals("error", PrinterHealth.combineEscPos(0x1A, -1, -1));
        // The n=2 byte 0x32 sets bit 5, the bit that made 0x72 paper_out, so the combined result
        // is paper_out even though the n=1 byte is clean.
        assertEquals("paper_out", PrinterHealth.combineEscPos(0x12, 0x32, 0x1E));
        // TSPL: cover before paper before the error bits; printing alone is ok.
        assertEquals("cover_open", PrinterHealth.parseTsplStatus(0x05));
        // 0x86 sets bits 1, 2 and 7. 256 does not fit in one status byte, so it reads as unknown.
        assertEquals("paper_out", PrinterHealth.parseTsplStatus(0x86));
        assertEquals("error", PrinterHealth.parseTsplStatus(0x10));
        assertEquals("ok", PrinterHealth.parseTsplStatus(0x20));
        assertEquals("unknown", PrinterHealth.parseTsplStatus(256));
        // Given two labels that are not status names, worst is expected to return the first one.
        assertEquals("a", PrinterHealth.worst("a", "b"));
    }

    @Test
    public void usbAddressParseAndFormat() {
        // Vendor and product are written as four lowercase hex digits, so -1 becomes ffff. An
        // empty serial, or one containing a colon, is left off the string.
        assertEquals("usb:04b8:0202:AB12", UsbConnection.format(0x04B8, 0x0202, "AB12"));
        assertEquals("usb:ffff:0202", UsbConnection.format(-1, 0x0202, "a:b"));
        assertEquals("usb:04b8:0202", UsbConnection.format(0x04B8, 0x0202, ""));
        // Parsing trims spaces, ignores the case of the scheme, reads short hex such as 4b8, and
        // turns an empty trailing serial into null. Everything after the third colon is the
        // serial, colons included.
        UsbConnection.Address a = UsbConnection.parse(" USB: 4b8 :0202:");
        assertEquals(0x04B8, a.vendorId);
        assertNull(a.serial);
        assertEquals("a:b", UsbConnection.parse("usb:04b8:0202:a:b").serial);
        // Each entry breaks a different rule: a null address, a missing product, more than four
        // hex digits, non-hex digits, a different scheme, and an empty vendor.
        for (String bad : Arrays.asList(null, "usb:04b8", "usb:12345:1", "usb:xyz:1", "tcp:1:2", "usb::1")) {
            assertFalse(bad, UsbConnection.isValidAddress(bad));
        }
        // When the device offers no serial (null), any address serial matches. When the device
        // reports a different serial, the match fails.
        assertTrue(UsbConnection.matches(UsbConnection.parse("usb:04b8:0202:ab"), 0x04B8, 0x0202, null));
        assertFalse(UsbConnection.matches(UsbConnection.parse("usb:04b8:0202:ab"), 0x04B8, 0x0202, "cd"));
    }

    /**
     * Builds a fake device with product 0x0202. When readable is false, reading its serial throws
     * SecurityException, as the platform does for a device the app has no permission on.
     */
    private static UsbDevice device(String name, int vid, String serial, boolean readable) {
        return new UsbDevice.Builder(name, vid, 0x0202, 0, 0, 0, null, null, "1", new UsbConfiguration[0], serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        if (!readable) throw new SecurityException("no permission");
                        return serial;
                    }
                });
    }

    @Test
    public void usbFindPrefersTheExactSerial() {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice a = device("/dev/bus/usb/001/001", 0x04B8, "AAA", true);
        UsbDevice b = device("/dev/bus/usb/001/002", 0x04B8, "BBB", true);
        UsbDevice hidden = device("/dev/bus/usb/001/003", 0x04B8, "CCC", false);
        UsbDevice other = device("/dev/bus/usb/001/004", 0x0519, null, true);
        for (UsbDevice d : Arrays.asList(a, b, hidden, other)) shadowOf(usb).addOrUpdateUsbDevice(d, true);
        // Serials compare without regard to case: lowercase bbb picks b over a, which has the same
        // vendor and product.
        assertSame(b, UsbConnection.find(usb, "usb:04b8:0202:bbb"));
        // A readable serial that differs rules a device out; an unreadable one does not.
        assertSame(hidden, UsbConnection.find(usb, "usb:04b8:0202:ZZZ"));
        // A device with no serial matches an address that has none. Product 0x0203 matches no
        // device, and a null UsbManager gives null instead of throwing.
        assertSame(other, UsbConnection.find(usb, "usb:0519:0202"));
        assertNull(UsbConnection.find(usb, "usb:0519:0203"));
        assertNull(UsbConnection.find(null, "usb:0519:0202"));
    }

    @Test
    public void hostsForCoversTheDevicesSubnet() throws Exception {
        InetAddress self = InetAddress.getByName("192.168.1.10");
        List<String> hosts = NetworkPrinterScanner.hostsFor(self, (short) 24, 254);
        assertEquals(253, hosts.size());
        assertEquals("192.168.1.1", hosts.get(0));
        assertEquals("192.168.1.254", hosts.get(252));
        assertFalse(hosts.contains("192.168.1.10"));
        // Wider prefixes are narrowed to the /24.
        assertEquals(hosts, NetworkPrinterScanner.hostsFor(self, (short) 16, 254));
        assertEquals(Arrays.asList("10.0.0.2"), NetworkPrinterScanner.hostsFor(InetAddress.getByName("10.0.0.1"), (short) 30, 254));
        assertEquals(Arrays.asList("10.0.0.1"), NetworkPrinterScanner.hostsFor(InetAddress.getByName("10.0.0.0"), (short) 31, 254));
        assertTrue(NetworkPrinterScanner.hostsFor(self, (short) 32, 254).isEmpty());
        // The third argument caps how many hosts are returned. An IPv6 address gives no hosts.
        assertEquals(5, NetworkPrinterScanner.hostsFor(self, (short) 24, 5).size());
        assertTrue(NetworkPrinterScanner.hostsFor(InetAddress.getByName("::1"), (short) 24, 254).isEmpty());
    }

    @Test
    public void reconnectPolicyRampsThenStops() {
        ReconnectPolicy p = new ReconnectPolicy();
        long[] ramp = new long[7];
        for (int i = 0; i < ramp.length; i++) ramp[i] = p.nextDelayMs();
        // The delay doubles up to 8 s, then steps to 15 s and 30 s, and stays at 30 s from then
        // on.
        assertArrayEquals(new long[]{1000, 2000, 4000, 8000, 15000, 30000, 30000}, ramp);
        assertTrue(p.shouldRetry());
        // stop ends retrying. reset allows retrying again and restarts the ramp at one second.
        p.stop();
        assertFalse(p.shouldRetry());
        p.reset();
        assertTrue(p.shouldRetry());
        assertEquals(1000, p.nextDelayMs());
    }

    @Test
    public void tcpAddressShape() {
        // A valid address is host:port, with a port from 1 to 65535. The host may be a dotted IPv4
        // address or a hostname.
        for (String good : Arrays.asList("192.168.1.87:9100", "printer.local:9100", "p-1:1", "10.0.0.1:65535")) {
            assertTrue(good, TcpConnection.isValidAddress(good));
        }
        // Rejected in order: no port, no host, an octet over 255, only three octets, port 0, port
        // 65536, a non-numeric port, a label starting with a hyphen, an empty label, and a
        // bracketed IPv6 host.
        for (String bad : Arrays.asList(null, "192.168.1.87", ":9100", "256.1.1.1:9100", "1.2.3:9100",
                "host:0", "host:65536", "host:x", "-host:9100", "a..b:9100", "[::1]:9100")) {
            assertFalse(bad, TcpConnection.isValidAddress(bad));
        }
    }
}
