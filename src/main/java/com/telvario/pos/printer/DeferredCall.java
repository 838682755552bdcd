/*
 * Stores an owner and six untyped arguments so that one Runnable type can replay either a
 * NetworkPrinterScanner.resolveNext step or a CapacitorUpdaterPlugin.M call later. run() casts
 * each stored field back to the type its target takes.
 */
package com.telvario.pos.printer;

import android.net.nsd.NsdManager;

import com.getcapacitor.PluginCall;

import ee.talteza.capacitor_updater.CapacitorUpdaterPlugin;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.List;

import org.json.JSONArray;

/**
 * Runnable carrying the arguments of one of two deferred calls, selected by {@code mode}:
 * a network-scanner resolve step (0) or a CapacitorUpdaterPlugin callback (other).
 */
public final class DeferredCall implements Runnable
{
    public final int mode;
    public final Object owner;
    /**
     * first to third are typed Serializable because both targets put boolean arrays, an ArrayDeque
     * or Strings there. fourth to sixth carry objects such as NsdManager or PluginCall.
     */
    public final Serializable first;
    public final Serializable second;
    public final Serializable third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    public DeferredCall(Object owner, Serializable first, Serializable second, Serializable third,
                        Object fourth, Object fifth, Object sixth, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
                // Argument types are checked only here, so a value of the wrong type surfaces as a
                // ClassCastException at run time, not at construction.
                NetworkPrinterScanner.resolveNext(owner, (boolean[]) first, (boolean[]) second,
                        (ArrayDeque) third, (NsdManager) fourth, (Runnable[]) fifth, (List) sixth);
                return;
            // Every mode other than 0 takes this branch.
            default:
                CapacitorUpdaterPlugin.M((CapacitorUpdaterPlugin) owner, (String) first, (String) second,
                        (String) third, (String) fourth, (JSONArray) fifth, (PluginCall) sixth);
                return;
        }
    }
}
