/*
 * Connects a WebView to LanService through Capacitor: it binds to the service on load, makes it a
 * foreground service only when start is called, and passes service callbacks on as "frame",
 * "dropped" and "peer" events. Calls reach the service through the volatile service field, which
 * the ServiceConnection sets once binding lands and clears on disconnect or destroy. While that
 * field is null, start keeps polling for it, and the other service-backed methods resolve with
 * empty, null or false results. Blocking calls (ping, manual connect) run on their own threads,
 * and the vendor methods open system or manufacturer settings pages.
 */
package com.telvario.pos.lan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "TelvarioLan")
public class TelvarioLanPlugin extends Plugin implements LanService.Listener {
  private static final String TAG = "AcmeLan";
  private static final int BIND_POLL_TRIES = 40;   // 40 × 50ms ≈ 2s
  private static final long BIND_POLL_MS = 50;

  /**
   * Work that needs the bound service; it is run on the main thread once the service is available.
   */
  public interface ServiceTask {
    void run(LanService service);
  }

  /** Runs on the main thread; polls for the bound service instead of
   *  holding the thread in a sleep loop. */
  private void awaitServiceThen(PluginCall call, ServiceTask task, int tries) {
    // Reads the volatile field once, so the null check and the call use the same instance.
    LanService s = service;
    if (s != null) {
      task.run(s);
      return;
    }
    // The first attempt uses tries 0 and a call is rejected only when tries reaches 41. That
    // allows 41 checks with 40 waits of 50 ms between them, roughly two seconds in all.
    if (tries > BIND_POLL_TRIES) {
      call.reject("service unavailable");
      return;
    }
    // Reposting instead of sleeping keeps the main looper free, and ServiceConnection callbacks
    // are delivered on it, so a sleep here would block the very bind being awaited.
    main.postDelayed(() -> awaitServiceThen(call, task, tries + 1), BIND_POLL_MS);
  }

