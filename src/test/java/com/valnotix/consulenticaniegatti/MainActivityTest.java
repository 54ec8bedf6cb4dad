/*
 * Robolectric tests of MainActivity. Each test starts the backend recorder, launches the activity
 * through the launcher intent and checks how it behaves. Covered are the page the WebView shows,
 * its settings, the notification channels and preference flags, the notification permission
 * request, the edge-to-edge margins, how the page URL is picked from intent extras, and how the
 * push token is injected into pages and registered. launch sets the shared controller, and open
 * sends later intents through it, so a test must call launch before open.
 */
package com.valnotix.consulenticaniegatti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;

import backend.BackendServer;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    /**
     * The page shown at launch and whenever a requested URL is refused.
     */
    private static final String START = "https://app.booking.example/agenda-cliente-001-v2.html";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch. open depends on it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        // Only the first call in the JVM starts the server, and its record is shared by every
        // test. For that reason tests pick their requests by content, such as the token.
        BackendServer.start();
    }

    /** Launches MainActivity as the launcher does, with the extras given as key, value pairs. */
    private MainActivity launch(String... extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, withExtras(intent, extras)).setup();
        return controller.get();
    }

    /** Delivers an intent with the extras to the running activity and returns the page it shows. */
    private String open(String... extras) {
        controller.newIntent(withExtras(new Intent(), extras));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the page load triggered by the new intent happen before the last
        // loaded URL is read.
        return shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    private static Intent withExtras(Intent intent, String... extras) {
        // Reads the extras two at a time, key then value. Example: ("url", "x") puts url=x. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static RecordingWebView web(MainActivity activity) {
        // Shadow.extract returns the RecordingWebView shadow registered in @Config, which gives
        // access to its scripts list.
        return Shadow.extract(activity.getBridge().getWebView());
    }

    @Test
    public void launchShowsStartPageEdgeToEdgeWithChannelsAndPermission() {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        assertEquals(START, web(activity).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.supportZoom() && settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Launch creates two channels: fcm_sound_v2 with the default notification sound and
        // fcm_alert_v4 with the app's raw alert sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                manager.getNotificationChannel("fcm_sound_v2").getSound());
        assertEquals("android.resource://com.valnotix.app/raw/alert",
                manager.getNotificationChannel("fcm_alert_v4").getSound().toString());
        // Both flags are written to app_prefs during launch.
        assertTrue(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("notif_channel_migrated_v2", false));
        assertTrue(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("notif_alert_channel_v4_ok", false));
        // The permission is not granted here, so launch requests it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The window is drawn edge to edge. The WebView turns the applied insets into margins:
        // left 12 and right 8 from the cutout, top 24 from the status bar and bottom 48 from the
        // navigation bar.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        webView.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(12, 0, 8, 0)).build());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(List.of(12, 24, 8, 48),
                List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));

        // At least one script that mentions PushNotifications ran in the start page.
        assertTrue(web(activity).scripts.stream().anyMatch(script -> script.contains("PushNotifications")));
    }

    @Test
    public void permissionIsNotAskedWhenGranted() {
        // Once the permission is granted, launch records no request at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void notificationOpensItsPageOnLaunchAndWhileRunning() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A notification is posted before launch so the test can show that opening a page from a
        // notification clears every posted notification.
        manager.notify(1, new Notification.Builder(app, "fcm_alert_v4")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        MainActivity activity = launch("url", "https://app.booking.example/x.html");
        assertEquals("https://app.booking.example/x.html", web(activity).getLastLoadedUrl());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        assertEquals("https://app.booking.example/agenda.html", open("data.url", "agenda.html"));
    }

    @Test
    public void urlIsTakenFromUrlThenDataUrlOrJsonDataThenGcmUrl() {
        launch();
        String gcm = "https://app.booking.example/gcm.html";
        // Precedence is url first, then data.url, then the url in the JSON "data" extra, and
        // gcm.notification.url last. With source=push the JSON data is not used, so the gcm URL
        // wins.
        assertEquals("https://app.booking.example/url.html", open("url", "https://app.booking.example/url.html",
                "data.url", "https://app.booking.example/data.html", "gcm.notification.url", gcm));
        assertEquals("https://app.booking.example/data.html", open(
                "data.url", "https://app.booking.example/data.html", "gcm.notification.url", gcm));
        assertEquals("https://app.booking.example/json.html", open("gcm.notification.url", gcm,
                "data", "{\"url\":\"/json.html\"}"));
        assertEquals(gcm, open("gcm.notification.url", gcm, "source", "push", "data", "{\"url\":\"/json.html\"}"));
    }

    @Test
    public void messageBodyAndTitleAreAddedToTheUrl() {
        launch();
        // Without a URL, a notification body opens view-messaggio.html with body and the default
        // title, form-encoded (spaces become +). A conferma-push page gets the message as body and
        // its own title. An existing body parameter is kept and only title is added.
        assertEquals("https://app.booking.example/view-messaggio.html?body=Ciao+a+tutti&title=Risposta+dal+calendario",
                open("gcm.notification.body", "Ciao a tutti"));
        assertEquals("https://app.booking.example/conferma-push.html?id=7&body=ok&title=Appuntamento+Confermato",
                open("url", "https://app.booking.example/conferma-push.html?id=7", "message", "ok"));
        assertEquals("https://app.booking.example/v.html?body=x&title=Risposta+dal+calendario",
                open("url", "https://app.booking.example/v.html?body=x"));
    }

    @Test
    public void urlOffTheAppHostFallsBackToTheStartPage() {
        launch();
        // A URL on any other host is refused and the start page is shown.
        assertEquals(START, open("url", "https://elsewhere.example/"));
    }

    @Test
    public void pushTokenIsInjectedAfterEveryPageLoadAndRegistered() throws Exception {
        MainActivity activity = launch();
        // getToken gives the same token for the whole installation, and the result is available
        // immediately.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The exact script expected: it stores the token under both localStorage keys and fires
        // fcm-token-ready. JSONObject.quote turns the token into a JavaScript string literal.
        String inject = "localStorage.setItem('fcmToken'," + JSONObject.quote(token) + ");"
                + "localStorage.setItem('fcm_token'," + JSONObject.quote(token) + ");"
                + "document.dispatchEvent(new CustomEvent('fcm-token-ready',{detail:" + JSONObject.quote(token) + "}));";
        List<String> scripts = web(activity).scripts;
        long injected = scripts.stream().filter(inject::equals).count();
        assertTrue(injected > 0);
        // Loading one more page must add exactly one more injection, which shows the token is
        // injected after every page load.
        activity.getBridge().getWebView().loadUrl("https://app.booking.example/other.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(injected + 1, scripts.stream().filter(inject::equals).count());

        // Waits up to ten seconds for one request whose body contains the token.
        BackendServer.Request registration = BackendServer.await(request -> request.body().contains(token), 1).get(0);
        assertEquals("https://app.booking.example/register_push_native.php",
                "https://" + registration.host() + registration.path());
        JSONObject body = new JSONObject(registration.body());
        assertEquals(token, body.getString("fcm_token"));
        // When nothing is stored, the registration carries this activation code and an empty
        // telefono.
        assertEquals("YOUR_ACTIVATION_CODE", body.getString("codice_attivazione"));
        assertEquals("", body.getString("telefono"));
    }
}
