// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package b2;

public interface b_2 {
}
