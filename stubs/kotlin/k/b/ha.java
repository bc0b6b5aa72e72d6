// Stand-in for the obfuscated holder kotlin.k.b.ha: only its nested type h is named, as the type of
// SizeLineParser's sizeRef parameter, which the code never reads.
package kotlin.k.b;

public class ha {
    public static class h {
    }
}
