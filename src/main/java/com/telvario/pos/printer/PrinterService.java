package com.telvario.pos.printer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telvario.pos.R;

import intents.ParcelableExtras;
import receivers.ReceiverCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service holding the long-lived printer links, one per address,
 * each with its own I/O thread. A link that drops is brought back on the
 * {@link ReconnectPolicy} ramp until it is disconnected. Every status change
 * reaches the {@link Listener} on the main thread.
 */
public final class PrinterService extends Service {
    private static final String TAG = "TelvarioPrinterService";
    private static final String CHANNEL = "telvario_printer";
    private static final int NOTIF_ID = 0x1007;

    /** The one funnel of status changes; called on the main thread. */
    public interface Listener {
        void onStatus(String status, String address, String transport, String reason);
    }

    /** Outcome of a USB access request: whether the device is attached, and whether access was granted. */
    public interface UsbAccess {
        void onResult(boolean attached, boolean permitted);
    }

    public final class LocalBinder extends Binder {
        public PrinterService get() {
            return PrinterService.this;
        }
    }

    /** One link's state as the plugin reports it. */
    public static final class Snapshot {
        public final String status;
        public final String address;
        public final String transport;
        public final String reason;

        Snapshot(String status, String address, String transport, String reason) {
            this.status = status; this.address = address; this.transport = transport; this.reason = reason;
        }
    }

    /** One link: its connection, status, retry ramp and I/O thread. */
    static final class Conn {
        final String address;
        final String transport;
        final PrinterConnection link;
        final ReconnectPolicy policy = new ReconnectPolicy();
        final ExecutorService io = Executors.newSingleThreadExecutor(new WorkerThreadFactory(0));
        volatile String status = "connecting";
        volatile String reason;
        /** Uptime of the last successful connect; a drop seen before it is stale. */
        volatile long connectedAt;

        Conn(PrinterService svc, String address, String transport) {
            this.address = address;
            this.transport = transport;
            // The link runs this when it drops after having connected.
            Runnable onDrop = () -> handleDropped(svc, this, SystemClock.uptimeMillis());
            if ("tcp".equals(transport)) link = new TcpConnection(address, onDrop);
            else if ("usb".equals(transport)) link = new UsbConnection(svc.usb, address, onDrop);
            else if ("ble".equals(transport)) link = new BleConnection(svc, svc.bluetoothAdapter(), address, onDrop);
            else link = new SppConnection(svc.bluetoothAdapter(), address, onDrop);
        }

        /** Closes the link for good: no further retries, queued attempts dropped. */
        void close() {
            policy.stop();
            link.close();
            io.shutdownNow();
        }

        static Thread newIoThread(Runnable r) {
            Thread t = new Thread(r, "telvario-printer-io");
            t.setDaemon(true);
            return t;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Links by upper-cased address. Guarded by its own monitor. */
    private final Map<String, Conn> links = new LinkedHashMap<>();
    private volatile Listener listener;
    private UsbManager usb;
    private UsbPermissions usbPermissions;

    /** Device attach brings matching USB links back; detach drops them. */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            UsbDevice d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? ParcelableExtras.deviceExtra(intent) : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (d == null) return;
            boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
            for (Conn c : conns()) {
                if (!(c.link instanceof UsbConnection) || !UsbConnection.matches(UsbConnection.parse(c.address),
                        d.getVendorId(), d.getProductId(), UsbConnection.serialOf(d))) continue;
                if (attached) reconnectOnAttach(PrinterService.this, c);
                else ((UsbConnection) c.link).markDetached();
            }
        }
    };

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        usb = getSystemService(UsbManager.class);
        usbPermissions = new UsbPermissions(this, usb);
        IntentFilter f = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ReceiverCompat.registerReceiver(this, usbReceiver, f);
        else registerReceiver(usbReceiver, f);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, getString(R.string.printer_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        promote();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Conn c : conns()) c.close();
        try { unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
        usbPermissions.unregister();
        super.onDestroy();
    }

