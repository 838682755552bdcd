package com.telvario.pos.lan;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket transport for signed LAN frames between devices: one listening server plus
 * outbound clients, a signed hello handshake, keepalive pings and per-reason drop counters.
 */
public final class LanTransport {

    public interface Listener {
        void onFrame(JSONObject frame);
        void onPeerChanged(String deviceId, boolean up);
        void onDropped(String reason, String deviceId);
    }

    public static final int PORT = 47421;
    private static final int PROTOCOL_VERSION = 1;
    /**
     * 300,000 ms is 5 minutes in each direction.
     */
    private static final long SKEW_MS = 300_000L;
    /**
     * 30 minutes is 1,800,000 ms.
     */
    private static final long PEER_FORGET_MS = 30 * 60_000L;
    private static final long PING_INTERVAL_MS = 15_000L;
    private static final long PING_TIMEOUT_MS = 3_000L;
    private static final long HELLO_TIMEOUT_MS = 5_000L;
    private static final long RECONNECT_INITIAL_BACKOFF_MS = 1_000L;
    private static final long RECONNECT_MAX_BACKOFF_MS = 30_000L;
    private static final int KEEPALIVE_MISS_LIMIT = 2;
    // How long start() waits for the server to report a successful bind or a bind failure.
    private static final long SERVER_START_TIMEOUT_MS = 200L;
    /** Upgrade header that carries each side's challenge for this socket; the peer's hello
     *  echoes it, so a hello is good on the socket it was sent to only. */
    private static final String CHALLENGE_HEADER = "X-Lan-Challenge";
    private static final Pattern HOST_RE = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    private static final String TAG = "TelvarioLan";

    private final String myDeviceId;
    private final Listener listener;

    private volatile String businessId;
    private volatile String secret;
    private volatile boolean running = false;
    /** Actual bound listen port. Set by start(); reset to 0 when the bind fails. */
    private volatile int boundPort = PORT;
    private volatile Server server;
    private volatile ScheduledFuture<?> keepalive;

    private final Object attachLock = new Object();
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(LanTransport::daemonThread);

    private final Map<String, PeerConn> connections = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> socketOwners = new ConcurrentHashMap<>();
    private final Map<String, PeerInfo> peers = new ConcurrentHashMap<>();
    private final Map<String, String> peerVersions = new ConcurrentHashMap<>();
    private final Map<String, Integer> dropCounts = new ConcurrentHashMap<>();
    private final Map<WebSocket, ScheduledFuture<?>> pendingHello = new ConcurrentHashMap<>();
    private final Map<String, ReconnectState> reconnectState = new ConcurrentHashMap<>();

    public static final class PendingPing {
        final long sentAt;
        final CompletableFuture<Long> future;

        public PendingPing(final long sentAt, final CompletableFuture<Long> future) {
            this.sentAt = sentAt;
            this.future = future;
        }
    }

    /** Per-connection state: the attached socket, ping nonces and keepalive bookkeeping. */
    public static final class PeerConn {
        final String deviceId;
        final WebSocket socket;
        final AtomicLong nonceSeq = new AtomicLong();
        final Map<Long, PendingPing> pending = new ConcurrentHashMap<>();
        /**
         * null means no keepalive ping is outstanding.
         */
        volatile Long pendingKeepaliveNonce = null;
        volatile int missedKeepalives = 0;

        public PeerConn(final String deviceId, final WebSocket socket) {
            this.deviceId = deviceId;
            this.socket = socket;
        }
    }

    /** Discovered/known peer. role/name default "both"/"" until a hello proves otherwise. */
    public static final class PeerInfo {
        final String deviceId;
        volatile String role = "both";
        volatile String name = "";
        volatile String via;
        volatile String address;
        volatile long lastSeen;

        public PeerInfo(final String deviceId) {
            this.deviceId = deviceId;
        }
    }

    /** Per-peer reconnect-with-backoff state for discovered (auto-dial) peers. */
    public static final class ReconnectState {
        /**
         * dialing marks one outbound attempt in flight, while nextAttemptAt and backoffMs gate the
         * next attempt.
         */
        volatile boolean dialing = false;
        volatile long nextAttemptAt = 0L;
        volatile long backoffMs = RECONNECT_INITIAL_BACKOFF_MS;

        private ReconnectState() {}
    }

    /** Client subclass: remembers which peer id it is dialing (null for manual dials) and
     *  which `via` to report on a successful connect. */
    public final class Client extends WebSocketClient {
        final String dialTarget;
        final String viaTag;

