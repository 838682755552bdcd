package com.telvario.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplayManager;

/** The app's start: MainActivity registers the three plugins, the bridge loads them, and a call reaches each. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startLoadsThePluginsAndTheirLifecycle() {
        AppHarness app = AppHarness.start();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // printer and LAN plugins bound their services on load
        assertEquals(2, shadowApp.getBoundServiceConnections().size());

        JSObject info = app.call("TelvarioPrinter", "getInfo", "{}").await();
        assertEquals(3, info.optInt("version"));
        assertTrue(app.call("TelvarioLan", "vendorInfo", "{}").await().has("manufacturer"));
        assertEquals(false, app.call("TelvarioDisplay", "status", "{}").await().optBoolean("available", true));
        assertEquals("UNIMPLEMENTED", app.call("TelvarioNope", "x", "{}").awaitError().optString("code"));

        // the display plugin listens for displays
        AppHarness.Answer display = app.call("TelvarioDisplay", "addListener", "{eventName:'display'}");
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        assertTrue(display.await().optBoolean("available"));

        // destroy reaches the plugins: they unbind their services
        app.controller.pause().stop().destroy();
        assertEquals(2, shadowApp.getUnboundServiceConnections().size());
    }
}
