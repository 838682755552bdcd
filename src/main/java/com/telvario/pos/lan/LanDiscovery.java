package com.telvario.pos.lan;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * DNS-SD (NsdManager) side of the LAN link.
 *
 *   - Advertises this device as {@link #SERVICE_TYPE} on the transport's port, with the TXT
 *     record {@link LanTxt#build} describes. The secret is never advertised.
 *   - Browses for the same service type, resolves each service found, and hands every peer whose
 *     TXT record {@link LanTxt#parse} accepts (other than this device) to the {@link Listener}
 *     with the resolved host and port.
 */
public final class LanDiscovery {
  private static final String TAG = "AcmeLan";
  private static final String SERVICE_TYPE = "_telvario._tcp";

  public interface Listener {
    void onPeerFound(
      String deviceId,
      String businessId,
      String role,
      String name,
      String appVersion,
      String host,
      int port,
      String nsdServiceName
    );
  }

  private final NsdManager nsd;
  private final Listener listener;
  private volatile String deviceId;
  private volatile String secret;
  private volatile NsdManager.RegistrationListener registration;
  private volatile Browser browser;

  public LanDiscovery(Context context, Listener listener) {
    this.nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    this.listener = listener;
  }

  /** Advertise this device on {@code port} and browse for peers. */
  public synchronized void start(
    String deviceId,
    String businessId,
    String role,
    String name,
    String appVersion,
    String secret,
    int port
  ) {
    this.deviceId = deviceId;
    this.secret = secret;
    // Port 0 means the transport failed to bind, so there is nothing to advertise; browsing still
    // runs.
    if (port > 0) {
      NsdServiceInfo info = new NsdServiceInfo();
      // The deviceId makes the name unique on the LAN; NSD renames on a clash anyway.
      info.setServiceName("telvario-" + deviceId);
      info.setServiceType(SERVICE_TYPE);
      info.setPort(port);
      Map<String, String> txt = LanTxt.build(deviceId, businessId, role, name, appVersion, port);
      for (Map.Entry<String, String> e : txt.entrySet()) info.setAttribute(e.getKey(), e.getValue());
      NsdManager.RegistrationListener r = new Registration();
      nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, r);
      registration = r;
    }
    Browser b = new Browser();
    nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, b);
    browser = b;
  }

  /** Kept for the running session; it is not part of the advertisement. */
  public void setSecret(String secret) {
    this.secret = secret;
  }

  /** Withdraw the advertisement and stop browsing. Idempotent; start() works again afterwards. */
  public synchronized void stop() {
    NsdManager.RegistrationListener r = registration;
    registration = null;
    Browser b = browser;
    // Cleared first, so a resolve still in flight is ignored when it lands.
    browser = null;
    try {
      if (r != null) nsd.unregisterService(r);
    } catch (IllegalArgumentException e) {
      // A failed registration is no longer known to NsdManager.
      Log.w(TAG, "unregisterService", e);
    }
    try {
      if (b != null) nsd.stopServiceDiscovery(b);
    } catch (IllegalArgumentException e) {
      // A discovery that failed to start is no longer known to NsdManager.
      Log.w(TAG, "stopServiceDiscovery", e);
    }
  }

  private static final class Registration implements NsdManager.RegistrationListener {
    @Override public void onServiceRegistered(NsdServiceInfo info) {}

    @Override public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
      Log.w(TAG, "registration failed: " + errorCode);
    }

    @Override public void onServiceUnregistered(NsdServiceInfo info) {}

    @Override public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
      Log.w(TAG, "unregistration failed: " + errorCode);
    }
  }

  /** One browse session; results that land after stop() find a different (or no) browser and
   *  are ignored. */
  private final class Browser implements NsdManager.DiscoveryListener {
    // Older NsdManager versions fail a resolve started while another is running, so found
    // services are resolved one at a time, in order.
    private final ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
    private boolean resolving = false;

    @Override public void onDiscoveryStarted(String serviceType) {}

    @Override public void onDiscoveryStopped(String serviceType) {}

    @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
      Log.w(TAG, "discovery failed: " + errorCode);
    }

    @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
      Log.w(TAG, "stop discovery failed: " + errorCode);
    }

    @Override public void onServiceFound(NsdServiceInfo found) {
      if (browser != this) return;
      synchronized (this) {
        queue.add(found);
        if (!resolving) resolveNext();
      }
    }

    @Override public void onServiceLost(NsdServiceInfo lost) {}

    private synchronized void resolveNext() {
      NsdServiceInfo next = queue.poll();
      resolving = next != null && browser == this;
      if (!resolving) return;
      // Each resolve gets its own listener, as NsdManager refuses a listener already in use.
      nsd.resolveService(next, new NsdManager.ResolveListener() {
        @Override public void onResolveFailed(NsdServiceInfo info, int errorCode) {
          Log.w(TAG, "resolve failed: " + errorCode);
          resolveNext();
        }

        @Override public void onServiceResolved(NsdServiceInfo info) {
          resolved(Browser.this, info);
          resolveNext();
        }
      });
    }
  }

  private void resolved(Browser from, NsdServiceInfo info) {
    if (browser != from || info.getHost() == null) return;
    LanTxt.Peer peer = LanTxt.parse(LanTxt.fromBytes(info.getAttributes()));
    // Our own advertisement comes back through the browse as well.
    if (peer == null || peer.deviceId.equals(deviceId)) return;
    listener.onPeerFound(
      peer.deviceId,
      peer.businessId,
      peer.role,
      peer.name,
      peer.appVersion,
      info.getHost().getHostAddress(),
      info.getPort(),
      info.getServiceName()
    );
  }
}
