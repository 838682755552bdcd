// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package com.getcapacitor.cordova;

import java.util.concurrent.atomic.AtomicBoolean;

public class a_2 implements Runnable {
    public a_2(AtomicBoolean flag, q.i_2 completer, s2.a_2 block) {}

    @Override
    public void run() {}
}
