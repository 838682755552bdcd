/*
 * Runs each TelvarioPrinter job through the AppHarness bridge, with fake printers built from
 * loopback ServerSockets plus shadowed USB, NSD and Bluetooth services. setUp registers a status
 * listener, and next reads status events by the seen counter, skipping connecting ones. Most tests
 * connect through connect or assertConnected, write base64 data and then read what the fake
 * printer got. getInfo is called before multi-link cases, and oneLinkContract shows a second
 * connect closing the first link when it is not. After each test the service disconnects and every
 * fake printer socket is closed.
 */
package com.telvario.pos.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.telvario.pos.AppHarness;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Every TelvarioPrinter job from the app's start through the bridge (spp and ble: BluetoothLinkTest). */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
    /**
     * printers collects each fake printer so stop can close it; seen counts status events already
     * read.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<ServerSocket> printers = new ArrayList<>();
    private AppHarness app;
    private AppHarness.Answer events;
    private int seen;

    @Before
    public void start() {
        app = AppHarness.start();
        // Registered before any connect, so every status event is captured.
        events = call("addListener", "{eventName:'status'}");
    }

    @After
    public void stop() throws Exception {
        // Disconnects through the service with no address, then closes the fake printers.
        app.printerService.disconnect(null);
        for (ServerSocket p : printers) p.close();
    }

    private AppHarness.Answer call(String method, String json) {
        return app.call("TelvarioPrinter", method, json);
    }

    /** A printer listening on 127.0.0.1. */
    private ServerSocket printer(int backlog) throws Exception {
        // Port 0 picks a free port on loopback. The backlog decides how many unaccepted connects
        // can queue, which errorPaths fills on purpose.
        ServerSocket p = new ServerSocket(0, backlog, InetAddress.getLoopbackAddress());
        // accept gives up after 15 s rather than hanging the test.
        p.setSoTimeout(15_000);
        printers.add(p);
        return p;
    }

    private static String address(ServerSocket p) {
        return "127.0.0.1:" + p.getLocalPort();
    }

    /** The next "status" event that is not "connecting". */
    private JSObject next() {
        JSObject e;
        do e = events.await(++seen); while ("connecting".equals(e.optString("status")));
        return e;
    }

    private JSObject connect(String address, String transport) {
        AppHarness.Answer c = call("connect", "{address:'" + address + "', transport:'" + transport + "'}");
        // Delivers the printer service's start so the connect can finish.
        app.deliverStarts();
        return c.await();
    }

    private void assertConnected(String address, String transport) {
        assertTrue(connect(address, transport).optBoolean("connected"));
        JSObject up = next();
        assertEquals("connected", up.optString("status"));
        assertEquals(address, up.optString("address"));
    }

    private int write(byte[] data) {
        return call("write", "{data:'" + Base64.encodeToString(data, Base64.NO_WRAP) + "'}").await().optInt("written");
    }

    private String notificationText() {
        // Idling first applies any notification update still queued on the main looper; no
        // foreground notification gives null.
        AppHarness.idle();
        Notification n = shadowOf(app.printerService).getLastForegroundNotification();
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ShadowActivity.PermissionsRequest grantAsked() {
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // Grants exactly what was last asked and reports each as granted; the all-zero result
        // array means PERMISSION_GRANTED for every entry.
        shadowOf(application).grantPermissions(asked.requestedPermissions);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        return asked;
    }

    @Test
    public void permissionsAreCheckedThenRequested() {
        assertEquals("prompt", call("checkPermissions", "{}").await().optString("bluetooth"));
        AppHarness.Answer asked = call("requestPermissions", "{}");
        assertEquals(Arrays.asList("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"),
                Arrays.asList(grantAsked().requestedPermissions));
        assertEquals("granted", asked.await().optString("bluetooth"));
    }

    @Test
    public void getInfoSwitchesOnMultiLinkAndListConnectionsListsEachLink() throws Exception {
        JSObject info = call("getInfo", "{}").await();
        // After getInfo reports multi, the two tcp links below coexist.
        assertTrue(info.optBoolean("multi"));
        assertEquals("[\"spp\",\"ble\",\"tcp\",\"usb\"]", info.getJSONArray("transports").toString());
        String a = address(printer(5)), b = address(printer(5));
        assertConnected(a, "tcp");
        assertConnected(b, "tcp");
        JSONArray links = call("listConnections", "{}").await().getJSONArray("printers");
        assertEquals(2, links.length());
        // Rows follow connect order here: the first row is a.
        assertEquals(a, links.getJSONObject(0).getString("address"));
        assertEquals("connected", links.getJSONObject(1).getString("status"));
    }

    @Test
    public void tcpConnectWriteAndStatus() throws Exception {
        ServerSocket p = printer(5);
        assertConnected(address(p), "tcp");
        assertEquals("Connected to your printer", notificationText());
        // The trailing zero byte shows the data passes through as written.
        byte[] data = {0x1B, 0x40, 'h', 'i', '\n', 0};
        assertEquals(6, write(data));
        byte[] got = new byte[6];
        // The plugin's connection already waits in the backlog, so accept after the write still
        // returns it.
        new DataInputStream(p.accept().getInputStream()).readFully(got);
        assertArrayEquals(data, got);

        JSObject st = call("getStatus", "{}").await();
        assertEquals("connected", st.optString("status"));
        assertEquals("tcp", st.optString("transport"));
        // An address with no link reports disconnected rather than an error.
        assertEquals("disconnected", call("getStatus", "{address:'10.0.0.9:9100'}").await().optString("status"));
    }

    @Test
    public void aDroppedPrinterIsReportedAndReconnected() throws Exception {
        ServerSocket p = printer(5);
        assertConnected(address(p), "tcp");
        // Accepting and closing at once ends the plugin's link, which it reports as link lost.
        p.accept().close();
        JSObject lost = next();
        assertEquals("reconnecting", lost.optString("status"));
        assertEquals("link lost", lost.optString("reason"));
        assertEquals("Reconnecting to your printer…", notificationText());
        // The ramp's first retry comes after 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("connected", next().optString("status"));
        assertEquals("Connected to your printer", notificationText());
    }

    @Test
    public void disconnectOneThenAll() throws Exception {
        // getInfo is called first so both links can stay up.
        call("getInfo", "{}").await();
        String a = address(printer(5)), b = address(printer(5));
        assertConnected(a, "tcp");
        assertConnected(b, "tcp");
        call("disconnect", "{address:'" + a + "'}").await();
        JSObject gone = next();
        assertEquals("disconnected", gone.optString("status"));
        assertEquals(a, gone.optString("address"));
        assertEquals(1, call("listConnections", "{}").await().getJSONArray("printers").length());
        // The notification stays while b is still connected.
        assertEquals("Connected to your printer", notificationText());

        // With no address, disconnect drops the remaining link and the notification is removed.
        call("disconnect", "{}").await();
        assertEquals(b, next().optString("address"));
        assertNull(notificationText());
        assertEquals("disconnected", call("getStatus", "{}").await().optString("status"));
    }

    @Test
    public void oneLinkContractClosesTheOtherLinkSilently() throws Exception {
        // No getInfo call here, so only one link may be up.
        ServerSocket pa = printer(5);
        String b = address(printer(5));
        assertConnected(address(pa), "tcp");
        Socket a = pa.accept();
        // assertConnected reads the next status and finds b connected, so no event for a comes
        // first.
        assertConnected(b, "tcp");
        // -1 means the plugin closed its end of a's socket.
        assertEquals(-1, a.getInputStream().read());
        assertEquals(1, app.printerService.snapshots().size());
    }

    @Test
    public void queryStatusAsksThePrinter() throws Exception {
        // With no link, queryStatus answers offline without asking anything.
        assertEquals("offline", call("queryStatus", "{}").await().optString("health"));
        ServerSocket p = printer(5);
        assertConnected(address(p), "tcp");
        Socket s = p.accept();
        // The printer answers DLE EOT 1 and 2 with "ok", 4 with "roll near end", and ESC ! ? with "out of paper".
        Thread answers = new Thread(() -> {
            try {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                for (byte[] cmd = new byte[3]; in.read(cmd) == 3; ) {
                    if (cmd[0] == 16 && cmd[1] == 4) out.write(cmd[2] == 4 ? 0x1E : 0x12);
                    else if (Arrays.equals(cmd, PrinterHealth.TSPL_STATUS)) out.write(0x04);
                }
            } catch (Exception ignored) { }
        });
        answers.start();
        assertEquals("paper_low", call("queryStatus", "{language:'escpos'}").await().optString("health"));
        assertEquals("paper_out", call("queryStatus", "{language:'tspl'}").await().optString("health"));
    }

    private static UsbDevice usbDevice(boolean bulkIn) {
        // An interface of the printer class with a bulk OUT endpoint, plus a bulk IN one only when
        // asked; the ids given to the builder make the address usb:04b8:0202.
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConnection.PRINTER_CLASS, 1, 2);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        printer.setEndpoints(bulkIn ? new Parcelable[]{out, new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)}
                : new Parcelable[]{out});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new Parcelable[]{printer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B8, 0x0202, 0, 0, 0, "Acme", "P1", "1",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return null; }
                });
    }

    private void usbBroadcast(String action, UsbDevice d) {
        // The broadcast goes only to this package and says access was not granted; idling lets
        // receivers run.
        application.sendBroadcast(new Intent(action).setPackage(application.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        AppHarness.idle();
    }

    @Test
    public void usbListConnectWriteDetachAndAttach() throws Exception {
        String addr = "usb:04b8:0202";
        // Connecting before the device exists fails, and the status event carries the same reason
        // because the service keeps the link.
        assertEquals("usb device not attached", connect(addr, "usb").optString("reason"));
        // The service keeps the link, to bring it up when the device is attached.
        assertEquals("usb device not attached", next().optString("reason"));
        UsbManager usb = application.getSystemService(UsbManager.class);
        UsbDevice d = usbDevice(false);
        // The device is attached without access, so connecting must ask the user.
        shadowOf(usb).addOrUpdateUsbDevice(d, false);
        JSONObject listed = call("listUsb", "{}").await().getJSONArray("devices").getJSONObject(0);
        assertEquals(addr, listed.getString("address"));
        assertEquals("Acme P1", listed.getString("name"));

        // Access refused by the user.
        AppHarness.Answer refused = call("connect", "{address:'" + addr + "', transport:'usb'}");
        AppHarness.idle();
        // The permission broadcast with a false grant answers the pending ask.
        usbBroadcast(UsbPermissions.ACTION, d);
        assertEquals("permission denied", refused.await().optString("reason"));

        shadowOf(usb).addOrUpdateUsbDevice(d, true);
        assertConnected(addr, "usb");
        byte[] data = {0x1B, 0x40, 'u'};
        assertEquals(3, write(data));
        // links is keyed by the upper-case address; its conn field is the shadow USB connection
        // the data went out on.
        Map<String, PrinterService.Conn> links = ReflectionHelpers.getField(app.printerService, "links");
        UsbDeviceConnection wire = ReflectionHelpers.getField(links.get(addr.toUpperCase()).link, "conn");
        byte[] got = new byte[3];
        shadowOf(wire).readOutgoingData(got);
        assertArrayEquals(data, got);
        // No bulk IN endpoint: the printer cannot be asked.
        assertEquals("unknown", call("queryStatus", "{}").await().optString("health"));

        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, d);
        assertEquals("reconnecting", next().optString("status"));
        // Plugged back in, the device needs access again: the service asks, then connects.
        shadowOf(usb).addOrUpdateUsbDevice(d, false);
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, d);
        Map<?, ?> asking = ReflectionHelpers.getField(ReflectionHelpers.getField(app.printerService, "usbPermissions"), "waiting");
        // The attach is handled asynchronously, so this polls every 5 ms for up to 5 s until a
        // permission request is waiting.
        for (long end = System.nanoTime() + 5_000_000_000L; asking.isEmpty() && System.nanoTime() < end; Thread.sleep(5)) AppHarness.idle();
        assertEquals(1, asking.size());
        shadowOf(usb).addOrUpdateUsbDevice(d, true);
        // The system answers through the app's PendingIntent, filling in the device and the grant.
        PendingIntent answer = PendingIntent.getBroadcast(application, d.getDeviceName().hashCode(),
                new Intent(UsbPermissions.ACTION).setPackage(application.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The fill-in intent supplies the device and a true grant, as the system would.
        answer.send(application, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppHarness.idle();
        assertEquals("connected", next().optString("status"));
    }

    @Test
    public void listPairedAsksForThePermissionFirst() throws Exception {
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        // One classic device with a name and one LE device without, both bonded.
        BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(classic).setName("Receipt");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice le = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(Arrays.asList(classic, le)));

        // listPaired prompts for permission; grantAsked answers it before the result is awaited.
        AppHarness.Answer paired = call("listPaired", "{}");
        grantAsked();
        JSONArray devices = paired.await().getJSONArray("devices");
        assertEquals(2, devices.length());
        // Bonded order is not fixed, so each row is matched by address: classic offers spp with
        // its name, and LE offers ble with an empty name.
        for (int i = 0; i < 2; i++) {
            JSONObject dev = devices.getJSONObject(i);
            boolean isClassic = classic.getAddress().equals(dev.getString("address"));
            assertEquals(isClassic ? "Receipt" : "", dev.getString("name"));
            assertEquals(isClassic ? "[\"spp\"]" : "[\"ble\"]", dev.getJSONArray("transports").toString());
        }
    }

    /** Waits for the scan thread to register a listener. */
    private static <T> T first(Supplier<List<T>> listeners) throws InterruptedException {
        List<T> l;
        while ((l = listeners.get()) == null || l.isEmpty()) Thread.sleep(5);
        return l.get(0);
    }

    @Test
    public void discoverNetworkFindsFactoryDefaultsAndMdns() throws Exception {
        // A larger backlog leaves room for the scan's connects to this printer.
        ServerSocket p = printer(50);
        // Every factory-default address points at this machine.
        String[] saved = NetworkPrinterScanner.FACTORY_DEFAULTS.clone();
        // FACTORY_DEFAULTS is a shared static array, so it is copied first and restored in
        // finally.
        Arrays.fill(NetworkPrinterScanner.FACTORY_DEFAULTS, "127.0.0.1");
        try {
            // Only the fake printer's port is probed.
            AppHarness.Answer scan = call("discoverNetwork", "{ports:[" + p.getLocalPort() + "]}");
            NsdManager nsd = application.getSystemService(NsdManager.class);
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("Printer");
            found.setServiceType("_printer._tcp");
            first(() -> shadowOf(nsd).getDiscoveryListeners("_printer._tcp")).onServiceFound(found);
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setHost(InetAddress.getByName("127.0.0.2"));
            resolved.setPort(9100);
            first(() -> shadowOf(nsd).getResolveListeners(found)).onServiceResolved(resolved);

            JSONArray devices = scan.await().getJSONArray("devices");
            // Every factory-default entry now names the same host, yet one device comes from them
            // plus one from mDNS.
            assertEquals(2, devices.length());
            assertEquals(p.getLocalPort(), devices.getJSONObject(0).getInt("port"));
            assertTrue(devices.getJSONObject(0).getBoolean("factoryDefault"));
            assertEquals("127.0.0.2", devices.getJSONObject(1).getString("host"));
            assertEquals("mdns", devices.getJSONObject(1).getString("interface"));
        } finally {
            System.arraycopy(saved, 0, NetworkPrinterScanner.FACTORY_DEFAULTS, 0, saved.length);
        }
    }

    @Test
    public void openBluetoothSettings() {
        call("openBluetoothSettings", "{}").await();
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, opened.getAction());
        // FLAG_ACTIVITY_NEW_TASK must be set on the settings intent.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void errorPaths() throws Exception {
        assertEquals("address required", call("connect", "{}").awaitError().optString("message"));
        // The first octet 999 is out of range, and usb:04b8 lacks a product id; both are refused
        // as bad address.
        assertEquals("bad address", connect("999.1.1.1:9100", "tcp").optString("reason"));
        assertEquals("bad address", connect("usb:04b8", "usb").optString("reason"));
        // No Bluetooth permission is granted in this test, so spp fails at once.
        assertEquals("permission denied", connect("00:11:22:33:44:55", "spp").optString("reason"));
        // Writing with no link fails with NOT_CONNECTED even though the data is valid base64.
        assertEquals("NOT_CONNECTED", call("write", "{data:'AAAA'}").awaitError().optString("code"));
        assertEquals("data required", call("write", "{}").awaitError().optString("message"));

        // A printer whose queue is full never answers the connect: the call gives up after 12 s.
        ServerSocket p = printer(1);
        // Two raw sockets connected first take up the backlog of 1, so the plugin's connect stays
        // pending; moving the main looper on 12 s fires the call's timeout.
        Socket[] queued = {new Socket(), new Socket()};
        for (Socket s : queued) s.connect(p.getLocalSocketAddress());
        AppHarness.Answer c = call("connect", "{address:'" + address(p) + "', transport:'tcp'}");
        AppHarness.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        JSObject late = c.await();
        assertFalse(late.optBoolean("connected"));
        assertEquals("timeout", late.optString("reason"));
        for (Socket s : queued) s.close();
    }
}
