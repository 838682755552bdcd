// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package q;

public class i_2 {
    public h c;
}
