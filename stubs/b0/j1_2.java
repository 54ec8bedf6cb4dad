/*
 * Stand-in for AndroidX Core's window compat class, under the shrunk name the code uses; no
 * registry serves that name. It hands on to the platform's Window.
 */
package b0;

import android.view.Window;

public final class j1_2 {

    private j1_2() {
    }

    /** Whether the window's decor view fits the system windows (false: the app lays out edge to edge). */
    public static void b(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
