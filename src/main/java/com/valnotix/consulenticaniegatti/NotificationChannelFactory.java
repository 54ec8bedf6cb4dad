/*
 * Builds a bare NotificationChannel from an id, visible name and importance, setting nothing else.
 */
package com.valnotix.consulenticaniegatti;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel create(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
