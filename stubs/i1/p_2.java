// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package i1;

import java.util.concurrent.atomic.AtomicBoolean;

public class p_2 {
    public p_2(AtomicBoolean flag, int mode) {}
}