        public Client(final URI uri, final String dialTarget, final String viaTag) {
            super(uri);
            this.dialTarget = dialTarget;
            this.viaTag = viaTag;
            final String challenge = UUID.randomUUID().toString();
            addHeader(CHALLENGE_HEADER, challenge);
            setAttachment(challenge);
        }

        @Override
        public void onOpen(final ServerHandshake handshake) {
            // Cleared before the running check, so a socket that opens during or after stop()
            // still releases the dial slot.
            if (dialTarget != null) {
                clearDialingFor(dialTarget);
            }
            if (!running) {
                closeQuietly(this);
                return;
            }
            // Each side starts its own hello timer and sends its own hello; neither waits for the
            // other's hello first.
            scheduleHelloTimeout(this);
            sendBootstrapHello(this, handshake.getFieldValue(CHALLENGE_HEADER));
        }

        @Override
        public void onMessage(final String message) {
            onText(this, message, viaTag);
        }

        @Override
        public void onClose(final int code, final String reason, final boolean remote) {
            if (dialTarget != null) {
                clearDialingFor(dialTarget);
            }
            onSocketClosed(this);
        }

        @Override
        public void onError(final Exception ex) {
            Log.w(TAG, "client socket error", ex);
            if (dialTarget != null) {
                clearDialingFor(dialTarget);
            }
        }
    }

    /** Listening side: accepts inbound connections and reports whether the bind succeeded. */
    public final class Server extends WebSocketServer {
        private final CountDownLatch startLatch = new CountDownLatch(1);
        /** Set when the bind/listen fails (or start() throws); checked by start(). */
        volatile boolean bindFailed = false;
        /** Set once onStart has fired. Distinguishes a post-bind server error (only logged)
         *  from a bind/listen failure (sets bindFailed). */
        volatile boolean listening = false;

        public Server(final InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            listening = true;
            startLatch.countDown();
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(final WebSocket conn,
            final Draft draft, final ClientHandshake request) throws InvalidDataException {
            final ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            final String challenge = UUID.randomUUID().toString();
            response.put(CHALLENGE_HEADER, challenge);
            conn.setAttachment(challenge);
            return response;
        }

        @Override
        public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
            if (!running) {
                closeQuietly(conn);
                return;
            }
            scheduleHelloTimeout(conn);
            sendBootstrapHello(conn, handshake.getFieldValue(CHALLENGE_HEADER));
        }

        @Override
        public void onMessage(final WebSocket conn, final String message) {
            onText(conn, message, null);
        }

        @Override
        public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
            onSocketClosed(conn);
        }

