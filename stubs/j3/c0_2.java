// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package j3;

public class c0_2 {
}
