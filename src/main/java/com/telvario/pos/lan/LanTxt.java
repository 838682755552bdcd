package com.telvario.pos.lan;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DNS-SD TXT record helpers.
 *
 * ## Emitted keys
 *
 * - {@code dev}  : the emitter's deviceId
 * - {@code biz}  : the emitter's businessId
 * - {@code role} : "pos" | "kds" | "both"
 * - {@code name} : human-friendly name
 * - {@code ver}  : app version string
 * - {@code port} : TCP port where the emitter is listening (decimal string)
 *
 * A peer record with a missing or empty {@code dev} or {@code biz} is
 * rejected by {@link #parse}.
 */
public final class LanTxt {
  private LanTxt() {}

  /** Canonical parsed view of a peer's TXT record. */
  public static final class Peer {
    public final String deviceId;
    public final String businessId;
    public final String role;
    public final String name;
    public final String appVersion;
    public final int port;

    public Peer(
      String deviceId,
      String businessId,
      String role,
      String name,
      String appVersion,
      int port
    ) {
      this.deviceId = deviceId;
      this.businessId = businessId;
      this.role = role;
      this.name = name;
      this.appVersion = appVersion;
      this.port = port;
    }
  }

  /**
   * Build the TXT record advertised by this device.
   *
   * @param role       "pos" | "kds" | "both"
   */
  public static Map<String, String> build(
    String deviceId,
    String businessId,
    String role,
    String name,
    String appVersion,
    int port
  ) {
    Map<String, String> m = new LinkedHashMap<>();
    m.put("dev", deviceId);
    m.put("biz", businessId);
    m.put("role", role);
    // A null name or version is stored as "". deviceId, businessId and role go in as given and
    // must be non-null, because toBytes calls getBytes on every value.
    m.put("name", name == null ? "" : name);
    m.put("ver", appVersion == null ? "" : appVersion);
    m.put("port", String.valueOf(port));
    return m;
  }

  /**
   * Parse a raw TXT bundle into a {@link Peer}. Returns null when the record
   * is missing {@code dev} or {@code biz}.
   */
  public static Peer parse(Map<String, String> raw) {
    if (raw == null) return null;
    String dev = raw.get("dev");
    String biz = raw.get("biz");
    // A missing key and an empty value are treated alike. fromBytes turns a key without a value
    // into "", so that case is rejected as well.
    if (dev == null || dev.isEmpty() || biz == null || biz.isEmpty()) return null;
    String role = raw.get("role");
    // The match is case-sensitive, so "POS" becomes "both".
    if (role == null || (!"pos".equals(role) && !"kds".equals(role) && !"both".equals(role))) {
      // Unknown role → default to "both".
      role = "both";
    }
    String name = raw.get("name");
    String ver = raw.get("ver");
    int port = 0;
    try {
      // A missing port makes parseInt(null) throw, and that is caught like any other bad value.
      // Negative numbers or numbers above 65535 are kept as parsed.
      port = Integer.parseInt(raw.get("port"));
    } catch (Exception ignored) {
      // Missing or unparseable port → the Peer is kept with port=0.
    }
    return new Peer(dev, biz, role, name == null ? "" : name, ver == null ? "" : ver, port);
  }

  /**
   * Convert a string TXT map to a {@code Map<String, byte[]>} (UTF-8 values).
   */
  public static Map<String, byte[]> toBytes(Map<String, String> txt) {
    Map<String, byte[]> out = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : txt.entrySet()) {
      out.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
    }
    return out;
  }

  /**
   * Decode a bytes-per-key TXT map into a string map for {@link #parse}.
   */
  public static Map<String, String> fromBytes(Map<String, byte[]> raw) {
    Map<String, String> out = new LinkedHashMap<>();
    if (raw == null) return out;
    for (Map.Entry<String, byte[]> e : raw.entrySet()) {
      byte[] v = e.getValue();
      // A key with no value decodes to "".
      out.put(e.getKey(), v == null ? "" : new String(v, StandardCharsets.UTF_8));
    }
    return out;
  }

  /**
   * A {@code WifiInfo.getIpAddress()} value is little-endian (LSB first): the
   * first octet is the least-significant byte.
   */
  public static byte[] littleEndianQuad(int ip) {
    byte[] quad = new byte[4];
    for (int i = 0; i < 4; i++) {
      // Byte i takes bits 8i to 8i+7. For example, 0x0101A8C0 gives C0, A8, 01, 01. The narrowing
      // cast keeps the raw bits, which is all InetAddress reads.
      quad[i] = (byte) ((ip >> (8 * i)) & 0xFF);
    }
    return quad;
  }
}
