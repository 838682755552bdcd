// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package i1;

public class f0_2 {
}
