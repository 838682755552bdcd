package com.telvario.pos.lan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telvario.pos.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service for the Wi-Fi LAN link.
 *
 *   - Posts an ongoing "connected devices" notification while running.
 *   - Owns the transport ({@link LanTransport}) and discovery
 *     ({@link LanDiscovery}); every inbound frame, drop and peer change is
 *     handed to the registered {@link Listener}, which the Capacitor plugin
 *     forwards to the WebView.
 *
 * The plugin binds to it. State (listener, transport, discovery) is held in
 * volatile fields.
 */
public final class LanService extends Service implements LanTransport.Listener, LanDiscovery.Listener {
  private static final String TAG = "AcmeLan";
  private static final String CHANNEL = "telvario_lan";
  private static final int NOTIF_ID = 0x1006;
  private static final long PING_CALL_TIMEOUT_S = 5;

  public interface Listener {
    void onFrame(JSONObject envelope);
    void onDropped(String reason, String detail);
    void onPeer(String deviceId, boolean up);
  }

  public final class LocalBinder extends Binder {
    public LanService get() {
      return LanService.this;
    }
  }

  private volatile Listener listener;
  private volatile LanTransport transport;
  private volatile LanDiscovery discovery;
  private volatile String deviceId;
  private volatile String businessId;
  private volatile String role;
  private volatile String name;
  private volatile String appVersion;
  private volatile String secret;
  private volatile boolean started = false;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final IBinder binder = new LocalBinder();

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    // An existing channel is left unchanged, so its settings carry over from earlier runs.
    if (manager.getNotificationChannel(CHANNEL) == null) {
      // Low importance: the LAN link is constant, so this notification stays quiet.
      NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        getString(R.string.lan_channel_name),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    promote();
    // With NOT_STICKY the system does not recreate the service after its process is killed, so the
    // plugin's start call must run again.
    return START_NOT_STICKY;
  }

