// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package i1;

public enum l_2 {
    INSTANCE
}
