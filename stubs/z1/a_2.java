// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package z1;

public class a_2 {
}