  /** Ensure the foreground notification is posted. Safe to call twice. */
  private void promote() {
    Notification notif = buildNotification();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      } else {
        startForeground(NOTIF_ID, notif);
      }
    } catch (Exception e) {
      // A refused promotion is logged; the service itself keeps running.
      Log.w(TAG, "startForeground refused", e);
    }
  }

  private Notification buildNotification() {
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL);
    b.setContentTitle(getString(R.string.lan_notification_title));
    b.setContentText(getString(R.string.lan_channel_name));
    b.setSmallIcon(R.drawable.ic_stat_telvario);
    b.setOngoing(true);
    b.setPriority(NotificationCompat.PRIORITY_LOW);
    return b.build();
  }

  /**
   * Start (or restart with a new config) the daemon. A call with the running
   * config is a no-op.
   */
  public synchronized void start(
    String deviceId,
    String businessId,
    String role,
    String name,
    String appVersion,
    String secret
  ) {
    // Every argument must be non-null because equals is called on each one. The plugin rejects a
    // null deviceId, businessId, role or secret, and it defaults name and appVersion to "".
    if (
      started &&
      deviceId.equals(this.deviceId) &&
      businessId.equals(this.businessId) &&
      role.equals(this.role) &&
      name.equals(this.name) &&
      appVersion.equals(this.appVersion) &&
      secret.equals(this.secret)
    ) {
      return;
    }
    // A changed config tears down the running discovery and transport before the new values
    // replace the old ones.
    if (started) stopInternal();
    this.deviceId = deviceId;
    this.businessId = businessId;
    this.role = role;
    this.name = name;
    this.appVersion = appVersion;
    this.secret = secret;

    // The transport starts first because discovery advertises the port the transport reports once
    // it is running.
    LanTransport t = new LanTransport(deviceId, this);
    t.start(businessId, secret);
    LanDiscovery d = new LanDiscovery(getApplicationContext(), this);
    d.start(deviceId, businessId, role, name, appVersion, secret, t.boundPort());
    // The fields are set only after both parts have started, so bridge calls see a null transport
    // and return empty results until then.
    this.transport = t;
    this.discovery = d;
    this.started = true;
  }

  /** Stop both primitives and drop the foreground notification. Idempotent. */
  public synchronized void stop() {
    if (!started) return;
    stopInternal();
    // Foreground removal and stopSelf run on the main thread, after both parts have already
    // stopped.
    main.post(() -> {
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    });
  }

  private void stopInternal() {
    // This guard makes a second call a no-op, so onDestroy after stop() does nothing.
    if (!started) return;
    started = false;
    // Each field is nulled before its object stops, so bridge calls and onPeerFound that run at
    // the same time see null rather than an object that is shutting down.
    LanDiscovery d = discovery;
    discovery = null;
    // Discovery stops first so no further beacon reaches connectDiscovered while the transport
    // shuts down.
    if (d != null) d.stop();
    LanTransport t = transport;
    transport = null;
    if (t != null) t.shutdown();
  }

  @Override
  public void onDestroy() {
    stopInternal();
    super.onDestroy();
  }

  // ---- bridge surface ----

  public void setListener(Listener l) {
    this.listener = l;
  }

  public JSONArray peersJson() {
    // Read the volatile field once, so a concurrent stop cannot null it between the check and the
    // use.
    LanTransport t = transport;
    return t == null ? new JSONArray() : t.peersJson();
  }

  public List<String> send(JSONObject envelope, String target) {
    LanTransport t = transport;
    return t == null ? Collections.emptyList() : t.send(envelope, target);
  }

  /** Round-trip latency to a peer, or null when unavailable or past the
   *  timeout. Blocking; call off the main thread. */
  public Long ping(String targetDeviceId) {
    LanTransport t = transport;
    if (t == null) return null;
    try {
      // The wait is capped at 5 s. A timeout, an interrupt or a failed future all return null.
      return t.ping(targetDeviceId).get(PING_CALL_TIMEOUT_S, TimeUnit.SECONDS);
    } catch (TimeoutException | InterruptedException | ExecutionException e) {
      return null;
    }
  }

  public JSONObject dropsJson() {
    LanTransport t = transport;
    return t == null ? new JSONObject() : t.dropsJson();
  }

  /** Manual host:port connect. Blocking; call off the main thread. */
  public boolean connectManual(String host, int port) {
    LanTransport t = transport;
    return t != null && t.connectManual(host, port);
  }

  public int boundPort() {
    LanTransport t = transport;
    // The default port is reported while no transport is running.
    return t == null ? LanTransport.PORT : t.boundPort();
  }

  /** This device's Wi-Fi IPv4 address, or null. */
  public String localIpOrNull() {
    try {
      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifi == null) return null;
      int ip = wifi.getConnectionInfo().getIpAddress();
      // A value of 0 means Wi-Fi has no IPv4 address.
      if (ip == 0) return null;
      // For example, 0x0101A8C0 becomes the bytes C0 A8 01 01, which is 192.168.1.1.
      InetAddress addr = InetAddress.getByAddress(LanTxt.littleEndianQuad(ip));
      return addr instanceof Inet4Address ? addr.getHostAddress() : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  public void setSecret(String secret) {
    // The secret is stored here too, so a later start() that repeats this secret with an otherwise
    // unchanged config is a no-op, not a restart.
    this.secret = secret;
    LanTransport t = transport;
    if (t != null) t.setSecret(secret);
    LanDiscovery d = discovery;
    if (d != null) d.setSecret(secret);
  }

  // ---- LanTransport.Listener ----

  @Override public void onFrame(JSONObject frame) {
    Listener l = listener;
    // Events that arrive before the plugin sets a listener are dropped.
    if (l != null) l.onFrame(frame);
  }

  @Override public void onDropped(String reason, String detail) {
    Listener l = listener;
    if (l != null) l.onDropped(reason, detail);
  }

  @Override public void onPeerChanged(String peerDeviceId, boolean up) {
    Listener l = listener;
    if (l != null) l.onPeer(peerDeviceId, up);
  }

  // ---- LanDiscovery.Listener ----

  @Override public void onPeerFound(
    String peerDeviceId,
    String peerBusinessId,
    String peerRole,
    String peerName,
    String peerAppVersion,
    String host,
    int port,
    String nsdServiceName
  ) {
    // A beacon from another business on the same LAN never touches transport state.
    String myBiz = businessId;
    // businessId is null before the first start, so every beacon is ignored until then.
    if (myBiz == null || !myBiz.equals(peerBusinessId)) return;
    LanTransport t = transport;
    if (t == null) return;
    t.notePeerCandidate(peerDeviceId, peerRole, peerName, nsdServiceName, host);
    t.connectDiscovered(peerDeviceId, host, port, nsdServiceName);
  }
}
