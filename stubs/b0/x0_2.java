/*
 * Stand-in for AndroidX Core's view compat class, under the shrunk name the code uses; no registry
 * serves that name. It hands on to the platform's View.
 */
package b0;

import android.view.View;

import java.util.function.BiFunction;

public final class x0_2 {

    private x0_2() {
    }

    /** Sets the listener that is given the view's window insets, and returns the insets to pass on. */
    public static void R(View view, BiFunction<View, k1_2, k1_2> listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.apply(v, new k1_2(insets)).insets);
    }
}
