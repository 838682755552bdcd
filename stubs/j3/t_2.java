// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package j3;

public interface t_2 {
    c0_2 a(o3.g_2 chain);
}
