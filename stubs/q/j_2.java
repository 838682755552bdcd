// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package q;

public interface j_2 {
    Object b(i_2 completer);
}
