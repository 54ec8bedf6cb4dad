/*
 * Runs the app once under Robolectric and prints what it did, steered by system properties. It
 * starts the local HTTPS recorder and launches MainActivity with its launcher intent. Then, only
 * where the matching properties are set, it delivers a second intent, a push and a new token, in
 * that order. It idles the main looper so that posted work finishes, and prints the WebView's
 * pages and scripts, the channels, the requested permission and both preference files. Last, it
 * waits for the backend's record to stop growing and prints each request.
 */
package com.valnotix.consulenticaniegatti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app in its host, Robolectric, and prints what it did (see the README):
 * -Dlaunch.KEY=VALUE are the launch intent's extras, -Dnext.KEY=VALUE those of a second intent
 * delivered to the running activity, -Dpush.KEY=VALUE the Bundle of a push delivered to
 * MyFirebaseMessagingService, -DnewToken=TOKEN a token handed to its onNewToken, with
 * -DcalendarAdminCode=CODE stored in CalendarioPrefs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Has to run before anything posts. A second start in the same JVM returns at once, so the
        // record keeps requests from earlier runs.
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // This is the package's launcher intent, so the activity starts as it would from the home
        // screen. The -Dlaunch. extras are added to it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtras(extras("launch."));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // setup() takes the activity through creation until it is resumed and visible, so the
        // launch extras have been handled before the next step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        Bundle next = extras("next.");
        // An empty Bundle means that no -Dnext. property was given, and then no second intent is
        // sent.
        if (!next.isEmpty()) {
            controller.newIntent(new Intent().putExtras(next));
        }
        Bundle push = extras("push.");
        if (!push.isEmpty()) {
            // setupService creates the service and runs its onCreate, so the push is handled as
            // the platform would deliver it.
            MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
            service.onMessageReceived(new RemoteMessage(push));
            // Prints every notification posted so far, together with the url extra of the intent
            // its tap would send.
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("notification: channel=" + notification.getChannelId()
                        + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " tap opens url=" + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
            }
            // The push has to have started an activity. That intent is then passed to the running
            // activity as a new intent, which is how it arrives when the app is already in front.
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("push started: " + started.getComponent().getClassName() + " url=" + started.getStringExtra("url"));
            controller.newIntent(started);
        }
        String newToken = System.getProperty("newToken");
        if (newToken != null) {
            // Stored, with a synchronous commit, before onNewToken runs, so the service can read
            // the code when it registers the token.
            String code = System.getProperty("calendarAdminCode");
            if (code != null) {
                app.getSharedPreferences("CalendarioPrefs", Context.MODE_PRIVATE).edit().putString("calendar_admin_code", code).commit();
            }
            Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(newToken);
        }
        // Runs every task queued on the main thread before the results are read, such as Task
        // listeners and page-load callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow is a RecordingWebView because of @Config, and its lists hold each loadUrl and
        // evaluateJavascript call in order.
        RecordingWebView webView = Shadow.extract(activity.getBridge().getWebView());
        webView.loadedUrls.forEach(url -> System.out.println("page loaded: " + url));
        System.out.println("page shown: " + webView.getLastLoadedUrl());
        webView.scripts.forEach(script -> System.out.println("script run: " + script));
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            System.out.println("channel: " + channel.getId() + " sound=" + channel.getSound());
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // getLastRequestedPermission is null when nothing was asked, and "none" is printed in that
        // case.
        System.out.println("permission asked: " + (asked == null ? "none" : String.join(",", asked.requestedPermissions)));
        System.out.println("default preferences: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
        System.out.println("app_prefs: " + app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getAll());
        // Polls until the number of received requests stays the same across a 2-second wait,
        // because requests come in on other threads. Example: 3 then 4 loops again, 4 then 4
        // stops.
        int count;
        do {
            count = BackendServer.received().size();
            Thread.sleep(2000);
        } while (BackendServer.received().size() != count);
        BackendServer.received().forEach(request ->
                System.out.println("backend received: https://" + request.host() + request.path() + " " + request.body()));
    }

    /** The -D properties under the prefix, without it, as extras. */
    private static Bundle extras(String prefix) {
        // Each property under the prefix becomes a String extra, with the prefix removed from its
        // key. Example: -Dpush.type=conferma with prefix "push." gives type=conferma.
        Bundle extras = new Bundle();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                extras.putString(name.substring(prefix.length()), System.getProperty(name));
            }
        }
        return extras;
    }
}
