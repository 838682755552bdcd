/*
 * Serves two callback interfaces with one pair of untyped fields. The plugin constructor fills
 * them with a plugin and a call for a, which casts them back. The Executor constructor fills them
 * with an executor and a block for b. Calling a method on an instance built by the other
 * constructor fails its casts.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

import i1.p_2;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import t2.h;

public final class PluginExecutorCallback implements y1.a_2, q.j_2 {
    public final int mode;
    public final Object call;
    public final Object executor;

    public PluginExecutorCallback(CapacitorUpdaterPlugin capacitorUpdaterPlugin, PluginCall pluginCall, int mode) {
        this.mode = mode;
        this.executor = capacitorUpdaterPlugin;
        this.call = pluginCall;
    }

    @Override
    public void a(Object result) {
        CapacitorUpdaterPlugin.handleCallResult((CapacitorUpdaterPlugin) this.executor, (PluginCall) this.call, (z1.a_2) result);
    }

    // Hands the block to the executor together with the completer.
    @Override
    public Object b(q.i_2 completer) {
        Executor executor = (Executor) this.executor;
        h block = (h) this.call;
        // One flag, starting false, is shared by the listener built below and the task given to
        // the executor.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        p_2 cancelListener = new p_2(cancelled, 1);
        q.h future = completer.c;
        // The listener is attached only when the completer holds a non-null future.
        if (future != null) {
            future.a(cancelListener, i1.l_2.INSTANCE);
        }
        executor.execute(new com.getcapacitor.cordova.a_2(cancelled, completer, (s2.a_2) block));
        return f2.i_2.a;
    }

    public PluginExecutorCallback(Executor executor, s2.a_2 block) {
        this.mode = 3;
        this.executor = executor;
        this.call = (h) block;
    }
}
