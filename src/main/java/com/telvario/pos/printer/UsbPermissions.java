package com.telvario.pos.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import intents.ParcelableExtras;
import receivers.ReceiverCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USB permission lifecycle: owns the USB_PERMISSION BroadcastReceiver, the
 * device-name -> waiting callbacks map, and the PendingIntent + usb.requestPermission call.
 * Callers waiting for the same device share one system prompt.
 */
final class UsbPermissions
{
    /** Permission result for one request. */
    public interface Callback { void onResult(boolean gotPermission); }

    private static final String TAG = "TelvarioPrinter";
    /**
     * Action of the permission broadcast; request() addresses it to this package only.
     */
    static final String ACTION = "com.telvario.pos.printer.USB_PERMISSION";

    private final Context ctx;
    private final UsbManager usb;
    /** device name → callbacks awaiting that device's permission result. */
    private final Map<String, List<Callback>> waiting = new HashMap<>();
    /**
     * Guarded by this object's lock, which register() and unregister() take.
     */
    private boolean registered = false;

    public UsbPermissions(Context ctx, UsbManager usb)
    {
        this.ctx = ctx;
        this.usb = usb;
    }
    

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            if (intent == null || !ACTION.equals(intent.getAction())) return;
            // From API 33 the extra is read through ParcelableExtras; older releases use the
            // untyped getParcelableExtra.
            final UsbDevice dev = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? ParcelableExtras.deviceExtra(intent) : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // the system flag or a direct hasPermission check.
            if (dev != null && usb != null) granted = granted || usb.hasPermission(dev);

            // Callbacks are copied out under the lock and run after it is released, so a callback
            // can call request() again.
            final List<Callback> cbs = new ArrayList<>();
            synchronized(waiting)
            {
                if(dev != null)
                {
                    // Only waiters for this device name are resolved; the others keep waiting.
                    List<Callback> one = waiting.remove(dev.getDeviceName());
                    if(one != null) cbs.addAll(one);
                } 
                else
                {
                    // no device extra → resolve every waiter with this broadcast's result
                    for (List<Callback> m : waiting.values()) cbs.addAll(m);
                    waiting.clear();
                }
            }
            for (Callback cb : cbs)
            {
                // A throwing callback is logged and the remaining ones still run.
                try { cb.onResult(granted); }
                catch(Exception e) { Log.w(TAG,"usb permission callback",e); }
            }
        }
    };

    /** Register the USB_PERMISSION receiver. Idempotent; called by {@link #request}. */
    public synchronized void register()
    {
        if(registered) return;
        IntentFilter f = new IntentFilter(ACTION);
        // On API 33+ registration goes through ReceiverCompat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ReceiverCompat.registerReceiver(ctx,receiver,f);
        else 
            ctx.registerReceiver(receiver,f);
       registered = true;
    }


    /**
     * Resolve USB permission for {@code dev} and report the outcome to {@code cb}.
     * No manager or no device → false; already granted → synchronous true. Otherwise the
     * callback is queued and the first waiter for the device fires the permission request;
     * later callers for the same device wait for that one result.
     */
    public void request(UsbDevice dev, Callback cb)
    {
        // On these two paths the callback runs synchronously on the caller's thread.
        if(usb == null || dev == null) { cb.onResult(false); return; }
        if(usb.hasPermission(dev)) { cb.onResult(true); return; }
        // Registered before queuing so the result broadcast has a receiver.
        register();
        final String name = dev.getDeviceName();
        synchronized(waiting)
        {
            List<Callback> cbs = waiting.get(name);
            // A later caller for the same device joins the queue and triggers no second prompt.
            if(cbs != null) { cbs.add(cb); return; }
            cbs = new ArrayList<>();
            cbs.add(cb);
            waiting.put(name, cbs);
        }
        // setPackage makes the broadcast explicit to this app.
        Intent intent = new Intent(ACTION).setPackage(ctx.getPackageName());
        // FLAG_MUTABLE is added on API 31+: the system fills the device and the grant into it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Apps targeting API 31+ must state PendingIntent mutability or creation throws.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        try {
            // The device name's hash as request code gives each device its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not replace another device's request.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, name.hashCode(), intent, flags);
            usb.requestPermission(dev, pi);
        } catch (Exception e) {
            // Fail closed: every waiter for this device gets false.
            Log.w(TAG, "usb requestPermission refused", e);
            List<Callback> c2 = null;
            synchronized (waiting) { c2 = waiting.remove(name); }
            if (c2 != null) for (Callback c : c2) c.onResult(false);
        }
    }

    /**
     * Unregister + drain: every queued callback fires false so nothing is left waiting.
     * Idempotent. The drain runs outside the lock.
     */
    public synchronized void unregister()
    {
        if (!registered) return;
        try
        {
            ctx.unregisterReceiver(receiver);
        }
        catch (Exception ignored) {}
        registered = false;
        // Runs under this object's lock, then takes the waiting lock; request() never holds the
        // waiting lock while taking this one, so the order cannot deadlock.
        List<Callback> drained = new ArrayList<>();
        synchronized (waiting)
        {
            for (List<Callback> cbs : waiting.values()) drained.addAll(cbs);
            waiting.clear();
        }
        for (Callback cb : drained)
        {
            // Here callback exceptions are swallowed, not logged.
            try { cb.onResult(false); } catch (Exception ignored) {}
        }
    }
}
