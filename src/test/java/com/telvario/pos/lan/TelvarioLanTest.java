/*
 * Drives the TelvarioLan plugin through the AppHarness bridge, with each second device being a
 * real LanTransport listening on loopback. Most tests call startApp first. They then link peers
 * either by feeding simulated NSD discovery and resolution to the app or by calling connectManual.
 * Finally they check the peer, frame and dropped events, the peers and drops results, and the
 * argument errors. The harness, the peer-event Answer and the linked counter are per-test state:
 * link relies on linked to await the next peer event by index. Every Peer made through device is
 * shut down in tearDown after the service is stopped.
 */
package com.telvario.pos.lan;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.telvario.pos.AppHarness;
import com.telvario.pos.AppHarness.Answer;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;

/** Each TelvarioLan job from the app's start; the second device is a LanTransport on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TelvarioLanTest {
    /**
     * Plugin name passed to every bridge call in this class.
     */
    private static final String LAN = "TelvarioLan";
    /**
     * BIZ and SECRET are shared by the app and every Peer, so frames between them pass the biz and
     * mac checks unless a test changes one on purpose.
     */
    private static final String BIZ = "biz-1";
    private static final String SECRET = "s3cret";
    /**
     * The NSD service type under which the app registers itself and on which it listens for
     * discovery.
     */
    private static final String TYPE = "_telvario._tcp";

    private AppHarness app;
    /**
     * Receives the "peer" events registered in startApp; link and the NSD test read from it.
     */
    private Answer peerEvents;
    /**
     * Number of peer events already consumed, so the nth link awaits event n rather than rereading
     * an earlier one.
     */
    private int linked;
    /**
     * Every Peer made through device, kept so tearDown can shut each transport down.
     */
    private final List<Peer> devices = new ArrayList<>();

    /** The second device: the project's own transport, recording what reaches it. */
    private static final class Peer implements LanTransport.Listener {
        /**
         * Each frame the transport hands to onFrame, polled with a timeout by the tests.
         */
        final LinkedBlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        /**
         * Only ids reported up are queued; peer-down changes are ignored.
         */
        final LinkedBlockingQueue<String> ups = new LinkedBlockingQueue<>();
        final LanTransport t;

        /**
         * The transport is started in the constructor, so boundPort can be read as soon as the
         * Peer exists.
         */
        Peer(String id) {
            t = new LanTransport(id, this);
            t.start(BIZ, SECRET);
        }

        @Override public void onFrame(JSONObject frame) { frames.add(frame); }
        @Override public void onPeerChanged(String id, boolean up) { if (up) ups.add(id); }
        /**
         * Drops seen by the second device are ignored; only the app's drops are checked.
         */
        @Override public void onDropped(String reason, String id) {}
    }

    @Before
    public void setUp() {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        // Runs even when a test never started the plugin, then closes every second device.
        app.lanService.stop();
        for (Peer p : devices) p.t.shutdown();
    }

    private void startApp() {
        // The listener is added before start, so peer events raised after start are captured.
        peerEvents = app.call(LAN, "addListener", "{eventName:'peer'}");
        // These start arguments are what the advertisement test expects back in the TXT record:
        // dev-a, pos, Till and 2.0.
        app.call(LAN, "start", "{deviceId:'dev-a',businessId:'" + BIZ + "',role:'pos',name:'Till',"
                + "appVersion:'2.0',secret:'" + SECRET + "'}").await();
    }

    private Peer device(String id) {
        // Recording the Peer here is what lets tearDown shut it down.
        Peer p = new Peer(id);
        devices.add(p);
        return p;
    }

    /** A second device linked by connectManual; returns once both sides have attached. */
    private Peer link(String id) throws Exception {
        Peer p = device(id);
        // The app dials the peer's real loopback port by numeric address.
        JSObject r = app.call(LAN, "connectManual", "{host:'127.0.0.1',port:" + p.t.boundPort() + "}").await();
        assertTrue(r.getBoolean("ok"));
        // The peer reports dev-a up once the app's side of the link has attached, within 10 s.
        assertEquals("dev-a", p.ups.poll(10, SECONDS));
        // ++linked makes the first link await peer event 1 and the second await event 2, so each
        // call reads its own device's event.
        assertEquals(id, peerEvents.await(++linked).getString("deviceId"));
        return p;
    }

    /** A frame signed as the web app signs it. */
    private static JSONObject frame(String from, String biz, long ts, String type, String secret) throws JSONException {
        // seq is fixed at 3 and the body carries id o-1. ts comes from the caller, so a test can
        // build a frame outside the clock window.
        JSONObject f = new JSONObject().put("v", 1).put("from", from).put("biz", biz).put("seq", 3)
                .put("ts", ts).put("type", type).put("body", new JSONObject().put("id", "o-1"));
        // Adds the mac over the frame's fields; signing with a secret other than the receiver's
        // makes it drop the frame as badmac.
        LanFrameCodec.sign(f, secret);
        return f;
    }

    private JSONObject frame(String from, String type, String secret) throws JSONException {
        // Stamping the current time keeps the frame inside the receiver's skew window.
        return frame(from, BIZ, System.currentTimeMillis(), type, secret);
    }

    /** A bare socket to a transport, recording the text it hears. */
    private static WebSocketClient raw(int port, LinkedBlockingQueue<String> heard) throws Exception {
        // Only text messages are recorded; open, close and error callbacks do nothing.
        WebSocketClient raw = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
            @Override public void onOpen(ServerHandshake h) {}
            @Override public void onMessage(String m) { heard.add(m); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception e) {}
        };
        // Waits up to 5 s for the handshake and fails the test if it does not complete.
        assertTrue(raw.connectBlocking(5, SECONDS));
        return raw;
    }

    private JSONObject onlyPeer() throws JSONException {
        JSONArray peers = app.call(LAN, "peers", "{}").await().getJSONArray("peers");
        assertEquals(1, peers.length());
        return peers.getJSONObject(0);
    }

    @Test
    public void startPostsTheNotificationAndStopRemovesIt() {
        // The loop runs start and stop twice, showing the service can post its notification again
        // after a stop.
        NotificationManager nm = app.lanService.getSystemService(NotificationManager.class);
        ShadowService service = shadowOf(app.lanService);
        for (int run = 0; run < 2; run++) {
            startApp();
            // Pending service starts are delivered so the service goes foreground and posts its
            // notification.
            app.deliverStarts();
            int id = service.getLastForegroundNotificationId();
            assertNotNull(shadowOf(nm).getNotification(id));
            app.call(LAN, "stop", "{}").await();
            // Lets the main looper apply the stop, so the notification is gone and the service has
            // stopped itself.
            AppHarness.idle();
            assertNull(shadowOf(nm).getNotification(id));
            assertTrue(service.isStoppedBySelf());
        }
    }

    @Test
    public void advertisedPeerIsResolvedDialedAndReportedUp() throws Exception {
        startApp();
        Peer b = device("dev-b");
        ShadowNsdManager nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        // The app registers as telvario- plus its deviceId; this info is the key used to look up
        // the registration listener it left with the shadow.
        NsdServiceInfo mine = new NsdServiceInfo();
        mine.setServiceName("telvario-dev-a");
        mine.setServiceType(TYPE);
        NsdServiceInfo advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(mine));
        int port = app.lanService.boundPort();
        // The advertised port is the service's bound port, and the TXT record is the start
        // arguments plus that port.
        assertEquals(port, advertised.getPort());
        assertEquals(LanTxt.build("dev-a", BIZ, "pos", "Till", "2.0", port),
                LanTxt.fromBytes(advertised.getAttributes()));

        // The peer's advertisement, as NSD reports and resolves it.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("telvario-dev-b");
        found.setServiceType(TYPE);
        // Host and port point at b's transport. The TXT port of 1 differs, and the link still
        // comes up on b's bound port.
        found.setHost(InetAddress.getByName("127.0.0.1"));
        found.setPort(b.t.boundPort());
        for (Map.Entry<String, String> e : LanTxt.build("dev-b", BIZ, "kds", "Kitchen", "1.9", 1).entrySet()) {
            found.setAttribute(e.getKey(), e.getValue());
        }
        // Found first, then resolved, in the order NSD reports them; the resolve listener only
        // exists after the app asks to resolve found.
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(found);
        nsd.getResolveListeners(found).get(0).onServiceResolved(found);
        JSObject up = peerEvents.await();
        assertEquals("dev-b", up.getString("deviceId"));
        assertTrue(up.getBoolean("up"));
        assertEquals("dev-a", b.ups.poll(10, SECONDS));
        // role and name come from the TXT record, and via is the NSD service name.
        JSONObject row = onlyPeer();
        assertEquals("kds", row.getString("role"));
        assertEquals("Kitchen", row.getString("name"));
        assertEquals("telvario-dev-b", row.getString("via"));

        app.call(LAN, "stop", "{}").await();
        // After stop the shadow holds no discovery or registration listener for the app.
        assertNull(nsd.getDiscoveryListeners(TYPE));
        assertNull(nsd.getRegistrationListener(mine));
    }

    @Test
    public void connectManualLinksByAddressOnly() throws Exception {
        startApp();
        Peer b = link("dev-b");
        JSONObject row = onlyPeer();
        // A manual link is marked manual and shows the numeric address it was dialed on.
        assertEquals("manual", row.getString("via"));
        assertEquals("127.0.0.1", row.getString("address"));
        assertTrue(row.getBoolean("up"));
        // localhost names the same machine, but a host name is refused with UNREACHABLE.
        JSObject named = app.call(LAN, "connectManual", "{host:'localhost',port:" + b.t.boundPort() + "}").await();
        assertFalse(named.getBoolean("ok"));
        assertEquals("UNREACHABLE", named.getString("error"));
    }

    @Test
    public void sendGoesToOneDeviceOrAllAndFramesReachJs() throws Exception {
        startApp();
        Peer b = link("dev-b");
        Peer c = link("dev-c");
        // With to set, only dev-b is in delivered; without to, both linked devices are.
        JSObject one =
                app.call(LAN, "send", "{to:'dev-b',frame:" + frame("dev-a", "order.one", SECRET) + "}").await();
        assertEquals("[\"dev-b\"]", one.getJSONArray("delivered").toString());
        JSObject all = app.call(LAN, "send", "{frame:" + frame("dev-a", "order.all", SECRET) + "}").await();
        assertEquals(2, all.getJSONArray("delivered").length());
        // b receives order.one before order.all, in send order, and c receives only order.all.
        assertEquals("order.one", b.frames.poll(10, SECONDS).getString("type"));
        assertEquals("order.all", b.frames.poll(10, SECONDS).getString("type"));
        assertEquals("order.all", c.frames.poll(10, SECONDS).getString("type"));

        // The frame listener is added after linking; a frame from c then surfaces in JS with its
        // from and body intact.
        Answer frames = app.call(LAN, "addListener", "{eventName:'frame'}");
        c.t.send(frame("dev-c", "order.paid", SECRET), "dev-a");
        JSONObject got = frames.await().getJSONObject("frame");
        assertEquals("dev-c", got.getString("from"));
        assertEquals("o-1", got.getJSONObject("body").getString("id"));
    }

    @Test
    public void pingAnswersWithTheRoundTrip() throws Exception {
        startApp();
        link("dev-b");
        assertTrue(app.call(LAN, "ping", "{deviceId:'dev-b'}").await().getLong("rttMs") >= 0);
        // An unknown device yields a null rttMs rather than an error.
        assertTrue(app.call(LAN, "ping", "{deviceId:'dev-z'}").await().isNull("rttMs"));
    }

    @Test
    public void framesFailingTheChecksAreDroppedAndCounted() throws Exception {
        startApp();
        Answer dropped = app.call(LAN, "addListener", "{eventName:'dropped'}");
        // A raw socket skips LanTransport, so each string arrives exactly as written, hello or
        // not.
        WebSocketClient raw = raw(app.lanService.boundPort(), new LinkedBlockingQueue<>());
        long now = System.currentTimeMillis();
        JSONObject unsigned = frame("dev-x", "order", SECRET);
        // Without its mac the frame counts as malformed, like the truncated JSON before it.
        unsigned.remove("mac");
        // Each entry is paired with reasons below in order: truncated JSON, missing mac, v of 2,
        // another biz, a ts 301 s old, then a wrong secret.
        String[] sent = {
            "{\"v\":1,",
            unsigned.toString(),
            frame("dev-x", BIZ, now, "order", SECRET).put("v", 2).toString(),
            frame("dev-x", "biz-2", now, "order", SECRET).toString(),
            frame("dev-x", BIZ, now - 301_000, "order", SECRET).toString(),
            frame("dev-x", BIZ, now, "order", "other").toString(),
        };
        for (String s : sent) raw.send(s);
        String[] reasons = {"malformed", "malformed", "version", "biz", "skew", "badmac"};
        // Waits until all six dropped events have arrived.
        dropped.await(reasons.length);
        for (int i = 0; i < reasons.length; i++) {
            assertEquals(reasons[i], dropped.result(i).getString("reason"));
            // The truncated JSON has no readable from, so its event has none; the other five name
            // dev-x.
            assertEquals(i == 0 ? null : "dev-x", dropped.result(i).optString("from", null));
        }
        JSONObject counts = app.call(LAN, "drops", "{}").await().getJSONObject("counts");
        // Six drops fall under five keys because malformed is counted twice.
        assertEquals(5, counts.length());
        assertEquals(2, counts.getInt("malformed"));
        for (String r : new String[] {"version", "biz", "skew", "badmac"}) assertEquals(1, counts.getInt(r));
        raw.close();
    }

    @Test
    public void aHelloResentOnAnotherSocketBindsNothing() throws Exception {
        startApp();
        Peer b = device("dev-b");
        Answer dropped = app.call(LAN, "addListener", "{eventName:'dropped'}");
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // Connecting to b makes b send its hello first; that hello is captured to be replayed.
        WebSocketClient toB = raw(b.t.boundPort(), heard);
        String hello = heard.poll(10, SECONDS);
        // Both raw sockets share heard, but only the hello is ever polled from it.
        WebSocketClient toApp = raw(app.lanService.boundPort(), heard);
        // dev-b's hello resent on another socket, then a frame that closes a socket bound to nobody.
        toApp.send(hello);
        toApp.send(frame("dev-b", "order", "other").toString());
        // A badmac drop shows the second frame was checked. An empty peer list shows the replayed
        // hello did not bind dev-b.
        assertEquals("badmac", dropped.await().getString("reason"));
        assertEquals(0, app.call(LAN, "peers", "{}").await().getJSONArray("peers").length());
        toB.close();
    }

    @Test
    public void setSecretDropsFramesSignedWithTheOldOne() throws Exception {
        startApp();
        Peer b = link("dev-b");
        Answer dropped = app.call(LAN, "addListener", "{eventName:'dropped'}");
        Answer frames = app.call(LAN, "addListener", "{eventName:'frame'}");
        // The setSecret call is awaited before b sends, so both frames are checked against n3w:
        // the old-secret frame is dropped as badmac and the new one is delivered.
        app.call(LAN, "setSecret", "{secret:'n3w'}").await();
        b.t.send(frame("dev-b", "order.old", SECRET), "dev-a");
        b.t.send(frame("dev-b", "order.new", "n3w"), "dev-a");
        assertEquals("badmac", dropped.await().getString("reason"));
        assertEquals("order.new", frames.await().getJSONObject("frame").getString("type"));
    }

    @Test
    public void localAddressReportsWifiIpAndBoundPort() throws Exception {
        startApp();
        Application ctx = RuntimeEnvironment.getApplication();
        // The shadow Wi-Fi connection is given a fixed address, which localAddress must report
        // along with the bound port.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(info);
        JSObject r = app.call(LAN, "localAddress", "{}").await();
        assertEquals("192.168.1.20", r.getString("ip"));
        assertEquals(app.lanService.boundPort(), r.getInt("port"));
    }

    @Test
    public void vendorInfoAndSettingsFollowTheMaker() {
        // With this maker string, vendorInfo reports needsAutostart and autostart opens the
        // maker's security-center package. The second maker string later turns both off.
        ShadowBuild.setManufacturer("Xiaomi");
        Application ctx = RuntimeEnvironment.getApplication();
        // Marks the app as ignoring battery optimisations. batteryRestricted defaults to true in
        // optBoolean, so a missing key would also fail the assertion.
        shadowOf(app.activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        JSObject info = app.call(LAN, "vendorInfo", "{}").await();
        assertEquals("Xiaomi", info.optString("manufacturer"));
        assertTrue(info.optBoolean("needsAutostart"));
        assertFalse(info.optBoolean("batteryRestricted", true));

        assertTrue(app.call(LAN, "openVendorSetting", "{key:'autostart'}").await().optBoolean("opened"));
        Intent opened = shadowOf(ctx).getNextStartedActivity();
        assertEquals("com.miui.securitycenter", opened.getComponent().getPackageName());
        assertTrue(app.call(LAN, "openVendorSetting", "{key:'battery'}").await().optBoolean("opened"));
        opened = shadowOf(ctx).getNextStartedActivity();
        // The battery key opens the system request to ignore optimisations, aimed at this package
        // by a package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals("package:" + ctx.getPackageName(), opened.getDataString());

        ShadowBuild.setManufacturer("Google");
        assertFalse(app.call(LAN, "vendorInfo", "{}").await().optBoolean("needsAutostart"));
        // For another maker, autostart does not open; an unknown key never opens.
        assertFalse(app.call(LAN, "openVendorSetting", "{key:'autostart'}").await().optBoolean("opened"));
        assertFalse(app.call(LAN, "openVendorSetting", "{key:'other'}").await().optBoolean("opened"));
    }

    @Test
    public void missingArgumentsAreRejectedAsWritten() throws Exception {
        // Removing any one of the four required keys gives the same message.
        for (String key : new String[] {"deviceId", "businessId", "role", "secret"}) {
            JSONObject args = new JSONObject("{deviceId:'a',businessId:'b',role:'pos',secret:'s'}");
            args.remove(key);
            assertEquals("deviceId, businessId, role and secret are required",
                    app.call(LAN, "start", args.toString()).awaitError().getString("message"));
        }
        // Each other job rejects a call that lacks its one required argument, with its own
        // message.
        assertEquals("frame required", app.call(LAN, "send", "{to:'b'}").awaitError().getString("message"));
        assertEquals("host required", app.call(LAN, "connectManual", "{port:1}").awaitError().getString("message"));
        assertEquals("secret required", app.call(LAN, "setSecret", "{}").awaitError().getString("message"));
        assertEquals("deviceId required", app.call(LAN, "ping", "{}").awaitError().getString("message"));
    }
}
