// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package q;

public class h {
    public void a(i1.p_2 listener, i1.l_2 executor) {}
}
