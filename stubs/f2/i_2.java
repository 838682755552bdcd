// Stand-in for an obfuscated library type the live-update fragments name: called members only.
package f2;

public class i_2 {
    public static final i_2 a = new i_2();
}
