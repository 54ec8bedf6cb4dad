/*
 * Stand-in for AndroidX Core's notification manager compat class, under the shrunk name the code
 * uses; no registry serves that name. It hands on to the platform's NotificationManager.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class o_2 {

    private final NotificationManager manager;

    private o_2(NotificationManager manager) {
        this.manager = manager;
    }

    public static o_2 b(Context context) {
        return new o_2(context.getSystemService(NotificationManager.class));
    }

    /** Posts the notification under the id. */
    public void d(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
