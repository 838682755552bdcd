package com.telvario.pos.lan;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs and checks LAN frames with the business secret.
 *
 * ## Signed form (the web app signs the same way)
 *
 * The mac covers the seven fields {@code v, from, biz, seq, ts, type, body}, written as one
 * canonical JSON text with no whitespace:
 *
 * - An object is written with its keys sorted by UTF-16 code units (JS's default sort), as
 *   {@code {"key":value,...}}. The frame itself is reduced to the seven keys first, so "mac" and
 *   any other key are left out; all seven must be present.
 * - An array keeps its order: {@code [a,b,...]}.
 * - A string is quoted as JSON.stringify quotes it: {@code \"}, {@code \\}, {@code \b},
 *   {@code \f}, {@code \n}, {@code \r}, {@code \t}, other code units below 0x20 and lone
 *   surrogates as {@code \}{@code u} with four lower-case hex digits; everything else as is.
 * - A whole number (3.0 counts as 3) must lie within ±(2^53 - 1), the integers a JS number
 *   holds exactly, and is written in plain decimal; a larger one can't be signed (sign and verify
 *   throw). A fraction is written in plain decimal with the fewest digits that give the number
 *   back, as JS's String(n) writes it for 1e-7 <= |n| < 1e21 (12.5, 0.1).
 * - true, false and null are written as such.
 *
 * For example {@code {"v":1,"from":"a","biz":"b","seq":0,"ts":5,"type":"ping","body":{"n":1}}}
 * is signed as {@code {"biz":"b","body":{"n":1},"from":"a","seq":0,"ts":5,"type":"ping","v":1}}.
 *
 * mac = HMAC-SHA256, keyed with the secret's UTF-8 bytes (an empty secret can't sign), over the
 * canonical text's UTF-8 bytes, written as 64 lower-case hex digits.
 */
public final class LanFrameCodec {
  private LanFrameCodec() {}

  private static final String[] SIGNED = {"v", "from", "biz", "seq", "ts", "type", "body"};
  // 2^53 - 1, the largest integer a JS number holds exactly.
  static final double MAX_SAFE = 9.007199254740991E15;
  // Lower-case letters and digits in runs joined by single '.', '_', ':' or '-', up to 32 chars.
  private static final Pattern TYPE_RE = Pattern.compile("^[a-z0-9]+(?:[._:-][a-z0-9]+)*$");
  private static final int TYPE_MAX = 32;
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /** Put the mac of the frame's signed fields under {@code secret} into "mac". */
  public static void sign(JSONObject frame, String secret) throws JSONException {
    frame.put("mac", mac(frame, secret));
  }

  /**
   * True only when "mac" matches the frame's signed fields under {@code secret}. Throws when the
   * frame can't be checked (a signed field missing, a number outside the signed form, no secret).
   */
  public static boolean verify(JSONObject frame, String secret) throws JSONException {
    String expected = mac(frame, secret);
    String given = frame.getString("mac");
    // Constant-time compare, so the time taken does not tell how much of the mac matched.
    return MessageDigest.isEqual(
      expected.getBytes(StandardCharsets.UTF_8),
      given.getBytes(StandardCharsets.UTF_8)
    );
  }

  /** hello, ping, pong and the app's own types: a short lower-case name (see TYPE_RE). */
  public static boolean isWellFormedType(String type) {
    return type != null && type.length() <= TYPE_MAX && TYPE_RE.matcher(type).matches();
  }

  private static String mac(JSONObject frame, String secret) throws JSONException {
    JSONObject signed = new JSONObject();
    // get throws for a missing field.
    for (String k : SIGNED) signed.put(k, frame.get(k));
    StringBuilder sb = new StringBuilder();
    write(sb, signed);
    byte[] digest;
    try {
      Mac hmac = Mac.getInstance("HmacSHA256");
      hmac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      digest = hmac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException("HmacSHA256 failed", e);
    }
    char[] out = new char[digest.length * 2];
    for (int i = 0; i < digest.length; i++) {
      out[2 * i] = HEX[(digest[i] >> 4) & 0xF];
      out[2 * i + 1] = HEX[digest[i] & 0xF];
    }
    return new String(out);
  }

  private static void write(StringBuilder sb, Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject o = (JSONObject) value;
      List<String> keys = new ArrayList<>();
      for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
      // String.compareTo orders by UTF-16 code units, like JS's default sort.
      Collections.sort(keys);
      sb.append('{');
      for (int i = 0; i < keys.size(); i++) {
        if (i > 0) sb.append(',');
        quote(sb, keys.get(i));
        sb.append(':');
        write(sb, o.get(keys.get(i)));
      }
      sb.append('}');
    } else if (value instanceof JSONArray) {
      JSONArray a = (JSONArray) value;
      sb.append('[');
      for (int i = 0; i < a.length(); i++) {
        if (i > 0) sb.append(',');
        write(sb, a.get(i));
      }
      sb.append(']');
    } else if (value instanceof String) {
      quote(sb, (String) value);
    } else if (value instanceof Integer || value instanceof Long) {
      long l = ((Number) value).longValue();
      if (Math.abs((double) l) > MAX_SAFE) throw new IllegalArgumentException("not a safe integer " + l);
      sb.append(l);
    } else if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      if (d != Math.rint(d)) {
        // Double.toString gives the shortest digits; BigDecimal writes them without an exponent.
        sb.append(new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString());
        return;
      }
      if (Math.abs(d) > MAX_SAFE) throw new IllegalArgumentException("not a safe integer " + value);
      sb.append((long) d);
    } else if (value instanceof Boolean) {
      sb.append(value.toString());
    } else if (value == JSONObject.NULL) {
      sb.append("null");
    } else {
      throw new IllegalArgumentException("unsigned value " + value.getClass().getName());
    }
  }

  private static void quote(StringBuilder sb, String s) {
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          boolean lone = Character.isHighSurrogate(c)
            ? i + 1 >= s.length() || !Character.isLowSurrogate(s.charAt(i + 1))
            : Character.isLowSurrogate(c) && (i == 0 || !Character.isHighSurrogate(s.charAt(i - 1)));
          if (c < 0x20 || lone) {
            sb.append("\\u").append(HEX[c >> 12]).append(HEX[(c >> 8) & 0xF])
              .append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
          } else {
            sb.append(c);
          }
      }
    }
    sb.append('"');
  }
}