    /** Post (or refresh) the foreground notification. */
    private void promote() {
        boolean reconnecting = false;
        for (Conn c : conns()) reconnecting |= "reconnecting".equals(c.status);
        Notification notif = new NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.printer_notification_title))
            .setContentText(getString(reconnecting ? R.string.printer_notification_reconnecting : R.string.printer_notification_text))
            .setSmallIcon(R.drawable.ic_stat_telvario)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTIF_ID, notif);
            }
        } catch (Exception e) {
            Log.w(TAG, "startForeground refused", e);
        }
    }

    /** On the main thread: the notification follows the links, and goes with the last one. */
    private void refreshForeground() {
        if (!conns().isEmpty()) { promote(); return; }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ---- bridge surface --------------------------------------------------

    public void setListener(Listener l) {
        listener = l;
    }

    /** Open (or re-report) the link to {@code address}. Without {@code multi}, every other link is closed. */
    public void connect(String address, String transport, boolean multi) {
        Conn c;
        List<Conn> others = new ArrayList<>();
        synchronized (links) {
            String key = key(address);
            // The one-link contract: the other links go without a status of their own, which
            // would fail the caller's pending connect.
            if (!multi) for (Map.Entry<String, Conn> e : links.entrySet()) if (!e.getKey().equals(key)) others.add(e.getValue());
            for (Conn o : others) links.remove(key(o.address));
            c = links.get(key);
            if (c == null) links.put(key, c = new Conn(this, address, transport));
        }
        for (Conn o : others) o.close();
        c.policy.reset();
        c.io.execute(new ConnectionAction(this, c, 1));
    }

    /** Close the link to {@code address}, or every link when null, and stop retrying. */
    public void disconnect(String address) {
        List<Conn> gone = new ArrayList<>();
        synchronized (links) {
            if (address == null) { gone.addAll(links.values()); links.clear(); }
            else { Conn c = links.remove(key(address)); if (c != null) gone.add(c); }
        }
        for (Conn c : gone) {
            c.close();
            setStatus(c, "disconnected", null);
        }
    }

    /** Write to the link for {@code address}, or to the one link when null. */
    public void write(String address, byte[] data) throws IOException {
        Conn c = find(address);
        if (c == null) throw new NotConnectedException("not connected");
        c.link.write(data);
    }

    public Snapshot snapshot(String address) {
        Conn c = find(address);
        return c == null ? new Snapshot("disconnected", address, null, null) : snapshotOf(c);
    }

    public List<Snapshot> snapshots() {
        List<Snapshot> out = new ArrayList<>();
        for (Conn c : conns()) out.add(snapshotOf(c));
        return out;
    }

    /** Find the USB device for {@code address} and ask for access to it. */
    public void requestUsbAccess(String address, UsbAccess callback) {
        UsbDevice d = UsbConnection.find(usb, address);
        if (d == null) { callback.onResult(false, false); return; }
        usbPermissions.request(d, granted -> callback.onResult(true, granted));
    }

    /** Printer health over a readable link. Blocking; call off the main thread. */
    public String queryStatus(String address, String language) throws IOException {
        Conn c = find(address);
        if (c == null || !c.link.isConnected()) return PrinterHealth.OFFLINE;
        if (!c.link.canRead()) return PrinterHealth.UNKNOWN;
        return new StatusQuery(c.link, new StatusClock()).run(language);
    }

    // ---- link steps (run through ConnectionAction / TimedConnectionAction) ----

    /** USB access was refused: stop retrying until the device is attached again. */
    static void markPermissionDenied(PrinterService s, Conn c) {
        c.policy.stop();
        s.setStatus(c, "disconnected", "permission denied");
    }

    /** On the I/O thread: re-report an open link, or open it. */
    static void attemptIfDown(PrinterService s, Conn c) {
        if (c.link.isConnected()) s.setStatus(c, "connected", null);
        else reconnectLink(s, c);
    }

    /** On the I/O thread: one connect attempt and its outcome. */
    static void reconnectLink(PrinterService s, Conn c) {
        boolean again = "reconnecting".equals(c.status);
        if (!again) s.setStatus(c, "connecting", null);
        try {
            c.link.connect();
        } catch (UsbConnection.NoPermissionException e) {
            s.main.post(new ConnectionAction(s, c, 6));
            return;
        } catch (Exception e) {
            if (!c.policy.shouldRetry()) return;
            if (!again) s.setStatus(c, "disconnected", e.getMessage() != null ? e.getMessage() : e.toString());
            s.main.post(new ConnectionAction(s, c, 3));
            return;
        }
        // Disconnected while the attempt ran.
        if (!c.policy.shouldRetry()) { c.link.close(); return; }
        c.connectedAt = SystemClock.uptimeMillis();
        c.policy.reset();
        s.setStatus(c, "connected", null);
    }

    /** On the main thread: the next attempt after the ramp's delay. */
    static void queueRetry(PrinterService s, Conn c) {
        if (c.policy.shouldRetry()) s.main.postDelayed(new ConnectionAction(s, c, 4), c.policy.nextDelayMs());
    }

    static void retryIfAllowed(PrinterService s, Conn c) {
        if (c.policy.shouldRetry()) c.io.execute(new ConnectionAction(s, c, 1));
    }

    /** A matching device was attached: restart the ramp and try now. */
    static void reconnectOnAttach(PrinterService s, Conn c) {
        c.policy.reset();
        c.io.execute(new ConnectionAction(s, c, 1));
    }

    /** The device needs access first: ask, then connect or give up. */
    static void queueUsbSetup(PrinterService s, Conn c) {
        s.usbPermissions.request(UsbConnection.find(s.usb, c.address), granted -> {
            if (!c.policy.shouldRetry()) return;
            if (granted) c.io.execute(new ConnectionAction(s, c, 1));
            else markPermissionDenied(s, c);
        });
    }

    static void reportDropped(PrinterService s, Conn c, long time) {
        reportDroppedAt(s, c, time);
    }

    /** On the main thread: a drop seen at {@code time} on a link still up since before it. */
    static void reportDroppedAt(PrinterService s, Conn c, long time) {
        if (!"connected".equals(c.status) || time < c.connectedAt) return;
        s.setStatus(c, "reconnecting", "link lost");
        queueRetry(s, c);
    }

    static void reportLinkLost(PrinterService s, Conn c, long time) {
        reportDroppedAt(s, c, time);
    }

    /** The link's onDrop, on the thread that saw the drop. */
    static void handleDropped(PrinterService s, Conn c, long time) {
        c.link.close();
        s.main.post(new TimedConnectionAction(s, c, time, 1));
    }

    static void dispatchDisconnected(Listener l, String address, String reason) {
        l.onStatus("disconnected", address, null, reason);
    }

    // ---- helpers ---------------------------------------------------------

    /** Record the status and report it on the main thread. */
    private void setStatus(Conn c, String status, String reason) {
        c.status = status;
        c.reason = reason;
        Listener l = listener;
        if (l != null && "disconnected".equals(status)) main.post(new SocketListenerTask(l, c.address, reason, 1));
        else if (l != null) main.post(() -> l.onStatus(status, c.address, c.transport, reason));
        main.post(this::refreshForeground);
    }

    private BluetoothAdapter bluetoothAdapter() {
        return getSystemService(BluetoothManager.class).getAdapter();
    }

    private static String key(String address) {
        return address.toUpperCase(Locale.ROOT);
    }

    private static Snapshot snapshotOf(Conn c) {
        return new Snapshot(c.status, c.address, c.transport, c.reason);
    }

    private List<Conn> conns() {
        synchronized (links) { return new ArrayList<>(links.values()); }
    }

    /** The link for {@code address}; with null, the one link there is. */
    private Conn find(String address) {
        synchronized (links) {
            if (address != null) return links.get(key(address));
            return links.isEmpty() ? null : links.values().iterator().next();
        }
    }
}
