package com.telvario.pos.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * PrinterConnection over Bluetooth LE GATT: writes go to the printer's first writable
 * characteristic. Write-only. Address: the device MAC.
 */
final class BleConnection implements PrinterConnection
{
    /// Bound on connect plus service discovery and MTU exchange.
    private static final long CONNECT_TIMEOUT_MS = 10_000L;
    /// Bound on the acknowledgement of one chunk.
    private static final long CHUNK_TIMEOUT_MS = 5_000L;
    /** MTU asked for; the payload is the granted MTU less 3, at most 512 (one attribute value). */
    private static final int MTU = 512;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final String address;
    private final Runnable onDrop;

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic target;
    /// Write payload per chunk; 20 until an MTU is granted.
    private volatile int payload = 20;
    /** Set only once connect() succeeded, so a disconnect before that is no drop. */
    private volatile boolean connected = false;
    /** Why the last connect failed, as the callback saw it. */
    private volatile String failure;
    private volatile int writeStatus;
    private volatile CountDownLatch ready = new CountDownLatch(1);
    private final Semaphore written = new Semaphore(0);

    public BleConnection(Context context, BluetoothAdapter adapter, String address, Runnable onDrop)
    {
        this.context = context;
        this.adapter = adapter;
        this.address = address;
        this.onDrop = onDrop;
    }

    @Override public String transport() { return "ble"; }
    @Override public boolean isConnected() { return connected; }

    private final BluetoothGattCallback callback = new BluetoothGattCallback()
    {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            // Anything but a successful connect ends the link (or the connect under way).
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
            {
                if (!g.discoverServices()) fail("ble service discovery failed");
            }
            else
            {
                boolean was = connected;
                connected = false;
                fail("ble connect failed");
                written.release(); // a write waiting on its chunk gives up
                if (was)
                {
                    gatt = null;
                    g.close();
                    onDrop.run();
                }
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            if (status != BluetoothGatt.GATT_SUCCESS) { fail("ble service discovery failed"); return; }
            for (BluetoothGattService s : g.getServices())
                for (BluetoothGattCharacteristic c : s.getCharacteristics())
                {
                    int p = c.getProperties();
                    if (target == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) target = c;
                }
            if (target == null) fail("ble printer has no writable characteristic");
            // Without an MTU exchange the default 20-byte payload stays.
            else if (!g.requestMtu(MTU)) ready.countDown();
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) payload = Math.min(mtu - 3, 512);
            ready.countDown();
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            writeStatus = status;
            written.release();
        }
    };

    /// Ends a pending connect with this reason.
    private void fail(String reason)
    {
        failure = reason;
        ready.countDown();
    }

    @Override public void connect() throws IOException
    {
        if (adapter == null) throw new IOException("bluetooth not supported");
        BluetoothDevice d;
        try { d = adapter.getRemoteDevice(address); }
        catch (IllegalArgumentException e) { throw new IOException("bad bluetooth address: " + address); }
        // Callbacks may come before connectGatt returns, so the state is reset first.
        ready = new CountDownLatch(1); failure = null; target = null; payload = 20;
        BluetoothGatt g = d.connectGatt(context, false, callback);
        if (g == null) throw new IOException("ble connect failed");
        gatt = g;
        boolean done;
        try { done = ready.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); done = false; }
        if (!done || failure != null)
        {
            String why = done ? failure : "ble connect timed out";
            close();
            throw new IOException(why);
        }
        connected = true;
    }

    @Override public void write(byte[] data) throws IOException
    {
        BluetoothGatt g = gatt; BluetoothGattCharacteristic c = target;
        if (!connected || g == null || c == null) throw new NotConnectedException("not connected");
        int type = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        // One chunk in flight at a time: the next waits for onCharacteristicWrite.
        for (int off = 0; off < data.length; off += payload)
        {
            byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + payload));
            written.drainPermits();
            if (!writeChunk(g, c, chunk, type)) throw new IOException("ble write failed at byte " + off);
            boolean acked;
            try { acked = written.tryAcquire(CHUNK_TIMEOUT_MS, TimeUnit.MILLISECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); acked = false; }
            if (!acked) throw new IOException("ble write timed out at byte " + off);
            if (!connected || writeStatus != BluetoothGatt.GATT_SUCCESS) throw new IOException("ble write failed at byte " + off);
        }
    }

    /// Starts one characteristic write, in the form the platform asks for.
    @SuppressWarnings("deprecation")
    private static boolean writeChunk(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] chunk, int type)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return g.writeCharacteristic(c, chunk, type) == BluetoothStatusCodes.SUCCESS;
        c.setWriteType(type);
        c.setValue(chunk);
        return g.writeCharacteristic(c);
    }

    @Override public void close()
    {
        // Cleared first so the disconnect callback that follows is no drop.
        connected = false;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null)
        {
            g.disconnect();
            g.close();
        }
    }
}
