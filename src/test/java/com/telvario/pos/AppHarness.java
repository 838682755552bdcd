package com.telvario.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.telvario.pos.lan.LanService;
import com.telvario.pos.printer.PrinterService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app as Android would under Robolectric and plays the web app's side of the bridge:
 * a call by plugin name, method name and JSON data, answered through the PluginCall.
 */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final PrinterService printerService;
    public final LanService lanService;

    private AppHarness() {
        Application app = RuntimeEnvironment.getApplication();
        // The part Android plays: the services that bindService names are created and bound.
        printerService = bindable(app, PrinterService.class);
        lanService = bindable(app, LanService.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    public static AppHarness start() {
        return new AppHarness();
    }

    private static <T extends Service> T bindable(Application app, Class<T> type) {
        T service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    public Bridge bridge() {
        return activity.getBridge();
    }

    /** Android's part of startForegroundService: each started service gets its start command. */
    public void deliverStarts() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            String cls = i.getComponent().getClassName();
            if (cls.equals(PrinterService.class.getName())) printerService.onStartCommand(i, 0, 1);
            if (cls.equals(LanService.class.getName())) lanService.onStartCommand(i, 0, 1);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web app's call: TelvarioX.method(json). */
    public Answer call(String plugin, String method, String json) {
        Answer answer = new Answer();
        try {
            bridge().callPluginMethod(plugin, method, new PluginCall(answer, new JSObject(json)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
        return answer;
    }

    /** What the web app receives for one call: each resolved value, or the rejection. */
    public static final class Answer implements MessageHandler {
        private final List<JSObject> results = new ArrayList<>();
        private JSObject error;

        @Override
        public synchronized void sendResponseMessage(PluginCall call, JSObject data, JSObject error) {
            if (data != null) results.add(data);
            else this.error = error;
            notifyAll();
        }

        /** Waits, running the main looper meanwhile, until {@code count} answers or a rejection arrived. */
        private void waitFor(int count) {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            while (true) {
                synchronized (this) {
                    if (error != null || results.size() >= count) return;
                    if (System.nanoTime() > deadline) throw new AssertionError("no answer in time");
                    try {
                        wait(5);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                idle();
            }
        }

        /** The {@code count}th resolved value (a listener's {@code count}th event). */
        public JSObject await(int count) {
            waitFor(count);
            return result(count - 1);
        }

        public JSObject await() {
            return await(1);
        }

        /** The rejection {message, code}. */
        public JSObject awaitError() {
            waitFor(1);
            synchronized (this) {
                if (error == null) throw new AssertionError("resolved, not rejected: " + results);
                return error;
            }
        }

        public synchronized JSObject result(int index) {
            if (error != null) throw new AssertionError("rejected: " + error);
            return results.get(index);
        }

        public synchronized int count() {
            return results.size();
        }
    }
}
