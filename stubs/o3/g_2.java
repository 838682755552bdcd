// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package o3;

public class g_2 {
}