        @Override
        public void onError(final WebSocket conn, final Exception ex) {
            // A null conn is a server-wide error. listening separates a later runtime error from a
            // failed bind, and only a failed bind sets bindFailed.
            if (conn == null && listening) {
                // A server-wide error after a successful bind: log it and keep the bind state.
                Log.w(TAG, "server error after a successful bind on port " + boundPort, ex);
            } else if (conn == null) {
                Log.w(TAG, "server bind/listen failed", ex);
                bindFailed = true;
                // start() may already have published this server as bound; if so, correct the
                // advertised port. Only stop() clears `server`, so equality means this lifecycle.
                if (LanTransport.this.server == this) {
                    Log.w(TAG, "bind failure arrived after start() had already assumed port "
                        + boundPort + " was live; correcting to 0");
                    boundPort = 0;
                }
                startLatch.countDown();
            } else {
                Log.w(TAG, "server socket error", ex);
            }
        }
    }

    public LanTransport(final String myDeviceId, final Listener listener) {
        this.myDeviceId = myDeviceId;
        this.listener = listener;
    }

    private int reserveServerPort() {
        try (ServerSocket probe = new ServerSocket()) {
            probe.setReuseAddress(true);
            try {
                probe.bind(new InetSocketAddress(PORT));
            } catch (final IOException e) {
                // PORT busy — ask the OS for a free ephemeral port instead.
                probe.bind(new InetSocketAddress(0));
            }
            // The probe is closed on return, which frees the port again for the Server to bind.
            return probe.getLocalPort();
        } catch (final IOException e) {
            // Even an ephemeral bind failed. Fall back to the preferred port and let
            // Server.start() report the failure through the normal path.
            Log.w(TAG, "port probe failed, defaulting to " + PORT, e);
            return PORT;
        }
    }

    /**
     * Daemon, so the scheduler thread never keeps the process alive by itself.
     */
    private static Thread daemonThread(final Runnable r) {
        final Thread t = new Thread(r, "telvario-lan-io");
        t.setDaemon(true);
        return t;
    }

    /** Bind {@link #PORT} (or a free port), start the ping/prune loop, adopt the business secret. Idempotent. */
    public synchronized void start(final String businessId, final String secret) {
        // start() and stop() are both synchronized, so a start and a stop cannot interleave.
        if (running) {
            return;
        }
        // Stored before the server starts, so every frame handled afterward verifies against this
        // business and secret.
        this.businessId = businessId;
        this.secret = secret;
        // Resolve the port to actually listen on — PORT if free, another one otherwise — and
        // use the same value both to bind and (via boundPort) for the caller's advertisement.
        final int port = reserveServerPort();
        final Server s = new Server(new InetSocketAddress(port));
        s.setReuseAddr(true);
        try {
            s.start();
        } catch (final Exception e) {
            // Treat the server as unusable and report back 0.
            Log.w(TAG, "server start failed", e);
            s.bindFailed = true;
        }
        if (!s.bindFailed) {
            // The bind happens asynchronously; wait briefly for onStart or a bind failure in
            // onError, both of which count the latch down.
            try {
                // If the 200 ms wait times out before either callback fires, bindFailed is still
                // false and the port is published as live. A later bind failure corrects boundPort
                // in Server.onError.
                s.startLatch.await(SERVER_START_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.server = s;
        this.boundPort = s.bindFailed ? 0 : port;
        // Set only after the wait, so an inbound connection opened during start() sees running
        // false and is closed by Server.onOpen.
        this.running = true;
        this.keepalive = scheduler.scheduleWithFixedDelay(this::keepaliveTick,
            PING_INTERVAL_MS, PING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Actual bound port, or 0 after a bind failure — read by the caller to know what to
     *  advertise rather than assuming PORT. */
    public int boundPort() {
        return boundPort;
    }

    /** Replace the business secret used to sign and verify frames; businessId is unchanged. */
    public void setSecret(final String s) {
        // Frames arriving after this call are verified against the new secret, and outgoing frames
        // are signed with it.
        this.secret = s;
    }

    /** Send a frame. targetId null or empty → broadcast to all; else unicast (dropped if
     *  that peer isn't currently connected). Returns the delivered-to deviceIds. */
    public List<String> send(final JSONObject frame, final String targetId) {
        final List<String> sent = new ArrayList<>();
        final String text = frame.toString();
        if (targetId != null && !targetId.isEmpty()) {
            final PeerConn c = connections.get(targetId);
            // A unicast to a peer without a connection, or a failed write, returns an empty list.
            if (c != null && trySend(c.socket, text)) {
                sent.add(targetId);
            }
        } else {
            for (final Map.Entry<String, PeerConn> e : connections.entrySet()) {
                if (trySend(e.getValue().socket, text)) {
                    sent.add(e.getKey());
                }
            }
        }
        return sent;
    }

    /** All known peers with live connect state. appVersion is informational only. */
    public JSONArray peersJson() {
        final JSONArray out = new JSONArray();
        for (final PeerInfo p : peers.values()) {
            final JSONObject row = new JSONObject();
            try {
                row.put("deviceId", p.deviceId);
                // A null or empty role reads as "both", matching the PeerInfo default.
                row.put("role", (p.role == null || p.role.isEmpty()) ? "both" : p.role);
                row.put("name", (p.name == null) ? "" : p.name);
                row.put("appVersion", peerVersions.getOrDefault(p.deviceId, ""));
                // up reflects a live attached connection, not discovery.
                row.put("up", connections.containsKey(p.deviceId));
                row.put("lastSeen", p.lastSeen);
                // A peer with no recorded discovery path is reported as "mdns".
                row.put("via", p.via == null ? "mdns" : p.via);
                if (p.address != null) {
                    row.put("address", p.address);
                }
            } catch (final JSONException ignored) {
                // keep whatever was written so far
            }
            out.put(row);
        }
        return out;
    }

    /** Live drop counters per reason. */
    public JSONObject dropsJson() {
        final JSONObject out = new JSONObject();
        for (final Map.Entry<String, Integer> e : dropCounts.entrySet()) {
            try {
                out.put(e.getKey(), e.getValue());
            } catch (final JSONException ignored) {
                // skip this entry
            }
        }
        return out;
    }

    /** Manual-connect fallback: the in-band signed hello identifies the peer. */
    public boolean connectManual(final String host, final int port) {
        if (!running) {
            return false;
        }
        // Accepts only four dot-separated groups of 1 to 3 digits, so hostnames and IPv6 literals
        // are rejected.
        if (host == null || !HOST_RE.matcher(host).matches() || port < 1 || port > 65535) {
            Log.w(TAG, "manual connect rejected: bad host or port");
            return false;
        }
        try {
            final WebSocketClient ws = new Client(new URI("ws://" + host + ":" + port), null, "manual");
            // Wait for the handshake so an unreachable address is reported as a failure
            // instead of looking like a usable connection.
            return ws.connectBlocking(5, TimeUnit.SECONDS) && ws.isOpen();
        } catch (final Exception e) {
            Log.w(TAG, "manual connect failed", e);
            return false;
        }
    }

    /** Open an outbound connection to a discovered peer; on failure the dialing flag is
     *  cleared so a later attempt can proceed. */
    private void dial(final String deviceId, final String host, final int port, final String via) {
        try {
            final WebSocketClient ws = new Client(new URI("ws://" + host + ":" + port), deviceId, via);
            ws.connect();
        } catch (final Exception e) {
            Log.w(TAG, "dial failed", e);
            clearDialingFor(deviceId);
        }
    }

    /** Dial a discovered peer, guarded by one-dial-in-flight-at-a-time + exponential
     *  backoff. Never dials a peer already connected or one whose deviceId is not higher
     *  than ours (that peer dials us instead). */
    public void connectDiscovered(final String deviceId, final String host, final int port, final String via) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals(myDeviceId)) {
            return;
        }
        if (!running || connections.containsKey(deviceId)) {
            return;
        }
        // Only ever dial a strictly-higher deviceId. A lower one is the dialer — we stay
        // listening and its connection arrives as a normal inbound upgrade.
        if (myDeviceId.compareTo(deviceId) >= 0) {
            return;
        }
        final ReconnectState rs = reconnectState.computeIfAbsent(deviceId, LanTransport::newReconnectState);
        final long now = System.currentTimeMillis();
        // The check and the claim run under the ReconnectState monitor, which resetBackoff() also
        // holds, so only one dial per peer is in flight.
        synchronized (rs) {
            if (rs.dialing) {
                return;
            }
            if (now < rs.nextAttemptAt) {
                return;
            }
            rs.dialing = true;
            // The wait before the next attempt doubles up to the cap: 1 s, 2 s, 4 s, 8 s, 16 s,
            // then 30 s each time, because 32 s is clamped to 30 s.
            rs.nextAttemptAt = now + rs.backoffMs;
            rs.backoffMs = Math.min(rs.backoffMs * 2, RECONNECT_MAX_BACKOFF_MS);
        }
        dial(deviceId, host, port, via);
    }

    private static ReconnectState newReconnectState(final String deviceId) {
        return new ReconnectState();
    }

    private void clearDialingFor(final String deviceId) {
        if (deviceId == null) {
            return;
        }
        final ReconnectState rs = reconnectState.get(deviceId);
        if (rs != null) {
            rs.dialing = false;
        }
    }

    /** Seed/refresh a peer entry with whatever identity is known before any connection
     *  exists; a later hello refreshes it via noteHello. A null or our-own id is ignored, and
     *  an empty/null field never clobbers a known value. */
    public void notePeerCandidate(final String deviceId, final String role, final String name,
        final String via, final String address) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals(myDeviceId)) {
            return;
        }
        final PeerInfo p = peers.computeIfAbsent(deviceId, PeerInfo::new);
        if (role != null && !role.isEmpty()) {
            p.role = role;
        }
        if (name != null && !name.isEmpty()) {
            p.name = name;
        }
        if (p.via == null) {
            p.via = via; // only the first discovery path wins
        }
        if (p.address == null) {
            p.address = address;
        }
        p.lastSeen = System.currentTimeMillis();
    }

    /** Store a verified peer's announced version, role and name. Called from {@code onText}
     *  only after the frame's signature was verified. A missing/empty body field leaves the
     *  prior value untouched. */
    private void noteHello(final JSONObject frame) {
        final JSONObject body = frame.optJSONObject("body");
        final String from = frame.optString("from", "");
        if (body == null || from.isEmpty()) {
            return;
        }
        final String ver = body.optString("ver", "");
        if (!ver.isEmpty()) {
            // The version is stored even when no PeerInfo entry exists.
            peerVersions.put(from, ver);
        }
        final String role = body.optString("role", "");
        final String name = body.optString("name", "");
        // Only an entry that already exists is updated. For the first hello, attach() creates the
        // entry before this runs.
        final PeerInfo p = peers.get(from);
        if (p == null) {
            return;
        }
        if (!role.isEmpty()) {
            p.role = role;
        }
        if (!name.isEmpty()) {
            p.name = name;
        }
    }

    /** Handle a verified inbound pong: refresh liveness, settle a pending ping() future if
     *  the nonce matches, and clear the in-flight keepalive miss counter. */
    private void notePong(final String fromDeviceId, final JSONObject frame) {
        final PeerConn conn = connections.get(fromDeviceId);
        if (conn == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        final PeerInfo p = peers.get(fromDeviceId);
        if (p != null) {
            p.lastSeen = now;
        }
        final JSONObject body = frame.optJSONObject("body");
        final long n = body == null ? -1L : body.optLong("n", -1L);
        // Nonces start at 1 because of incrementAndGet, so -1 marks a pong without a usable n.
        final PendingPing pp = n >= 0 ? conn.pending.remove(n) : null;
        if (pp != null) {
            pp.future.complete(now - pp.sentAt);
        }
        // ping() and the keepalive share one nonce counter, so a single pong settles at most one
        // of the two.
        final Long keepaliveNonce = conn.pendingKeepaliveNonce;
        if (keepaliveNonce != null && keepaliveNonce.longValue() == n) {
            conn.pendingKeepaliveNonce = null;
            conn.missedKeepalives = 0;
        }
    }

    /** Round-trip a ping to a peer over their established socket. Resolves with the measured
     *  RTT in ms, or null when: the peer has no open connection, the socket write fails, or
     *  they don't pong within PING_TIMEOUT_MS. Never throws/rejects. */
    public CompletableFuture<Long> ping(final String deviceId) {
        final PeerConn conn = connections.get(deviceId);
        if (conn == null) {
            return CompletableFuture.completedFuture(null);
        }
        return sendPing(conn, new CompletableFuture<>());
    }

    private CompletableFuture<Long> sendPing(final PeerConn conn, final CompletableFuture<Long> out) {
        final long n = conn.nonceSeq.incrementAndGet();
        final long sentAt = System.currentTimeMillis();
        // Registered before sending, so a pong that arrives before send() returns still finds its
        // entry.
        conn.pending.put(n, new PendingPing(sentAt, out));
        try {
            final JSONObject body = new JSONObject();
            body.put("n", n);
            conn.socket.send(newSignedFrame("ping", body, sentAt).toString());
        } catch (final Exception e) {
            conn.pending.remove(n);
            out.complete(null);
            return out;
        }
        // Whichever of the pong or this timer removes the entry first completes the future; the
        // other finds nothing.
        scheduler.schedule(() -> {
            final PendingPing pp = conn.pending.remove(n);
            if (pp != null) {
                pp.future.complete(null);
            }
        }, PING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return out;
    }

    public synchronized void stop() {
        // Cleared first, so callbacks from the sockets closed below return early in onSocketClosed
        // and onText.
        running = false;
        final ScheduledFuture<?> k = keepalive;
        keepalive = null;
        if (k != null) {
            k.cancel(false);
        }
        // This uses the WebSocket overload, so no onPeerChanged(false) is reported for these
        // peers.
        for (final PeerConn c : connections.values()) {
            closeQuietly(c.socket);
        }
        connections.clear();
        socketOwners.clear();
        peers.clear();
        peerVersions.clear();
        dropCounts.clear();
        reconnectState.clear();
        for (final ScheduledFuture<?> f : pendingHello.values()) {
            f.cancel(false);
        }
        pendingHello.clear();
        final WebSocketServer s = server;
        // Nulled before stopping, so a late Server.onError no longer matches this server and
        // leaves boundPort alone.
        server = null;
        if (s != null) {
            try {
                // Waits up to 200 ms for the server to close.
                s.stop(200);
            } catch (final Exception e) {
                Log.w(TAG, "server stop", e);
            }
        }
    }

    public void shutdown() {
        stop();
        // shutdownNow ends the scheduler for good, so a later start() would have its keepalive
        // scheduling rejected.
        scheduler.shutdownNow();
    }

    /** Bind a socket to a verified peer id. When a connection to that peer already exists,
     *  the one oriented by the lower-id-dials rule (or our own manual dial) wins. The map
     *  writes happen under attachLock; listener.onPeerChanged is called outside of it. */
    private void attach(final String deviceId, final WebSocket conn, final String via) {
        // Cancelled before any check, so the hello timeout can never later count a drop for this
        // socket, whether it is attached or closed here.
        cancelHelloTimeout(conn);
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals(myDeviceId)) {
            closeQuietly(conn);
            return;
        }
        synchronized (attachLock) {
            final PeerConn existing = connections.get(deviceId);
            // A repeated hello on an already attached socket changes nothing and does not notify
            // the listener again.
            if (existing != null && existing.socket == conn) {
                return; // same socket, already attached
            }
            final boolean weAreLower = myDeviceId.compareTo(deviceId) < 0;
            final boolean newIsClient = conn instanceof WebSocketClient;
            // A manual dial of ours counts as the correctly oriented connection regardless of ids.
            final boolean viaIsOurDial = "manual".equals(via) && newIsClient;
            // Does the new connection agree with the lower-id-dials rule?
            final boolean newAgreesWithRule = viaIsOurDial || newIsClient == weAreLower;
            if (existing != null) {
                final boolean existingIsClient = existing.socket instanceof WebSocketClient;
                final boolean existingAgreesWithRule = existingIsClient == weAreLower;
                // The existing socket is kept only when it follows the rule and the new one does
                // not. In every other case the newer socket replaces it. Example with our id "a"
                // and peer "b": we are lower, so our outbound client agrees with the rule and an
                // inbound socket from "b" does not.
                if (newAgreesWithRule || !existingAgreesWithRule) {
                    socketOwners.remove(existing.socket);
                    // Two-argument remove, so a PeerConn that another thread put for this id since
                    // the read above is left in place.
                    connections.remove(deviceId, existing);
                    closeQuietly(existing.socket);
                } else {
                    closeQuietly(conn); // reject the misoriented duplicate, keep existing
                    return;
                }
            }
            // Register while still holding attachLock — only the map writes, never the listener.
            final PeerConn pc = new PeerConn(deviceId, conn);
            connections.put(deviceId, pc);
            socketOwners.put(conn, deviceId);
        }
        // Runs outside attachLock, so the listener callback never runs while the lock is held.
        final PeerInfo p = peers.computeIfAbsent(deviceId, PeerInfo::new);
        if (p.via == null) {
            p.via = via;
        }
        p.address = remoteAddressOf(conn);
        p.lastSeen = System.currentTimeMillis();
        // A completed attach clears the dialing flag and restarts backoff at 1 s for this peer.
        resetBackoff(deviceId);
        listener.onPeerChanged(deviceId, true);
    }

    /** The peer's remote host address, or null when it can't be determined; never throws. */
    private static String remoteAddressOf(final WebSocket conn) {
        try {
            final InetSocketAddress a = conn.getRemoteSocketAddress();
            return (a != null && a.getAddress() != null) ? a.getAddress().getHostAddress() : null;
        } catch (final Exception ignored) {
            return null;
        }
    }

    private void resetBackoff(final String deviceId) {
        final ReconnectState rs = reconnectState.get(deviceId);
        if (rs == null) {
            return;
        }
        // Same monitor connectDiscovered() holds while claiming a dial.
        synchronized (rs) {
            rs.dialing = false;
            rs.backoffMs = RECONNECT_INITIAL_BACKOFF_MS;
            rs.nextAttemptAt = 0L;
        }
    }

    /** Close a socket, ignoring any failure. */
    private static void closeQuietly(final WebSocket conn) {
        try {
            conn.close();
        } catch (final Exception ignored) {
            // already closed / never opened
        }
    }

    private void closeQuietly(final PeerConn conn) {
        // Conditional remove, so a newer PeerConn for the same id is left in place.
        connections.remove(conn.deviceId, conn);
        socketOwners.remove(conn.socket);
        closeQuietly(conn.socket);
        listener.onPeerChanged(conn.deviceId, false);
    }

    private void scheduleHelloTimeout(final WebSocket conn) {
        final ScheduledFuture<?> handle = scheduler.schedule(
            () -> onHelloTimeout(conn), HELLO_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        pendingHello.put(conn, handle);
    }

    private void cancelHelloTimeout(final WebSocket conn) {
        final ScheduledFuture<?> h = pendingHello.remove(conn);
        if (h != null) {
            h.cancel(false);
        }
    }

    private void onHelloTimeout(final WebSocket conn) {
        pendingHello.remove(conn);
        // A socket that attached in time is left open. Only a socket still unowned is counted as a
        // drop and closed.
        if (!socketOwners.containsKey(conn)) {
            drop("malformed", null);
            closeQuietly(conn); // no valid hello arrived in time
        }
    }

    private void onSocketClosed(final WebSocket conn) {
        cancelHelloTimeout(conn);
        if (!running) {
            return;
        }
        final String deviceId = socketOwners.remove(conn);
        if (deviceId == null) {
            return;
        }
        final PeerConn current = connections.get(deviceId);
        // The peer may already hold a newer socket. Only the close of the current socket reports
        // the peer down.
        if (current == null || current.socket != conn) {
            return;
        }
        connections.remove(deviceId);
        listener.onPeerChanged(deviceId, false);
    }

    private void onText(final WebSocket conn, final String message, final String viaHint) {
        if (!running) {
            return;
        }
        final JSONObject frame;
        try {
            frame = new JSONObject(message);
        } catch (final Exception e) {
            drop("malformed", null);
            return;
        }
        final String fromField = frame.optString("from", "");
        // An empty from is treated as absent, so drops caused by this frame carry no device id.
        final String from = fromField.isEmpty() ? null : fromField;

        final Object v = frame.opt("v");
        if (!(v instanceof Number)) {
            drop("malformed", from);
            return;
        }
        // Compared as a double, so 1 and 1.0 pass while 2 or 1.5 count as a version drop. A string
        // "1" was already dropped as malformed above.
        if (((Number) v).doubleValue() != PROTOCOL_VERSION) {
            drop("version", from);
            return;
        }

        final String type = frame.optString("type", "");
        // These are instanceof checks rather than optString because optString would coerce a
        // number or boolean into a string and let a mistyped field through.
        if (!(frame.opt("from") instanceof String)
            || from == null
            || !(frame.opt("biz") instanceof String)
            || frame.optString("biz", "").isEmpty()
            || !isNonNegativeInteger(frame.opt("seq"))
            || !isInteger(frame.opt("ts"))
            || !LanFrameCodec.isWellFormedType(type)
            || !(frame.opt("mac") instanceof String)
            || !(frame.opt("body") instanceof JSONObject)) {
            drop("malformed", from);
            return;
        }

        // An unset businessId must drop, never accept.
        final String businessId = this.businessId;
        if (businessId == null || !businessId.equals(frame.optString("biz", ""))) {
            drop("biz", from);
            return;
        }

        final long ts = frame.optLong("ts", 0);
        // Accepts timestamps up to 300,000 ms (5 minutes) on either side of the local clock. Both
        // stale and future-dated frames drop as skew.
        if (Math.abs(System.currentTimeMillis() - ts) > SKEW_MS) {
            drop("skew", from);
            return;
        }

        final boolean valid;
        try {
            valid = LanFrameCodec.verify(frame, secret);
        } catch (final Exception e) {
            // A frame whose signature can't even be checked is dropped as malformed.
            drop("malformed", from);
            return;
        }
        // Checked after verification. An unknown socket that sends a valid non-hello frame is
        // ignored, with no drop counted and no close.
        final boolean known = socketOwners.containsKey(conn);
        if (valid) {
            if (!known) {
                // Only a signature-valid hello whose device_id matches `from` and that echoes this
                // socket's challenge can establish a new connection.
                if (!"hello".equals(type)) {
                    return;
                }
                // The structural check already proved body is a JSONObject, so optJSONObject here
                // is not null.
                final JSONObject helloBody = frame.optJSONObject("body");
                final String bodyDeviceId = helloBody.optString("device_id", "");
                if (bodyDeviceId.isEmpty() || !bodyDeviceId.equals(from)
                    || !helloBody.optString("challenge", "").equals(conn.getAttachment())) {
                    return;
                }
                // An outbound Client supplies its own via. An inbound socket reuses the peer's
                // first recorded discovery path, or "inbound" when there is none.
                attach(from, conn, viaHint != null ? viaHint : viaHintFor(from));
            }
        } else {
            drop("badmac", from);
            // A bad signature closes only a socket not yet bound to a peer. An attached connection
            // stays open and just loses the frame.
            if (!known) {
                closeQuietly(conn);
            }
            return;
        }

        // Runs after attach, so even the first hello refreshes lastSeen on the entry that attach
        // created.
        final PeerInfo peer = peers.get(from);
        if (peer != null) {
            peer.lastSeen = System.currentTimeMillis();
        }

        if ("ping".equals(type)) {
            sendPong(conn, frame);
            return;
        }
        if ("pong".equals(type)) {
            notePong(from, frame);
            return;
        }
        // hello: record the peer's verified role/name; only a hello carrying a cursors
        // object is forwarded to the listener.
        if ("hello".equals(type)) {
            noteHello(frame);
            final JSONObject helloBody = frame.optJSONObject("body");
            if (helloBody == null || !(helloBody.opt("cursors") instanceof JSONObject)) {
                return;
            }
        }
        listener.onFrame(frame);
    }

    /** Reply to a ping, echoing the ping's nonce `n` back in the pong's body. */
    private void sendPong(final WebSocket conn, final JSONObject ping) {
        try {
            final JSONObject body = new JSONObject();
            final JSONObject pingBody = ping.optJSONObject("body");
            if (pingBody != null && pingBody.has("n")) {
                body.put("n", pingBody.opt("n"));
            }
            conn.send(newSignedFrame("pong", body, System.currentTimeMillis()).toString());
        } catch (final Exception e) {
            Log.w(TAG, "pong failed", e);
        }
    }

    /** Keepalive tick: prune stale peers and ping every connected peer. A keepalive ping
     *  still unanswered at the next tick counts as a miss; after KEEPALIVE_MISS_LIMIT misses
     *  the connection is closed. The pending flag is read before this tick's own ping sets it. */
    private void keepaliveTick() {
        if (!running) {
            return;
        }
        forgetStalePeers();
        for (final PeerConn c : connections.values()) {
            // Example: tick 1 sends nonce 1. At tick 2 it is still pending, so misses become 1 and
            // nonce 2 replaces it. At tick 3 misses reach 2 and the socket closes, about 30 s
            // after the first unanswered ping. A late pong for nonce 1 no longer matches.
            final boolean alreadyAwaitingResponse = c.pendingKeepaliveNonce != null;
            if (alreadyAwaitingResponse) {
                c.missedKeepalives += 1;
                if (c.missedKeepalives >= KEEPALIVE_MISS_LIMIT) {
                    // This overload also removes the map entries and reports the peer down.
                    // Removing while iterating a ConcurrentHashMap is allowed.
                    closeQuietly(c);
                    continue;
                }
            }
            sendKeepalivePing(c);
        }
    }

    private void sendKeepalivePing(final PeerConn conn) {
        final long n = conn.nonceSeq.incrementAndGet();
        conn.pendingKeepaliveNonce = n;
        try {
            final JSONObject body = new JSONObject();
            body.put("n", n);
            conn.socket.send(newSignedFrame("ping", body, System.currentTimeMillis()).toString());
        } catch (final Exception ignored) {
            // counted as a miss on the next tick
        }
    }

    private void forgetStalePeers() {
        final long cutoff = System.currentTimeMillis() - PEER_FORGET_MS;
        for (final Map.Entry<String, PeerInfo> e : peers.entrySet()) {
            if (connections.containsKey(e.getKey())) {
                continue;
            }
            // Only unconnected peers are pruned, 30 min (1,800,000 ms) after they were last seen
            // or discovered.
            if (e.getValue().lastSeen <= cutoff) {
                peers.remove(e.getKey(), e.getValue());
                peerVersions.remove(e.getKey());
                // Dropping the reconnect state also resets that peer's backoff to its initial
                // value.
                reconnectState.remove(e.getKey());
            }
        }
    }

    private void drop(final String reason, final String deviceId) {
        // A new reason starts at 1, and stop() clears all counts.
        dropCounts.merge(reason, 1, Integer::sum);
        listener.onDropped(reason, deviceId);
    }

    private String viaHintFor(final String deviceId) {
        final PeerInfo p = peers.get(deviceId);
        return (p != null && p.via != null) ? p.via : "inbound";
    }

    private JSONObject newSignedFrame(final String type, final JSONObject body, final long ts) throws JSONException {
        // seq is always 0.
        final JSONObject frame = new JSONObject();
        frame.put("v", PROTOCOL_VERSION);
        frame.put("from", myDeviceId);
        frame.put("biz", businessId);
        frame.put("seq", 0);
        frame.put("ts", ts);
        frame.put("type", type);
        frame.put("body", body);
        // Signed last, after every field it covers has been set.
        LanFrameCodec.sign(frame, secret);
        return frame;
    }

    /** Our signed hello, echoing the challenge the peer issued for this socket. */
    private void sendBootstrapHello(final WebSocket conn, final String challenge) {
        try {
            final JSONObject body = new JSONObject();
            body.put("device_id", myDeviceId);
            body.put("challenge", challenge);
            conn.send(newSignedFrame("hello", body, System.currentTimeMillis()).toString());
        } catch (final Exception e) {
            // peer may have closed between onOpen and here
            Log.w(TAG, "bootstrap hello failed", e);
        }
    }

    private boolean trySend(final WebSocket conn, final String text) {
        try {
            conn.send(text);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    // Integer checks for wire-format validation: any integral number within the
    // exactly representable double range (|v| <= 2^53 - 1) counts.
    private static boolean isInteger(final Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return true;
        }
        if (!(v instanceof Number)) {
            return false;
        }
        final double d = ((Number) v).doubleValue();
        // MAX_SAFE is 2^53 - 1. For example, 3.0 passes while 3.5 and 1e16 fail.
        // Integer and Long values pass whatever their size.
        return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) <= LanFrameCodec.MAX_SAFE;
    }

    private static boolean isNonNegativeInteger(final Object v) {
        return isInteger(v) && ((Number) v).doubleValue() >= 0;
    }
}
