package com.telvario.pos.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the LAN jobs rest on: the signed form of a frame, frame types, TXT records. */
@RunWith(RobolectricTestRunner.class)
public class LanRulesTest {

    @Test
    public void macIsTheDocumentedHmacOfTheCanonicalFormWhateverTheKeyOrder() throws Exception {
        JSONObject frame = new JSONObject("{\"v\":1,\"from\":\"a\",\"biz\":\"b\",\"seq\":0,\"ts\":5,"
                + "\"type\":\"ping\",\"to\":\"x\",\"body\":{\"z\":[true,null,\"\u00e9\\n\\u0001\"],\"a\":3.0,\"p\":12.50}}");
        LanFrameCodec.sign(frame, "k");
        String canonical = "{\"biz\":\"b\",\"body\":{\"a\":3,\"p\":12.5,\"z\":[true,null,\"\u00e9\\n\\u0001\"]},"
                + "\"from\":\"a\",\"seq\":0,\"ts\":5,\"type\":\"ping\",\"v\":1}";
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec("k".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte x : hmac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", x));
        }
        assertEquals(hex.toString(), frame.getString("mac"));

        // The same fields in another order, as a peer re-serialises them, still verify.
        JSONObject reordered = new JSONObject("{\"body\":{\"p\":12.5,\"a\":3,\"z\":[true,null,\"\u00e9\\n\\u0001\"]},"
                + "\"type\":\"ping\",\"ts\":5,\"seq\":0,\"biz\":\"b\",\"from\":\"a\",\"v\":1}");
        reordered.put("mac", frame.getString("mac"));
        assertTrue(LanFrameCodec.verify(reordered, "k"));
        assertFalse(LanFrameCodec.verify(reordered, "k2"));
        for (String field : new String[] {"v", "from", "biz", "seq", "ts", "type", "body"}) {
            JSONObject tampered = new JSONObject(frame.toString());
            boolean number = "v".equals(field) || "seq".equals(field) || "ts".equals(field);
            tampered.put(field, number ? 2 : new JSONObject());
            assertFalse(field, LanFrameCodec.verify(tampered, "k"));
        }
        // A missing field or an integer beyond what a JS number holds can't be checked.
        for (String bad : new String[] {"{\"v\":1}", frame.toString().replace("\"ts\":5", "\"ts\":9007199254740993")}) {
            try {
                LanFrameCodec.verify(new JSONObject(bad), "k");
                fail(bad);
            } catch (Exception expected) {
                // counted as malformed by the transport
            }
        }
    }

    @Test
    public void wellFormedTypesAreShortLowerCaseNames() {
        for (String ok : new String[] {"hello", "ping", "pong", "order.created", "kds:ticket-2", "a_b"}) {
            assertTrue(ok, LanFrameCodec.isWellFormedType(ok));
        }
        for (String odd : new String[] {null, "", "Order", "a b", "a..b", ".a", "a-", "x".repeat(33)}) {
            assertFalse(odd, LanFrameCodec.isWellFormedType(odd));
        }
    }

    @Test
    public void txtRecordsRoundTripAndParseRejectsOrDefaults() {
        Map<String, String> txt = LanTxt.build("d", "b", "kds", null, "1.2", 47421);
        LanTxt.Peer p = LanTxt.parse(LanTxt.fromBytes(LanTxt.toBytes(txt)));
        assertEquals("d", p.deviceId);
        assertEquals("b", p.businessId);
        assertEquals("kds", p.role);
        assertEquals("", p.name);
        assertEquals("1.2", p.appVersion);
        assertEquals(47421, p.port);

        txt.put("role", "POS");
        txt.put("port", "x");
        p = LanTxt.parse(txt);
        assertEquals("both", p.role);
        assertEquals(0, p.port);
        for (String key : new String[] {"dev", "biz"}) {
            Map<String, String> missing = LanTxt.build("d", "b", "pos", "n", "v", 1);
            missing.put(key, "");
            assertNull(key, LanTxt.parse(missing));
            missing.remove(key);
            assertNull(key, LanTxt.parse(missing));
        }
    }
}
