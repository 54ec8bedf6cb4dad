/*
 * Stand-in for AndroidX Core's notification compat class and its builder, under the shrunk names
 * the code uses; no registry serves those names. The builder hands on to the platform's
 * Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public final class l_2 {

    private l_2() {
    }

    /** The notification builder. */
    public static final class e_2 {

        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public e_2 t(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Content title. */
        public e_2 j(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public e_2 i(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Sound, for devices without notification channels. */
        @SuppressWarnings("deprecation")
        public e_2 u(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** Priority, for devices without notification channels (1: high). */
        @SuppressWarnings("deprecation")
        public e_2 r(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Whether a tap dismisses the notification. */
        public e_2 e(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** What a tap opens. */
        public e_2 h(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }
}
