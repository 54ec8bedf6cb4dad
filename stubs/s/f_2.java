/*
 * Stand-in for AndroidX Core's insets class, under the shrunk name the code uses; no registry
 * serves that name. It holds the four sides of platform Insets.
 */
package s;

public final class f_2 {

    /** Left, top, right and bottom, in pixels. */
    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public f_2(int left, int top, int right, int bottom) {
        a = left;
        b = top;
        c = right;
        d = bottom;
    }
}
