/*
 * Runs the TelvarioPrinter plugin's spp and ble links on a shadowed Bluetooth stack, from app
 * start through the bridge. start builds the harness, grants the Bluetooth permissions, registers
 * the status listener before any connect and returns the remote device for MAC. connect then waits
 * for the connect answer and a connected status event. nextStatus walks status events by the seen
 * counter and skips connecting ones. The spp test writes and reads through a
 * ShadowBluetoothSocket. The ble tests first install a GATT interceptor with offer.
 */
package com.telvario.pos.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.telvario.pos.AppHarness;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** spp and ble links from the app's start: connect, "status" events, write, and an spp drop. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    private static final String MAC = "00:11:22:33:44:55";
    private AppHarness app;
    private AppHarness.Answer events;
    /**
     * How many status events have been read so far; nextStatus awaits the next index.
     */
    private int seen;

    private BluetoothDevice start() {
        app = AppHarness.start();
        Application a = RuntimeEnvironment.getApplication();
        // Granting both permissions up front keeps connect from prompting.
        shadowOf(a).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        // The listener is registered before any connect, so no status event is missed.
        events = app.call("TelvarioPrinter", "addListener", "{eventName:'status'}");
        return a.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC);
    }

    private void connect(String transport) {
        AppHarness.Answer c = app.call("TelvarioPrinter", "connect", "{address:'" + MAC + "', transport:'" + transport + "'}");
        // Delivers the printer service's start so the connect can complete.
        app.deliverStarts();
        assertTrue(c.await().toString(), c.result(0).optBoolean("connected"));
        JSObject up = nextStatus("connected");
        assertEquals(MAC, up.optString("address"));
        assertEquals(transport, up.optString("transport"));
    }

    /** The next "status" event that is not "connecting"; it must be one of {@code expected}. */
    private JSObject nextStatus(String... expected) {
        JSObject e;
        // ++seen moves past each event read, and connecting events that come before the outcome
        // are skipped.
        do e = events.await(++seen); while ("connecting".equals(e.optString("status")));
        assertTrue(e.toString(), Arrays.asList(expected).contains(e.optString("status")));
        return e;
    }

    private int write(byte[] data) {
        // NO_WRAP keeps the base64 on one line inside the single-quoted JSON argument.
        String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        return app.call("TelvarioPrinter", "write", "{data:'" + b64 + "'}").await().optInt("written");
    }

    @Test
    public void sppConnectsWritesAndReportsTheDrop() throws Exception {
        BluetoothDevice device = start();
        // The shadow of the SPP socket for this device: the test reads the plugin's writes from
        // its sink and ends the link by closing its feeder.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SppConnection.SPP));
        connect("spp");

        byte[] data = { 0x1B, 0x40, 'h', 'i', '\n' };
        // write reports 5 bytes, and the printer side reads exactly those bytes in order.
        assertEquals(5, write(data));
        byte[] got = new byte[5];
        new DataInputStream(socket.getOutputStreamSink()).readFully(got);
        assertArrayEquals(data, got);

        // The printer ends its side: the read side ends and the drop is reported.
        socket.getInputStreamFeeder().close();
        // Either status is accepted, as long as the drop names this printer.
        assertEquals(MAC, nextStatus("reconnecting", "disconnected").optString("address"));
    }

    /** The BLE printer accepts the connection and offers a read-only characteristic, then one with {@code property}. */
    private static void offer(BluetoothDevice device, int property) {
        // Random UUIDs mean the plugin can only find the target characteristic by its properties;
        // the read-only one is offered first.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), property, 0));
        // Runs when the plugin opens GATT: the service becomes discoverable and the link is
        // reported connected.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).notifyConnection(MAC);
        });
    }

    @Test
    public void bleWritesToTheWritableCharacteristicInMtuChunks() {
        BluetoothDevice device = start();
        offer(device, BluetoothGattCharacteristic.PROPERTY_WRITE);
        connect("ble");

        // Each byte holds its index, so a chunk's content shows where it was cut: 600 bytes split
        // into 0..508 and then 509..599, 91 bytes.
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(600, write(data));
        // The MTU exchange grants 512, so a chunk is 509 bytes: the last one holds bytes 509..599.
        byte[] last = shadowOf(shadowOf(device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
        assertArrayEquals(Arrays.copyOfRange(data, 509, 600), last);
    }

    @Test
    public void bleWithoutAWritableCharacteristicFailsTheConnect() {
        BluetoothDevice device = start();
        // Only a notify characteristic is offered besides the read-only one, so nothing is
        // writable.
        offer(device, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        JSObject c = app.call("TelvarioPrinter", "connect", "{address:'" + MAC + "', transport:'ble'}").await();
        assertEquals("ble printer has no writable characteristic", c.optString("reason"));
        // The failed connect leaves the GATT closed.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }
}
