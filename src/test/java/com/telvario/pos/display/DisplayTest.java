package com.telvario.pos.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.telvario.pos.AppHarness;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayTest.RecordingWebView.class)
public class DisplayTest {
    /** Keeps every script the screen's WebView evaluates, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private AppHarness app;

    @Before
    public void setUp() {
        RecordingWebView.scripts.clear();
        app = AppHarness.start();
    }

    private JSObject call(String method, String json) {
        return app.call("TelvarioDisplay", method, json).await();
    }

    private static Presentation screen() {
        return (Presentation) ShadowDialog.getLatestDialog();
    }

    /** The screen page's side: TelvarioDisplayHost.post(json). */
    private static void screenSays(Presentation p, String json) throws Exception {
        WebView web = (WebView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        Object host = shadowOf(web).getJavascriptInterface("TelvarioDisplayHost");
        Method post = host.getClass().getMethod("post", String.class);
        post.setAccessible(true);
        post.invoke(host, json);
        AppHarness.idle();
    }

    @Test
    public void statusFollowsAttachChangeAndRemoval() {
        AppHarness.Answer events = app.call("TelvarioDisplay", "addListener", "{eventName:'display'}");
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        assertTrue(events.await(1).optBoolean("available"));
        JSObject status = call("status", "{}");
        assertTrue(status.optBoolean("available"));
        assertFalse(status.optBoolean("showing"));
        assertEquals(800, status.optInt("width"));
        assertTrue(status.has("name"));

        ShadowDisplayManager.changeDisplay(id, "w1024dp-h600dp");
        assertEquals(1024, events.await(2).optInt("width"));
        ShadowDisplayManager.removeDisplay(id);
        assertFalse(events.await(3).optBoolean("available"));
    }

    @Test
    public void showWithoutADisplayIsRefused() {
        assertEquals("NO_DISPLAY", app.call("TelvarioDisplay", "show", "{}").awaitError().optString("code"));
    }

    @Test
    public void postsWaitForHelloThenGoStraightThroughAndMessagesReachJs() throws Exception {
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        call("post", "{json:'{\"type\":\"cart\",\"n\":1}'}");
        JSObject shown = call("show", "{}");
        assertTrue(shown.optBoolean("showing"));
        Presentation p = screen();
        assertTrue(p.isShowing());
        assertEquals(id, p.getDisplay().getDisplayId());
        assertEquals("http://localhost/display/screen",
                shadowOf((WebView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

        // frames posted before the page's hello are held, then delivered in order
        call("post", "{json:'{\"type\":\"cart\",\"n\":2}'}");
        call("post", "{json:'{\"type\":\"cart\",\"n\":3}'}");
        assertTrue(RecordingWebView.scripts.isEmpty());
        AppHarness.Answer messages = app.call("TelvarioDisplay", "addListener", "{eventName:'message'}");
        screenSays(p, "{\"type\":\"hello\"}");
        assertEquals(Arrays.asList(DisplayRelay.jsCall("{\"type\":\"cart\",\"n\":2}"),
                DisplayRelay.jsCall("{\"type\":\"cart\",\"n\":3}")), RecordingWebView.scripts);
        call("post", "{json:'{\"type\":\"cart\",\"n\":4}'}");
        assertEquals(DisplayRelay.jsCall("{\"type\":\"cart\",\"n\":4}"), RecordingWebView.scripts.get(2));

        // every screen message reaches JS
        screenSays(p, "{\"type\":\"tip\",\"amount\":2}");
        assertEquals("{\"type\":\"hello\"}", messages.await(1).optString("json"));
        assertEquals("{\"type\":\"tip\",\"amount\":2}", messages.await(2).optString("json"));

        // a reload makes the page say hello again before frames go through
        call("show", "{reload:true}");
        call("post", "{json:'{\"type\":\"cart\",\"n\":5}'}");
        assertEquals(3, RecordingWebView.scripts.size());
        screenSays(p, "{\"type\":\"hello\"}");
        assertEquals(DisplayRelay.jsCall("{\"type\":\"cart\",\"n\":5}"), RecordingWebView.scripts.get(3));
    }

    @Test
    public void theScreenComesBackWhileWantedAndStaysHiddenOnceHidden() {
        int a = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        int b = ShadowDisplayManager.addDisplay("w640dp-h480dp");
        call("show", "{}");
        Presentation first = screen();
        assertEquals(a, first.getDisplay().getDisplayId());

        // Android dismisses it: it comes back by itself
        first.dismiss();
        AppHarness.idle();
        Presentation second = screen();
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        // its display goes; on resume the screen is brought back on the other one
        ShadowDisplayManager.removeDisplay(a);
        AppHarness.idle();
        assertFalse(second.isShowing());
        app.controller.pause().resume();
        assertEquals(b, screen().getDisplay().getDisplayId());
        assertTrue(screen().isShowing());

        // hidden: neither a resume nor an attached display brings it back
        assertFalse(call("hide", "{}").optBoolean("showing"));
        app.controller.pause().resume();
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        AppHarness.idle();
        assertFalse(screen().isShowing());
    }

    @Test
    public void relayBoundsTheQueueAndResetsOnReload() {
        DisplayRelay relay = new DisplayRelay();
        for (int i = 0; i <= DisplayRelay.MAX_QUEUED; i++) assertTrue(relay.post("{\"n\":" + i + "}").isEmpty());
        assertEquals(DisplayRelay.MAX_QUEUED, relay.queued());
        assertTrue(relay.onScreenMessage("{\"type\":\"tip\"}").isEmpty());
        assertTrue(relay.onScreenMessage("not json").isEmpty());
        List<String> flushed = relay.onScreenMessage("{\"type\":\"hello\"}");
        assertEquals(DisplayRelay.MAX_QUEUED, flushed.size());
        assertEquals("{\"n\":1}", flushed.get(0));
        assertTrue(relay.onScreenMessage("{\"type\":\"hello\"}").isEmpty());
        assertEquals(1, relay.post("{}").size());
        relay.reset();
        assertFalse(relay.isReady());
        assertTrue(relay.post("{}").isEmpty());
        assertTrue(relay.post(null).isEmpty());
    }
}
