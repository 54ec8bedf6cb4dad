/*
 * Stand-in for AndroidX Core's window insets compat class and its types, under the shrunk names
 * the code uses; no registry serves those names. It hands on to the platform's WindowInsets.
 */
package b0;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class k1_2 {

    /** The insets once consumed: nothing is passed on to the view's children. */
    public static final k1_2 b = new k1_2(WindowInsets.CONSUMED);

    final WindowInsets insets;

    k1_2(WindowInsets insets) {
        this.insets = insets;
    }

    /** The insets of the given types. */
    public s.f_2 f(int typeMask) {
        Insets typeInsets = insets.getInsets(typeMask);
        return new s.f_2(typeInsets.left, typeInsets.top, typeInsets.right, typeInsets.bottom);
    }

    /** The inset types. */
    public static final class p_2 {

        private p_2() {
        }

        /** The system bars: status, navigation and caption bars. */
        public static int f() {
            return WindowInsets.Type.systemBars();
        }

        /** The display cutout. */
        public static int a() {
            return WindowInsets.Type.displayCutout();
        }
    }
}
