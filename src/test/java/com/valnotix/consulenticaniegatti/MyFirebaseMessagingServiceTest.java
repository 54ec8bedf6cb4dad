/*
 * Robolectric tests of MyFirebaseMessagingService. Each push is built as a Bundle, wrapped in a
 * RemoteMessage and given to onMessageReceived. The tests then check the activity intent it
 * started, the notification it posted, the last push saved in the default preferences and the
 * requests the backend recorder received. Covered cases are the page chosen by type or data URL,
 * fallbacks for blank titles and bodies, registering a new token with the stored activation code,
 * and a second push that leaves the first notification in place.
 */
package com.valnotix.consulenticaniegatti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import backend.BackendServer;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // A new service is set up for every test. The backend is started first so that its
        // requests get recorded.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** Delivers a push, given as its Bundle's key, value pairs, and returns the intent it started. */
    private Intent push(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // Takes the next intent off Robolectric's started-activity queue. It is null when the push
        // started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private Notification onlyNotification() {
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Fails unless exactly one notification is posted.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void confermaPushOpensItsPageNotifiesKeepsItAndReports() throws Exception {
        String page = "https://app.booking.example/conferma-push.html?message=a+b";
        // With type conferma the page is conferma-push.html, with the message form-encoded ("a b"
        // becomes a+b). run_id lets the test find this push's diagnostic events in the shared
        // record.
        Intent started = push("type", "conferma", "message", "a b", "run_id", "run-7", "gcm.notification.title", "Fatto");
        assertEquals(page, started.getStringExtra("url"));

        Notification notification = onlyNotification();
        // The notification is posted on fcm_alert_v4. Its title comes from gcm.notification.title
        // and its text from the message.
        assertEquals("fcm_alert_v4", notification.getChannelId());
        assertEquals("Fatto", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("a b", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity on the same page that the push started.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(page, tap.getStringExtra("url"));

        // The service saves the last push's title, body and data, the data as JSON, in the default
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Fatto", prefs.getString("last_fcm_title", null));
        assertEquals("a b", prefs.getString("last_fcm_body", null));
        assertEquals("conferma", new JSONObject(prefs.getString("last_fcm_data", "")).getString("type"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(page, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

        Set<String> events = new HashSet<>();
        // Waits for four events tagged with this run_id. Each one must go to the diagnostic path
        // on backend.example, and because the names are gathered in a set, their order does not
        // matter.
        for (BackendServer.Request request : BackendServer.await(
                request -> request.body().contains("\"run_id\":\"run-7\""), 4)) {
            JSONObject event = new JSONObject(request.body());
            assertEquals("backend.example", request.host());
            assertEquals("/diagnostic/diagnostic-log.php", request.path());
            events.add(event.getString("event_name"));
        }
        assertEquals(Set.of("native_push_received", "native_payload_parsed",
                "native_open_mainactivity_attempt", "native_local_notification_shown"), events);
    }

    /** Deletes a channel as the platform does, cancelling the notifications posted on it. */
    @Implements(NotificationManager.class)
    public static class PlatformChannelDeletion extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void deleteNotificationChannel(String channelId) {
            // Cancels every active notification on the channel before deleting the channel, so
            // deleting a channel also removes what was posted on it.
            for (StatusBarNotification posted : getActiveNotifications()) {
                if (channelId.equals(posted.getNotification().getChannelId())) cancel(posted.getTag(), posted.getId());
            }
            super.deleteNotificationChannel(channelId);
        }
    }

    @Test
    @Config(shadows = PlatformChannelDeletion.class)
    public void aSecondPushKeepsTheFirstNotification() throws Exception {
        push("title", "Prima");
        Thread.sleep(5);
        // Both notifications must still be posted after the second push. Neither a replacement nor
        // a channel deletion may remove the first one.
        push("title", "Seconda");
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void newTokenIsRegisteredWithTheStoredActivationCode() throws Exception {
        // Stored with a synchronous commit before the token arrives, so the registration can read
        // it.
        app.getSharedPreferences("CalendarioPrefs", Context.MODE_PRIVATE).edit().putString("calendar_admin_code", "ADM-42").commit();
        service.onNewToken("token-0123456789");

        List<BackendServer.Request> received = BackendServer.await(request -> request.body().contains("token-0123"), 2);
        // Two requests mention the token: a diagnostic event and the registration. Sorting by path
        // puts the diagnostic one first, because "/d" sorts before "/r".
        received.sort(Comparator.comparing(BackendServer.Request::path));
        assertEquals("/diagnostic/diagnostic-log.php", received.get(0).path());
        assertEquals("native_token_refreshed", new JSONObject(received.get(0).body()).getString("event_name"));
        assertEquals("https://backend.example/register_push_native.php", "https://" + received.get(1).host() + received.get(1).path());
        JSONObject body = new JSONObject(received.get(1).body());
        assertEquals("ADM-42", body.getString("codice_attivazione"));
        assertEquals("token-0123456789", body.getString("fcm_token"));
        assertEquals("3000000000", body.getString("telefono"));
    }

    @Test
    public void pageFollowsTheTypeUnlessTheDataUrlWins() {
        // The type is matched regardless of case ("Messaggio"), and a url in the data wins over
        // the type. promo opens view-promozione.html, a plain url is used as given, and for
        // conferma the notification body becomes the message.
        assertEquals("https://app.booking.example/view-messaggio.html?body=ciao+a+te",
                push("type", "Messaggio", "body", "ciao a te").getStringExtra("url"));
        assertEquals("https://app.booking.example/m.html",
                push("type", "messaggio", "message", "x", "url", "https://app.booking.example/m.html").getStringExtra("url"));
        assertEquals("https://app.booking.example/view-promozione.html", push("type", "promo").getStringExtra("url"));
        assertEquals("https://app.booking.example/p.html",
                push("url", "https://app.booking.example/p.html").getStringExtra("url"));
        assertEquals("https://app.booking.example/conferma-push.html?message=dalla+notifica",
                push("type", "conferma", "gcm.notification.body", "dalla notifica").getStringExtra("url"));
    }

    @Test
    public void blankTitleAndBodyFallBack() {
        // A title or body of only spaces counts as blank. The data title is used instead, and
        // message comes before body, so "m" is saved and "b" is not.
        push("gcm.notification.title", " ", "gcm.notification.body", " ", "title", "Dati", "message", "m", "body", "b");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Dati", prefs.getString("last_fcm_title", null));
        assertEquals("m", prefs.getString("last_fcm_body", null));

        // Clears what the first push posted so that onlyNotification sees only the next one.
        app.getSystemService(NotificationManager.class).cancelAll();
        push("testo", "solo testo");
        Notification notification = onlyNotification();
        // When no title is given anywhere, "Notifica" is used. The text is taken from the testo
        // key.
        assertEquals("Notifica", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("solo testo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
