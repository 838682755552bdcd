// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package s2;

public interface a_2 {
}