  // ---- fields ----
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set and cleared by the connection callbacks and read by every plugin call; volatile so each
   * read sees the latest assignment.
   */
  private volatile LanService service;
  private volatile boolean bound = false;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder iBinder) {
      // The cast holds because LanService.onBind returns its LocalBinder. Events only reach the
      // WebView after this listener registration.
      service = ((LanService.LocalBinder) iBinder).get();
      service.setListener(TelvarioLanPlugin.this);
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      service = null;
      // Clearing bound lets the next bindOnly call bind again.
      bound = false;
    }
  };

  /**
   * Bind to the service. Separate from {@link #ensureService()}:
   *   - {@link #load()} binds without creating the foreground service.
   *   - {@link #start} opts in by promoting on call.
   * Idempotent.
   */
  private synchronized void bindOnly() {
    // bound stays false when bindService returns false or throws, so a later call retries the
    // bind.
    if (bound) return;
    Context ctx = getContext();
    try {
      Intent bindIntent = new Intent(ctx, LanService.class);
      // BIND_AUTO_CREATE creates the service but does not promote it, because LanService posts its
      // notification only from onStartCommand.
      bound = ctx.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    } catch (Exception e) {
      Log.w(TAG, "bindService refused", e);
    }
  }

  /** Start the foreground service, then bind to it. */
  private void ensureService() {
    Context ctx = getContext();
    Intent i = new Intent(ctx, LanService.class);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From API 26 a service started this way must call startForeground soon after, which
        // LanService.onStartCommand does through promote.
        ctx.startForegroundService(i);
      } else {
        ctx.startService(i);
      }
    } catch (Exception e) {
      // A refused start is logged rather than crashing the call.
      Log.w(TAG, "foreground start refused", e);
    }
    // Binding is idempotent, so if load already bound the service this does nothing.
    bindOnly();
  }

  @Override public void load() {
    bindOnly();
  }

  @Override public void handleOnDestroy() {
    try {
      // unbindService throws when the connection is not registered, so the exception is swallowed
      // and the fields are reset either way.
      getContext().unbindService(connection);
    } catch (Exception ignored) {
      // already unbound or never bound
    }
    bound = false;
    service = null;
    super.handleOnDestroy();
  }

  // ---- LanService.Listener ----

  @Override public void onFrame(final JSONObject envelope) {
    JSObject data = new JSObject();
    try {
      // Copies the envelope through its JSON text into a JSObject. A parse failure still emits the
      // event, with an empty frame. The true flag keeps events until a JS listener consumes them.
      data.put("frame", new JSObject(envelope.toString()));
    } catch (JSONException e) {
      data.put("frame", new JSObject());
    }
    notifyListeners("frame", data, true);
  }

  @Override public void onDropped(final String reason, final String fromDeviceId) {
    JSObject data = new JSObject();
    data.put("reason", reason);
    // The service passes its drop detail as this argument; it appears as "from" only when
    // non-empty.
    if (fromDeviceId != null && !fromDeviceId.isEmpty()) data.put("from", fromDeviceId);
    notifyListeners("dropped", data, true);
  }

  @Override public void onPeer(final String deviceId, final boolean up) {
    JSObject data = new JSObject();
    data.put("deviceId", deviceId);
    data.put("up", up);
    notifyListeners("peer", data, true);
  }

  // ---- Capacitor methods ----

  @PluginMethod public void start(PluginCall call) {
    String deviceId = call.getString("deviceId");
    String businessIdArg = call.getString("businessId");
    String role = call.getString("role");
    String name = call.getString("name", "");
    String appVersion = call.getString("appVersion", "");
    String secret = call.getString("secret");
    // LanService.start calls equals on these values, so they must be non-null. name and appVersion
    // default to "" for the same reason.
    if (deviceId == null || businessIdArg == null || role == null || secret == null) {
      call.reject("deviceId, businessId, role and secret are required");
      return;
    }
    // The foreground start is requested before polling, so the bound instance is already promoted
    // when start runs on it.
    ensureService();
    // The bind can land after a cold start, so poll for the service.
    main.post(() -> awaitServiceThen(call, s -> startTask(deviceId, businessIdArg, role, name, appVersion, secret, call, s), 0));
  }

  private static void startTask(
    String deviceId,
    String businessIdArg,
    String role,
    String name,
    String appVersion,
    String secret,
    PluginCall call,
    LanService s
  ) {
    // LanService.start returns early when the configuration matches the running one, so repeated
    // start calls are cheap.
    s.start(deviceId, businessIdArg, role, name, appVersion, secret);
    call.resolve();
  }

  @PluginMethod public void stop(PluginCall call) {
    LanService s = service;
    // Resolves even when nothing is bound. LanService.stop removes the notification and stops
    // itself on the main thread.
    if (s != null) s.stop();
    call.resolve();
  }

  @PluginMethod public void peers(PluginCall call) {
    LanService s = service;
    JSObject res = new JSObject();
    JSONArray arr = (s == null) ? new JSONArray() : s.peersJson();
    try {
      // Copies the array through its JSON text; a parse failure resolves with an empty list.
      res.put("peers", new JSArray(arr.toString()));
    } catch (JSONException e) {
      res.put("peers", new JSArray());
    }
    call.resolve(res);
  }

  @PluginMethod public void send(PluginCall call) {
    JSObject frame = call.getObject("frame");
    String to = call.getString("to"); // may be null
    if (frame == null) {
      call.reject("frame required");
      return;
    }
    // Without a service the call still resolves, with an empty delivered list, rather than
    // rejecting.
    LanService s = service;
    JSObject res = new JSObject();
    if (s == null) {
      res.put("delivered", new JSArray());
      call.resolve(res);
      return;
    }
    try {
      // Converts to a plain JSONObject through its text. A null target is passed straight on to
      // LanService.send.
      JSONObject json = new JSONObject(frame.toString());
      List<String> delivered = s.send(json, to);
      JSArray arr = new JSArray();
      for (String d : delivered) arr.put(d);
      res.put("delivered", arr);
    } catch (JSONException e) {
      res.put("delivered", new JSArray());
    }
    call.resolve(res);
  }

  @PluginMethod public void drops(PluginCall call) {
    LanService s = service;
    JSONObject dropped = (s == null) ? new JSONObject() : s.dropsJson();
    JSObject res = new JSObject();
    try {
      // Same text-copy pattern as peers, giving empty counts on failure.
      res.put("counts", new JSObject(dropped.toString()));
    } catch (JSONException e) {
      res.put("counts", new JSObject());
    }
    call.resolve(res);
  }

  @PluginMethod public void ping(PluginCall call) {
    String targetDeviceId = call.getString("deviceId");
    if (targetDeviceId == null) {
      call.reject("deviceId required");
      return;
    }
    LanService s = service;
    if (s == null) {
      JSObject res = new JSObject();
      // JSONObject.NULL puts an explicit null under rttMs, so the result has the same shape
      // whether or not a time was measured.
      res.put("rttMs", JSONObject.NULL);
      call.resolve(res);
      return;
    }
    // Blocking; off the main thread.
    new Thread(
      () -> pingTask(s, targetDeviceId, call),
      "acme-lan-ping"
    ).start();
  }

  private static void pingTask(LanService s, String targetDeviceId, PluginCall call) {
    // Null covers no transport, the five-second timeout, interruption and a failed ping.
    Long rtt = s.ping(targetDeviceId);
    JSObject res = new JSObject();
    res.put("rttMs", rtt == null ? JSONObject.NULL : rtt);
    call.resolve(res);
  }

  /** This device's LAN address and listening port. */
  @PluginMethod public void localAddress(PluginCall call) {
    LanService s = service;
    JSObject res = new JSObject();
    String ip = (s == null) ? null : s.localIpOrNull();
    res.put("ip", ip == null ? JSONObject.NULL : ip);
    // The default port, as LanService reports it when no transport is running.
    res.put("port", s == null ? LanTransport.PORT : s.boundPort());
    call.resolve(res);
  }

  /** Manual host:port connect, for networks where discovery does not reach
   *  the peer. */
  @PluginMethod public void connectManual(PluginCall call) {
    final String host = call.getString("host");
    // Integer (nullable) not primitive: an absent port must not unbox to an NPE.
    final Integer portOpt = call.getInt("port");
    // An absent port falls back to LanTransport.PORT, so a call with only a host dials that
    // default port.
    final int port = portOpt == null ? LanTransport.PORT : portOpt.intValue();
    if (host == null) {
      call.reject("host required");
      return;
    }
    LanService s = service;
    // A missing service is reported as ok false with an error code instead of a rejection, so JS
    // handles both failures through one result shape.
    if (s == null) {
      JSObject res = new JSObject();
      res.put("ok", false);
      res.put("error", "SERVICE_UNAVAILABLE");
      call.resolve(res);
      return;
    }
    // Blocking; off the main thread.
    new Thread(
      () -> connectManualTask(s, host, port, call),
      "acme-lan-connect"
    ).start();
  }

  private static void connectManualTask(LanService s, String host, int port, PluginCall call) {
    boolean ok = s.connectManual(host, port);
    JSObject res = new JSObject();
    res.put("ok", ok);
    // Any false result, including no running transport, is reported as UNREACHABLE.
    if (!ok) res.put("error", "UNREACHABLE");
    call.resolve(res);
  }

  @PluginMethod public void setSecret(PluginCall call) {
    String secret = call.getString("secret");
    if (secret == null) {
      call.reject("secret required");
      return;
    }
    LanService s = service;
    // Without a bound service the call still resolves and the secret is not stored; start passes
    // its own secret.
    if (s != null) s.setSecret(secret);
    call.resolve();
  }

  // ---- Background-survival OEM settings ----
  // Each vendor exposes a per-app background switch in its own activity; the
  // WebView gates the "Open vendor setting" button by manufacturer (vendorInfo).

  @PluginMethod public void vendorInfo(PluginCall call) {
    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    // Locale.ROOT keeps lowercasing independent of the device language, so the substring checks
    // below behave the same everywhere.
    String mf = manufacturer.toLowerCase(Locale.ROOT);
    // OEMs whose ROMs hide the "start app at boot" switch behind a vendor UI.
    boolean needsAutostart = false;
    for (String oem : AUTOSTART_OEMS) {
      // Substring match against the lowercased manufacturer; the first hit is enough.
      if (mf.contains(oem)) { needsAutostart = true; break; }
    }
    // Unknown → assume restricted.
    boolean batteryRestricted = true;
    try {
      PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        // The app counts as restricted unless the system exempts this package from battery
        // optimization.
        batteryRestricted = !pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
      }
    } catch (Exception e) {
      Log.w(TAG, "battery optimization check failed", e);
    }
    JSObject res = new JSObject();
    res.put("manufacturer", manufacturer);
    res.put("needsAutostart", needsAutostart);
    res.put("batteryRestricted", batteryRestricted);
    call.resolve(res);
  }

  @PluginMethod public void openVendorSetting(PluginCall call) {
    String key = call.getString("key", "");
    boolean opened = false;
    // Any other key leaves opened false without trying to start anything.
    if ("autostart".equals(key)) {
      opened = tryOpenAutostart();
    } else if ("battery".equals(key)) {
      opened = tryOpenBattery();
    }
    JSObject res = new JSObject();
    res.put("opened", opened);
    call.resolve(res);
  }

  /**
   * Matched as substrings of the lowercased manufacturer, with the same entries as the branches in
   * tryOpenAutostart.
   */
  private static final String[] AUTOSTART_OEMS = {
    "xiaomi", "redmi", "poco", "oppo", "vivo", "realme", "oneplus", "honor", "huawei",
  };

  /** Open the OEM "auto-start / run-in-background" switch for this app, falling
   *  through candidates across OEM ROM versions. Returns false if none opened. */
  private boolean tryOpenAutostart() {
    String mf = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    Intent[] candidates;
    // The first matching branch wins, and within a branch the candidates are tried in array order.
    if (mf.contains("xiaomi") || mf.contains("redmi") || mf.contains("poco")) {
      candidates = new Intent[]{
        componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
      };
    } else if (mf.contains("oppo") || mf.contains("realme")) {
      candidates = new Intent[]{
        componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        componentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
      };
    } else if (mf.contains("vivo")) {
      candidates = new Intent[]{
        componentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
      };
    } else if (mf.contains("huawei") || mf.contains("honor")) {
      candidates = new Intent[]{
        componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
      };
    } else if (mf.contains("oneplus")) {
      candidates = new Intent[]{
        componentIntent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
      };
    } else {
      // Manufacturers with no known settings screen report false without trying to start anything.
      return false;
    }
    return tryStart(candidates);
  }

  /** Open the system battery optimization settings, first for this app, then
   *  the general list. */
  private boolean tryOpenBattery() {
    Intent appPage = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    // The first attempt asks for this app, by its package URI. If starting it throws, the list is
    // opened instead.
    appPage.setData(Uri.parse("package:" + getContext().getPackageName()));
    appPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // True only means startActivity did not throw, not that the user changed the setting.
    if (tryStart(new Intent[]{appPage})) {
      return true;
    }
    Intent listPage = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    listPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return tryStart(new Intent[]{listPage});
  }

  private static Intent componentIntent(String pkg, String cls) {
    Intent i = new Intent();
    i.setClassName(pkg, cls);
    // NEW_TASK is needed because the plugin context may not be an Activity, and starting an
    // activity from a non-Activity context requires it.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return i;
  }

  /** Start the first candidate that opens; false when none does. */
  private boolean tryStart(Intent[] intents) {
    // Stops at the first intent whose startActivity does not throw.
    for (Intent intent : intents) {
      try {
        getContext().startActivity(intent);
        return true;
      } catch (Exception e) {
        // not available on this ROM; try the next candidate
      }
    }
    return false;
  }
}
