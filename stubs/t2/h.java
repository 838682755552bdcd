// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package t2;

public class h {
}
