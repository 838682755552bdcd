package com.telvario.pos.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * Capacitor printer plugin. Owns no connection: it talks to PrinterService,
 * which holds the long-lived links. Status events are pushed to JS only from
 * the service listener.
 */
@CapacitorPlugin(
    name = "TelvarioPrinter",
    permissions = {
        @Permission(alias = "bluetooth", strings = {
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_SCAN"
        })
    }
)
public class TelvarioPrinterPlugin extends Plugin {

    private static final String TAG = "ExampleposPrinter";

    private volatile PrinterService service;
    private volatile boolean bound = false;

    /** How long a connect() waits for its own outcome before resolving false. */
    private static final long CONNECT_TIMEOUT_MS = 12_000;
    /** Bound the service-bind poll so a refused bind cannot leak a repost chain. */
    private static final int BIND_POLL_TRIES = 40;
    private static final long BIND_POLL_MS = 50;

    /** Last reported link status, replayed by getStatus. */
    private volatile JSObject last = status("disconnected", null, null, null);

    private volatile String lastReason;

    /**
     * connect() calls waiting on their outcome, each with its address.
     * Guarded by the {@code pendingConnects} monitor.
     */
    private final List<Pending> pendingConnects = new ArrayList<>();
    /** Address of the most recent pending connect. When the caller has not
     * declared multi-link support, a connect to a DIFFERENT address displaces
     * every earlier pending. Guarded by the monitor. */
    private String pendingAddress;

    // Timers are posted and cancelled on this one handler. removeCallbacks only finds runnables
    // posted to the same handler.
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Set by {@link #getInfo} and {@link #listConnections}. Off until then:
     * a fresh {@code connect} to another address displaces every other pending
     * connect.
     */
    private volatile boolean multiAware = false;

    @Override
    public void load() {
        // Bind only; the foreground service is started on connect.
        bindOnly();
    }

    /** Ensure the long-lived service is running (foreground) and bound. Called
     * from connect(). */
    private void ensureService() {
        Context ctx = getContext();
        Intent i = new Intent(ctx, PrinterService.class);
        try {
            // From Android O on, a service started from the background must be started as
            // foreground. A refused start is only logged, and the bind below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Exception e) {
            Log.w(TAG, "foreground start refused", e);
        }
        bindOnly();
    }

    /** Bind only. Used on load. */
    private synchronized void bindOnly() {
        // Guarded so repeated connects do not stack bindings. bound holds the result of
        // bindService, so a refused bind is tried again on the next call.
        if (bound) return;
        Context ctx = getContext();
        try {
            bound = ctx.bindService(new Intent(ctx, PrinterService.class), sc, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.w(TAG, "bindService refused", e);
        }
    }

    private final ServiceConnection sc = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Written on the main thread. The field is volatile because write, queryStatus and
            // others read it from other threads.
            service = ((PrinterService.LocalBinder) binder).get();
            service.setListener((s, a, t, r) -> onServiceStatus(s, a, t, r));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing bound lets the next connect bind again.
            service = null;
            bound = false;
        }
    };

    /** The single status funnel — every event the service reports reaches here. */
    private void onServiceStatus(String status, String address, String transport, String reason) {
        lastReason = reason;
        last = status(status, address, transport, reason);
        // The true flag makes Capacitor retain the event until a listener is registered.
        notifyListeners("status", last, true);
        if ("connected".equals(status)) {
            resolveConnected(address);
        } else if ("disconnected".equals(status)) {
            // In multi-link mode a disconnect with an address fails only the waiters for that
            // address. Without multi-link mode, or with no address, every waiter fails.
            if (multiAware && address != null) {
                resolvePendingFor(address, reason != null ? reason : status);
            } else {
                resolvePending(false, reason != null ? reason : status);
            }
        }
    }

    @Override
    public void handleOnDestroy() {
        // Released explicitly: nothing must be left suspended.
        resolvePending(false, "plugin destroyed");
        try {
            getContext().unbindService(sc);
        } catch (Exception ignored) {}
        bound = false;
        service = null;
        super.handleOnDestroy();
    }

    // ---- permissions ---------------------------------------------------

