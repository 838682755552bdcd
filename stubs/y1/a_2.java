// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package y1;

public interface a_2 {
    void a(Object result);
}