    private boolean granted() {
        // Below Android S these permissions are not runtime grants, so they count as granted.
        // checkPermissions and requestPermissions answer the same way.
        if (!needsRuntimePermission()) return true;
        return getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    private boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private static JSObject bluetoothGranted() {
        JSObject ret = new JSObject();
        ret.put("bluetooth", "granted");
        return ret;
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        if (!needsRuntimePermission()) { call.resolve(bluetoothGranted()); return; }
        super.checkPermissions(call);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (!needsRuntimePermission()) { call.resolve(bluetoothGranted()); return; }
        super.requestPermissions(call);
    }

    // ---- as a service --------------------------------------------------

    /** Identify as a v3 caller; switches on multi-link mode. */
    @PluginMethod
    public void getInfo(PluginCall call) {
        // Sticky: nothing in this class turns it off again.
        multiAware = true;
        JSObject ret = new JSObject();
        ret.put("multi", true);
        ret.put("version", 3);
        JSArray transports = new JSArray();
        transports.put("spp");
        transports.put("ble");
        transports.put("tcp");
        transports.put("usb");
        ret.put("transports", transports);
        call.resolve(ret);
    }

    // ---- connection ----------------------------------------------------

    @PluginMethod
    public void connect(PluginCall call) {
        String address = call.getString("address");
        // The transport defaults to spp.
        String transport = call.getString("transport", "spp");
        if (address == null) { call.reject("address required"); return; }
        boolean tcp = "tcp".equals(transport);
        boolean usb = "usb".equals(transport);
        // Only the Bluetooth transports depend on the Bluetooth grant.
        if (!tcp && !usb && !granted()) { resolveConnect(call, false, "permission denied"); return; }
        // Validate the address shape up front so a malformed one never
        // touches the connection path.
        if (tcp && !TcpConnection.isValidAddress(address)) { resolveConnect(call, false, "bad address"); return; }
        if (usb && !UsbConnection.isValidAddress(address)) { resolveConnect(call, false, "bad address"); return; }
        // Read once here, so a getInfo arriving during the bind wait does not change how this
        // connect is treated.
        boolean multi = multiAware;
        ensureService(); // binds + foregrounds the service
        if (usb) { connectUsb(call, address, multi); return; }
        // Posted to the main looper. The bind callback sets the service there, and the poll
        // reposts and the timers run there too.
        main.post(() -> awaitServiceThen(call, new ServiceTask() {
            @Override public void run(PrinterService svc) { registerAndConnect(call, address, transport, multi, svc); }
        }, 0));
    }

    /** USB needs the user's access grant before the link can be opened, so
     * access is requested first and the connect follows from its result. */
    private void connectUsb(final PluginCall call, final String address, final boolean multi) {
        main.post(() -> awaitServiceThen(call, new ServiceTask() {
            @Override public void run(PrinterService svc) { requestUsbThenConnect(call, svc, address, multi); }
        }, 0));
    }

    /** Request access to the device, then register the wait and connect.
     * A missing device or refused access is answered here; a granted one is
     * answered by the service's status. */
    private void requestUsbThenConnect(final PluginCall call, final PrinterService svc, final String address, final boolean multi) {
        svc.requestUsbAccess(address, new PrinterService.UsbAccess() {
            @Override public void onResult(boolean attached, boolean permitted) {
                connectUsbOnMain(call, svc, TelvarioPrinterPlugin.this, address, multi, attached, permitted);
            }
        });
    }

    /** Register the wait, then start the connect. Shared by {@link #connect}
     * and {@link #connectUsb}. */
    private void registerAndConnect(
        PluginCall call,
        String address,
        String transport,
        boolean multi,
        PrinterService svc
    ) {
        // The wait is registered before the connect starts, so a status the service reports
        // straight away still finds its caller. In the other order that caller would sit until the
        // 12 s timeout.
        addPending(call, address);
        svc.connect(address, transport, multi);
    }

    private void addPending(PluginCall call, String address) {
        // Each pending keeps its own runnable, which is the handle removeCallbacks needs to cancel
        // exactly this timer.
        Runnable timeout = () -> settleOne(call, "timeout");
        List<Pending> displaced = null;
        synchronized (pendingConnects) {
            // A single-connection caller gets the one-link contract: a new
            // address supersedes every older pending.
            if (!multiAware && pendingAddress != null
                    && !pendingAddress.equals(address) && !pendingConnects.isEmpty()) {
                displaced = new ArrayList<>(pendingConnects);
                pendingConnects.clear();
            }
            pendingAddress = address;
            pendingConnects.add(new Pending(call, address, timeout));
        }
        // Displaced calls are answered after the monitor is released, so no JS callback runs while
        // the list is locked.
        if (displaced != null) for (Pending d : displaced) {
            main.removeCallbacks(d.timeout);
            resolveConnect(d.call, false, "superseded");
        }
        // Armed only after the entry is in the list. When it fires it either removes the entry or
        // finds the call already settled.
        main.postDelayed(timeout, CONNECT_TIMEOUT_MS);
    }

    /**
     * The service binds asynchronously; connect() can be called before it lands.
     * Poll briefly for it, then run {@code task}. Bounded by BIND_POLL_TRIES.
     * Runs on the main looper.
     */
    private void awaitServiceThen(PluginCall call, ServiceTask task, int attempt) {
        PrinterService svc = service;
        if (svc != null) { task.run(svc); return; }
        // Attempt 0 runs at once and each repost adds 50 ms. The last check is attempt 40, at
        // about 2000 ms, and attempt 41, at about 2050 ms, gives up.
        if (attempt > BIND_POLL_TRIES) {
            resolveConnect(call, false, "service unavailable");
            return;
        }
        main.postDelayed(() -> awaitServiceThen(call, task, attempt + 1), BIND_POLL_MS);
    }

    /** Resolve as connected every pending call for this address, or all of
     * them when the address is unknown. */
    private void resolveConnected(String address) {
        List<Pending> mine = new ArrayList<>();
        synchronized (pendingConnects) {
            for (Iterator<Pending> it = pendingConnects.iterator(); it.hasNext(); ) {
                Pending p = it.next();
                // A connected event without an address settles every waiter as connected.
                if (address == null || p.address.equalsIgnoreCase(address)) {
                    mine.add(p);
                    it.remove();
                }
            }
            // Cleared when nothing waits, so the next single-link connect is not displaced by a
            // stale address.
            if (pendingConnects.isEmpty()) pendingAddress = null;
        }
        for (Pending p : mine) {
            main.removeCallbacks(p.timeout);
            resolveConnect(p.call, true, null);
        }
    }

    private void resolvePending(boolean connected, String reason) {
        List<Pending> mine;
        synchronized (pendingConnects) {
            // Reset even when the list is already empty.
            pendingAddress = null;
            if (pendingConnects.isEmpty()) return; // nothing waiting
            mine = new ArrayList<>(pendingConnects);
            pendingConnects.clear();
        }
        for (Pending p : mine) {
            main.removeCallbacks(p.timeout);
            resolveConnect(p.call, connected, reason);
        }
    }

    /** Fail every waiting caller on one link only, leaving the others parked. */
    private void resolvePendingFor(String address, String reason) {
        List<Pending> mine = new ArrayList<>();
        synchronized (pendingConnects) {
            for (Iterator<Pending> it = pendingConnects.iterator(); it.hasNext(); ) {
                Pending p = it.next();
                if (p.address.equalsIgnoreCase(address)) { mine.add(p); it.remove(); }
            }
            if (pendingConnects.isEmpty()) pendingAddress = null;
        }
        for (Pending p : mine) {
            main.removeCallbacks(p.timeout);
            resolveConnect(p.call, false, reason);
        }
    }

    /** A released call is skipped. */
    private static void resolveConnect(PluginCall call, boolean connected, String reason) {
        // Also reached for calls that were never parked, such as validation failures and refused
        // USB access, so the released check covers every path.
        if (call.isReleased()) return;
        JSObject ret = new JSObject();
        ret.put("connected", connected);
        // A failure always carries a reason; null becomes "disconnected".
        if (!connected) ret.put("reason", reason != null ? reason : "disconnected");
        call.resolve(ret);
    }

    /** Watchdog: resolves the one call if it is still waiting, leaving the
     * other pending calls untouched. */
    private void settleOne(PluginCall call, String reason) {
        boolean removed = false;
        synchronized (pendingConnects) {
            for (Iterator<Pending> it = pendingConnects.iterator(); it.hasNext(); ) {
                if (it.next().call == call) { it.remove(); removed = true; break; }
            }
            if (pendingConnects.isEmpty()) pendingAddress = null;
        }
        // The timer can fire after a status event has already taken the call out. Only the path
        // that removed it answers, so no call is resolved twice.
        if (removed) resolveConnect(call, false, reason);
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        String addrArg = call.getString("address");
        PrinterService svc = service;
        // With the service bound, waiters are settled by the status event it reports. Unbound,
        // they are settled here directly.
        if (svc != null) svc.disconnect(addrArg);
        else if (addrArg != null) resolvePendingFor(addrArg, "disconnected");
        else resolvePending(false, "disconnected");
        // Only a disconnect of everything resets the replayed status; a per-address disconnect
        // leaves it as it was.
        if (addrArg == null) {
            lastReason = null;
            last = status("disconnected", null, null, null);
        }
        call.resolve();
    }

    @PluginMethod
    public void write(PluginCall call) {
        String b64 = call.getString("data");
        String addrArg = call.getString("address"); // optional
        if (b64 == null) { call.reject("data required", "BAD_ARGS"); return; }
        PrinterService svc = service;
        if (svc == null) { call.reject("not connected", "NOT_CONNECTED"); return; }
        // Decoded on the calling thread, before the worker starts.
        byte[] data = Base64.decode(b64, Base64.DEFAULT);
        // Hop off the WebView/UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    svc.write(addrArg, data);
                    JSObject ret = new JSObject();
                    // Reports decoded bytes, not base64 characters: eight base64 characters carry
                    // six bytes.
                    ret.put("written", data.length);
                    call.resolve(ret);
                } catch (NotConnectedException ex) {
                    call.reject(ex.getMessage() == null ? "not connected" : ex.getMessage(), "NOT_CONNECTED");
                } catch (IOException ex) {
                    call.reject(ex.getMessage() == null ? "write failed" : ex.getMessage());
                }
            }
        }, "examplepos-printer-write").start();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        String addrArg = call.getString("address");
        PrinterService svc = service;
        if (addrArg != null) {
            // Unbound with an address answers disconnected for that address rather than rejecting.
            if (svc == null) call.resolve(status("disconnected", addrArg, null, null));
            else {
                PrinterService.Snapshot s = svc.snapshot(addrArg);
                call.resolve(status(s.status, s.address, s.transport, s.reason));
            }
            return;
        }
        // live status from the service when bound
        if (svc != null) { PrinterService.Snapshot s = svc.snapshot(null); last = status(s.status, s.address, s.transport, s.reason); }
        call.resolve(last);
    }

    // ---- every open link at once ----------------------------------------

    /** Every open link, each with its own status. Calling it switches on
     * multi-link mode (see {@link #getInfo}). */
    @PluginMethod
    public void listConnections(PluginCall call) {
        multiAware = true;
        JSONArray arr = new JSArray();
        PrinterService svc = service;
        // Unbound yields an empty printers list.
        if (svc != null) for (PrinterService.Snapshot s : svc.snapshots()) {
            arr.put(status(s.status, s.address, s.transport, s.reason));
        }
        JSObject ret = new JSObject();
        ret.put("printers", arr);
        call.resolve(ret);
    }

    // ---- discovery -----------------------------------------------------

    @PluginMethod
    public void listPaired(PluginCall call) {
        // Prompt for the Bluetooth permission if not yet granted, then enumerate.
        if (!granted()) { requestPermissionForAlias("bluetooth", call, "listPairedAfterPermission"); return; }
        listPairedNow(call);
    }

    @PermissionCallback private void listPairedAfterPermission(PluginCall call) {
        // A refused grant resolves with an empty list and denied set, not a rejection.
        if (!granted()) { JSObject ret = new JSObject(); ret.put("devices", new JSArray()); ret.put("denied", true); call.resolve(ret); return; }
        listPairedNow(call);
    }

    private void listPairedNow(PluginCall call) {
        JSONArray arr = new JSArray();
        BluetoothAdapter adapter = null;
        // No manager or no adapter yields an empty list.
        BluetoothManager mgr = getContext().getSystemService(BluetoothManager.class);
        if (mgr != null) adapter = mgr.getAdapter();
        if (adapter != null) for (BluetoothDevice d : adapter.getBondedDevices()) {
            JSObject dev = new JSObject();
            dev.put("address", d.getAddress());
            dev.put("name", d.getName() == null ? "" : d.getName());
            JSONArray transports = new JSArray();
            int type = d.getType();
            // DUAL and UNKNOWN devices are offered both spp and ble. CLASSIC gets only spp and LE
            // only ble.
            if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC
                    || type == BluetoothDevice.DEVICE_TYPE_DUAL
                    || type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                transports.put("spp");
            }
            if (type == BluetoothDevice.DEVICE_TYPE_LE
                    || type == BluetoothDevice.DEVICE_TYPE_DUAL
                    || type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                transports.put("ble");
            }
            dev.put("transports", transports);
            arr.put(dev);
        }
        JSObject ret = new JSObject();
        ret.put("devices", arr);
        call.resolve(ret);
    }

    // ---- usb -----------------------------------------------------------

    @PluginMethod
    public void listUsb(PluginCall call) {
        JSONArray arr = new JSArray();
        UsbManager um = getContext().getSystemService(UsbManager.class);
        if (um != null) {
            List<UsbDevice> all = new ArrayList<>(um.getDeviceList().values());
            // vid:pid keys seen, and those seen more than once.
            Set<String> keys = new HashSet<>();
            Set<String> repeatedKeys = new HashSet<>();
            for (UsbDevice d : all) {
                String k = UsbConnection.format(d.getVendorId(), d.getProductId(), null);
                if (!keys.add(k)) repeatedKeys.add(k);
            }
            Set<String> seen = new HashSet<>();
            // A device failing mid-enumeration loses only itself.
            for (UsbDevice d : all) try {
                if (!UsbConnection.looksLikePrinter(d)) continue;
                String addr = UsbConnection.format(d.getVendorId(), d.getProductId(), null);
                // The serial is only added when the vid:pid alone is ambiguous.
                if (repeatedKeys.contains(addr)) addr = UsbConnection.format(d.getVendorId(), d.getProductId(), UsbConnection.serialOf(d));
                // Emit each address once.
                if (!seen.add(addr.toUpperCase(Locale.ROOT))) continue;
                JSObject dev = new JSObject();
                dev.put("address", addr);
                dev.put("name", usbName(d));
                dev.put("vendorId", d.getVendorId());
                dev.put("productId", d.getProductId());
                arr.put(dev);
            } catch (Exception e) {
                Log.w(TAG, "usb device skipped", e);
            }
        }
        JSObject ret = new JSObject();
        ret.put("devices", arr);
        call.resolve(ret);
    }

    /** Product name, prefixed by the manufacturer unless the product already
     * contains it; a vid/pid label when there is no product name. */
    private static String usbName(UsbDevice d) {
        String product = d.getProductName() == null ? "" : d.getProductName().trim();
        String maker = d.getManufacturerName() == null ? "" : d.getManufacturerName().trim();
        if (!product.isEmpty()) {
            // Containment is case-insensitive. Maker "Foo" with product "FOO P1" stays "FOO P1";
            // with product "P1" it becomes "Foo P1".
            if (!maker.isEmpty()
                    && !product.toLowerCase(Locale.ROOT).contains(maker.toLowerCase(Locale.ROOT))) {
                return maker + " " + product;
            }
            return product;
        }
        // Lowercase hex padded to four digits: vendor 0x1a2b with product 0x3c gives "USB printer
        // 1a2b:003c".
        return String.format(Locale.ROOT, "USB printer %04x:%04x", d.getVendorId(), d.getProductId());
    }

    /** Scan the LAN for printers. Runs off the UI thread and resolves with
     * host/port/interface plus whether the unit is still factory-default. */
    @PluginMethod
    public void discoverNetwork(PluginCall call) {
        // The probe wait defaults to 300 ms.
        int timeoutMs = call.getInt("timeoutMs", 300);
        int[] ports = { 9100 };
        try {
            JSONArray arr = call.getArray("ports");
            if (arr != null && arr.length() > 0) {
                List<Integer> out = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    // Entries that are not numbers read as 0 and are dropped, along with anything
                    // outside 1..65535. For example, [0, 9100, 70000, "x"] gives [9100]. If
                    // nothing survives, 9100 stays.
                    int p = arr.optInt(i, 0);
                    if (p > 0 && p <= 65535) out.add(p);
                }
                if (!out.isEmpty()) {
                    ports = new int[out.size()];
                    for (int i = 0; i < ports.length; i++) ports[i] = out.get(i);
                }
            }
        } catch (Exception ignored) {
            // keep the 9100 default
        }
        Context ctx = getContext();
        new Thread(new ServiceRetry(ctx, timeoutMs, ports, call), "ExampleposNetScan").start();
    }

    @PluginMethod
    public void queryStatus(PluginCall call) {
        String addrArg = call.getString("address"); // optional
        // Anything other than "tspl", including no value, is treated as escpos.
        String lang = "tspl".equals(call.getString("language")) ? "tspl" : "escpos";
        PrinterService svc = service;
        // Unbound is answered as offline health rather than a rejection.
        if (svc == null) { JSObject o = new JSObject(); o.put("health", PrinterHealth.OFFLINE); call.resolve(o); return; }
        // blocks; off the UI/WebView thread
        new Thread(new Runnable() {
            @Override public void run() {
                String health;
                try {
                    health = svc.queryStatus(addrArg, lang);
                } catch (Exception ex) {
                    Log.w(TAG, "queryStatus", ex);
                    // A failed query reports unknown; this method never rejects.
                    health = PrinterHealth.UNKNOWN;
                }
                JSObject o = new JSObject();
                o.put("health", health);
                call.resolve(o);
            }
        }, "examplepos-printer-status").start();
    }

    @PluginMethod
    public void openBluetoothSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // Needed because the context is not required to be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // ---- steps the helper classes run --------------------------------------

    static void connectOnService(TelvarioPrinterPlugin plugin, PluginCall call, String address, String transport, boolean multi, PrinterService svc) {
        plugin.registerAndConnect(call, address, transport, multi, svc);
    }

    static void requestUsbAccessThen(PluginCall call, PrinterService svc, TelvarioPrinterPlugin plugin, String address, boolean multi) {
        plugin.requestUsbThenConnect(call, svc, address, multi);
    }

    static void retryAwaitService(TelvarioPrinterPlugin plugin, PluginCall call, ServiceTask task, int attempt) {
        plugin.awaitServiceThen(call, task, attempt);
    }

    static void onPendingTimeout(TelvarioPrinterPlugin plugin, PluginCall call) {
        plugin.settleOne(call, "timeout");
    }

    /** The USB access result of {@link #requestUsbThenConnect}. */
    static void connectUsbOnMain(PluginCall call, PrinterService svc, TelvarioPrinterPlugin plugin, String address, boolean multi, boolean attached, boolean permitted) {
        // Handle the result on the main looper.
        plugin.main.post(() -> {
            if (!attached) {
                svc.connect(address, "usb", multi);
                resolveConnect(call, false, "usb device not attached");
            } else if (!permitted) {
                resolveConnect(call, false, "permission denied");
            } else {
                plugin.registerAndConnect(call, address, "usb", multi, svc);
            }
        });
    }

    /** The scan discoverNetwork runs on its own thread. */
    static void runNetworkScan(Context ctx, int timeoutMs, int[] ports, PluginCall call) {
        try {
            JSONArray devices = new JSArray();
            for (NetworkPrinterScanner.Found found : NetworkPrinterScanner.scan(ctx, timeoutMs, ports)) {
                JSObject dev = new JSObject();
                dev.put("host", found.host);
                dev.put("port", found.port);
                dev.put("interface", found.iface);
                dev.put("factoryDefault", found.factoryDefault);
                devices.put(dev);
            }
            JSObject ret = new JSObject();
            ret.put("devices", devices);
            call.resolve(ret);
        } catch (Exception ex) {
            Log.w(TAG, "discoverNetwork failed", ex);
            call.reject("Network scan failed", ex);
        }
    }

    // ---- helpers -------------------------------------------------------

    private static JSObject status(String status, String addr, String transport, String reason) {
        JSObject o = new JSObject();
        o.put("status", status);
        // Null fields are left out, not written as null.
        if (addr != null) o.put("address", addr);
        if (transport != null) o.put("transport", transport);
        if (reason != null) o.put("reason", reason);
        return o;
    }

    /** A connect() call parked on its own outcome: who asked, for which link,
     * and the timer that bounds the wait. */
    public static final class Pending {
        /**
         * Matched against status events case-insensitively.
         */
        final PluginCall call;
        final String address;
        final Runnable timeout;

        public Pending(PluginCall call, String address, Runnable timeout) {
            this.call = call; this.address = address; this.timeout = timeout;
        }
    }

    // Runs on the main looper once the service is bound.
    public interface ServiceTask {
        void run(PrinterService svc);
    }
}
