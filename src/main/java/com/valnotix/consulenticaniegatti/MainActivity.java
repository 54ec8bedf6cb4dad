/*
 * Hosts the Capacitor web app in its WebView, opens the right page on the app's host when a push
 * notification is tapped, and hands the Firebase Cloud Messaging token both to the web page and to
 * a backend endpoint. onCreate and onNewIntent pass the current intent to
 * handleNotificationIntent, which builds a target URL from the intent extras and loads it. Each
 * onStart fetches the token. The completion listener stores the token in pendingFcmToken, writes
 * it into the page's localStorage and posts it from a background thread. Because every page load
 * re-injects the stored token, pages opened after the token arrives still receive it.
 */
package com.valnotix.consulenticaniegatti;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * createNotificationChannel deletes this id once during its migration step and then recreates
     * it with the default notification sound.
     */
    private static final String DEFAULT_CHANNEL_ID = "fcm_sound_v2";

    private static final String URL_AGENDA = "https://app.booking.example/agenda-cliente-001-v2.html";
    private static final String URL_CALENDAR = "https://app.booking.example/calendar-consulenti-001.html";

    /**
     * Stays null until the first successful token fetch, so injection does nothing before then. It
     * is volatile because it is written by the token task listener and read from page-load
     * callbacks and onStart.
     */
    private volatile String pendingFcmToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ad ogni pagina caricata reinietta il token FCM nella WebView
        getBridge().addWebViewListener(new WebViewListener() {
            // The fcm-token-ready event lives only as long as one document, so each newly loaded
            // page, including ones opened from a notification, gets it again.
            @Override
            public void onPageLoaded(WebView view) {
                injectFcmTokenIntoWebView();
            }
        });

        // On Android 8+ a channel must exist before a notification can post to it. Calling this
        // again in onStart costs little, because each channel is created only when
        // getNotificationChannel returns null.
        createNotificationChannel();

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Earlier
        // versions grant it at install time, so no request is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }

        // =========================
        // WEBVIEW DEBUG + EDGE-TO-EDGE
        // =========================
        WebView.setWebContentsDebuggingEnabled(true);
        // Lets content draw behind the system bars. The insets listener below then moves the
        // WebView back in with margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // The listener combines system bars with the display cutout, so a 24px status bar and a
        // 48px navigation bar give top 24 and bottom 48. The cast requires the parent to supply
        // MarginLayoutParams. Returning CONSUMED keeps these insets from being passed on to child
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(getBridge().getWebView(), (v, insets) -> {
            Insets systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            mlp.bottomMargin = systemBars.bottom;
            mlp.leftMargin = systemBars.left;
            mlp.rightMargin = systemBars.right;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });


        // Se l'app è stata aperta da una notifica push, gestiscila subito
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return the notification intent instead of the one that
        // first launched the activity.
        setIntent(intent);

        // App già aperta e arriva una notifica -> apri la pagina giusta
        handleNotificationIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the cache and turns caching off on every start, so pages are fetched again from
        // the network each time the activity becomes visible.
        getBridge().getWebView().clearCache(true);
        getBridge().getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Uses no wide viewport and no overview zoom-out, and allows pinch zoom without the
        // on-screen zoom buttons.
        getBridge().getWebView().getSettings().setUseWideViewPort(false);
        getBridge().getWebView().getSettings().setLoadWithOverviewMode(false);
        getBridge().getWebView().getSettings().setSupportZoom(true);
        getBridge().getWebView().getSettings().setBuiltInZoomControls(true);
        getBridge().getWebView().getSettings().setDisplayZoomControls(false);

        getBridge().getWebView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        getBridge().getWebView().setScrollContainer(true);
        
        
        createNotificationChannel();

        // First injects any token kept from an earlier fetch, then asks for a fresh one. Both run
        // on every start, so the backend receives the token each time the app returns to the
        // foreground.
        injectFcmTokenIntoWebView();
        requestAndSendFcmToken();

        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView webView = getBridge().getWebView();
            // Works through the Capacitor PushNotifications plugin: it registers at once when
            // receive permission is granted and otherwise asks for permission first. Optional
            // chaining turns the script into a no-op when the plugin is not exposed.
            webView.post(() -> webView.evaluateJavascript(
                    "(() => {" +
                    "  const P = window.Capacitor?.Plugins?.PushNotifications;" +
                    "  if (!P) return;" +
                    "  P.checkPermissions().then(s => {" +
                    "    if (s.receive === 'granted') { if (P.register) P.register(); }" +
                    "    else { P.requestPermissions().then(r => { if (r.receive === 'granted' && P.register) P.register(); }); }" +
                    "  });" +
                    "})();",
                    null
            ));
            // Loads the start page only when no URL is loaded yet, so the page the user is on is
            // not replaced on each return to the foreground.
            if (webView.getUrl() == null || webView.getUrl().isEmpty()) {
                webView.post(() -> webView.loadUrl(getStartUrlForFlavor()));
            }
        }
    }

    /**
     * Crea il canale notifiche (Android 8+)
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26. Below that this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // Migrazione canale: rimuove canali precedenti
                android.content.SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
                // A one-time migration flagged in the "app_prefs" preferences. A channel's sound
                // can't be changed once the channel exists, so deleting both old ids lets the
                // block below recreate the default channel with the current sound settings.
                if (!prefs.getBoolean("notif_channel_migrated_v2", false)) {
                    manager.deleteNotificationChannel("fcm_default_channel");
                    manager.deleteNotificationChannel("fcm_sound_v2");
                    prefs.edit().putBoolean("notif_channel_migrated_v2", true).apply();
                }

                android.net.Uri defaultSound = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
                android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // Canale con il suono di notifica predefinito
                if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    // Reached only when the channel is missing, so repeated calls keep any
                    // settings the user changed on an existing channel.
                    NotificationChannel fcmChannel = new NotificationChannel(
                            DEFAULT_CHANNEL_ID,
                            "Notifiche Agenda",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    fcmChannel.setDescription("Notifiche push dell'app");
                    fcmChannel.setSound(defaultSound, attrs);
                    manager.createNotificationChannel(fcmChannel);
                }

                // Migrazione canale custom: rimuove v4 legacy
                if (!prefs.getBoolean("notif_alert_channel_v4_ok", false)) {
                    // Follows the same one-time pattern: fcm_alert_v4 is deleted once and then
                    // recreated by the next block with the custom sound.
                    manager.deleteNotificationChannel("fcm_alert_v4");
                    prefs.edit().putBoolean("notif_alert_channel_v4_ok", true).apply();
                }
                // Canale custom con suono personalizzato (res/raw/alert)
                if (manager.getNotificationChannel("fcm_alert_v4") == null) {
                    NotificationChannel alertChannel = new NotificationChannel(
                            "fcm_alert_v4",
                            "Notifiche Agenda",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    alertChannel.setDescription("Notifiche push dell'app");
                    String alertUri = "android.resource://" + getPackageName() + "/raw/alert";
                    alertChannel.setSound(android.net.Uri.parse(alertUri), attrs);
                    manager.createNotificationChannel(alertChannel);
                }

            }
        }
    }

    /**
     * Escape di una stringa da inserire in un letterale JavaScript tra apici singoli
     */
    private String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n");
    }

    private String getStartUrlForFlavor() {
        // Returns one fixed page. It is the fallback target in handleNotificationIntent and the
        // first page loaded by onStart.
        return "https://app.booking.example/agenda-cliente-001-v2.html";
    }

    /**
     * Verifica che l'URL appartenga al dominio dell'app (http/https)
     */
    private boolean isAppUrl(String url) {
        try {
            // Both the scheme and the host are compared without regard to case, and the host must
            // match exactly, so a subdomain is rejected. A relative path such as "agenda.html" has
            // a null scheme and returns false, and a null url throws at trim() and is caught as
            // false.
            android.net.Uri uri = android.net.Uri.parse(url.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return scheme != null && host != null
                    && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && "app.booking.example".equalsIgnoreCase(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Se l'app viene avviata da un tap su notifica, dove andare?
     */
    private void handleNotificationIntent(Intent intent) {
        // URL di fallback in base al flavor
        String targetUrl = getStartUrlForFlavor();

        // Notifiche "dati" (dal backend) usano una chiave standard come "url" (o "data.url")
        // Notifiche "notification payload" di Firebase usano internamente "gcm.notification.url"
        String urlFromIntent = null;
        // urlFromIntent, urlFromDataIntent and urlFromGcmIntent are ranked candidates. The else-if
        // chain below fills at most one of them from the extras, in the order "url", "data.url",
        // "gcm.notification.url".
        String urlFromDataIntent = null;
        String urlFromGcmIntent = null;
        String messageBodyFromIntent = null;

        try {
            Bundle extras = intent != null ? intent.getExtras() : null;

            if (extras != null) {
                // Se la notifica è stata aperta, pulisci sempre la barra di stato
                if (extras.containsKey("url") || extras.containsKey("data.url") || extras.containsKey("gcm.notification.url") || extras.containsKey("source") || extras.containsKey("google.message_id")) {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        manager.cancelAll();
                    }
                }

                // 1) Se il backend ha mandato un campo "url" nel payload DATI, usalo
                if (extras.containsKey("url")) {
                    urlFromIntent = extras.getString("url");
                } else if (extras.containsKey("data.url")) {
                    // 2) Altrimenti l'URL può arrivare come "data.url"
                    urlFromDataIntent = extras.getString("data.url");
                } else if (extras.containsKey("gcm.notification.url")) {
                    // 3) Se viene da una notification "classica" di Firebase, può esserci solo gcm.notification.url
                    urlFromGcmIntent = extras.getString("gcm.notification.url");
                }

                // 4) Sorgente del messaggio ed eventuale payload JSON in "data"
                String source = null;
                if (extras.containsKey("source")) {
                    source = extras.getString("source");
                } else if (extras.containsKey("data.source")) {
                    source = extras.getString("data.source");
                } else if (extras.containsKey("data")) {
                    // The "data" JSON is parsed only when neither "source" nor "data.source" is
                    // present, so a url inside it is ignored if either key exists. Its url fills
                    // urlFromDataIntent only when that is still blank, and a parse failure is
                    // logged and skipped.
                    try {
                        JSONObject data = new JSONObject(extras.getString("data"));
                        if (urlFromDataIntent == null || urlFromDataIntent.trim().isEmpty()) {
                            urlFromDataIntent = data.optString("url", urlFromDataIntent);
                        }
                        source = data.optString("source", null);
                    } catch (Exception je) {
                        Log.w("FCM_TOKEN", "handleNotificationIntent parse data error", je);
                    }
                }

                // 5) Estraiamo il body della notifica per mostrarlo in view-messaggio.html
                messageBodyFromIntent = extras.getString("gcm.notification.body");
                // The message body is the first non-blank value among gcm.notification.body, body,
                // message and data.message.
                if (messageBodyFromIntent == null || messageBodyFromIntent.trim().isEmpty()) {
                    messageBodyFromIntent = extras.getString("body");
                }
                if (messageBodyFromIntent == null || messageBodyFromIntent.trim().isEmpty()) {
                    messageBodyFromIntent = extras.getString("message");
                }
                if (messageBodyFromIntent == null || messageBodyFromIntent.trim().isEmpty()) {
                    messageBodyFromIntent = extras.getString("data.message");
                }

            }
        } catch (Exception e) {
            Log.w("FCM_TOKEN", "handleNotificationIntent error", e);
        }

        // A value from "url" is used exactly as sent. A relative value there later fails isAppUrl,
        // and the start page opens instead.
        String finalUrl = urlFromIntent;

        // Se il backend ha mandato in "data.url" un URL parziale (es. "agenda.html" oppure percorso relativo), rendilo assoluto
        // Se l'URL non è assoluto, trasformalo in https://dominio/...
        if (finalUrl == null || finalUrl.trim().isEmpty()) {
            if (urlFromDataIntent != null && !urlFromDataIntent.trim().isEmpty()) {
                try {
                    // Only data.url values are made absolute. For example, "/agenda.html" loses
                    // its leading slash and becomes the app host followed by "/agenda.html", while
                    // absolute http or https values are kept unchanged.
                    if (!urlFromDataIntent.startsWith("http://") && !urlFromDataIntent.startsWith("https://")) {
                        String rel = urlFromDataIntent;
                        if (rel.startsWith("/")) rel = rel.substring(1);
                        finalUrl = "https://app.booking.example/" + rel;
                    } else {
                        finalUrl = urlFromDataIntent;
                    }
                } catch (Exception e) {
                    Log.w("FCM_TOKEN", "handleNotificationIntent encode url error", e);
                    finalUrl = urlFromGcmIntent;
                }
            } else {
                finalUrl = urlFromGcmIntent;
            }
        }


        // Se l'URL di destinazione non contiene il body, ricostruiamolo se ce l'abbiamo
        String current = finalUrl;

        // Se non abbiamo un body ma l'URL target lo ha già, riutilizziamolo
        if ((messageBodyFromIntent == null || messageBodyFromIntent.trim().isEmpty()) && current != null && current.contains("?")) {
            try {
                android.net.Uri targetUri = android.net.Uri.parse(current);
                String pBody = targetUri.getQueryParameter("body");
                if (pBody != null && (messageBodyFromIntent == null || messageBodyFromIntent.trim().isEmpty())) {
                    messageBodyFromIntent = pBody;
                }
            } catch (Exception e) {
                Log.w("FCM_TOKEN", "parse url params error", e);
            }
        }

        // Se abbiamo un messaggio, aggiungiamo body e title all'URL (di default view-messaggio.html)
        if (messageBodyFromIntent != null && !messageBodyFromIntent.trim().isEmpty()) {
            if (current == null || current.trim().isEmpty()) {
                current = "https://app.booking.example/view-messaggio.html";
            }
            try {
                if (!current.contains("body=")) {
                    String sep = current.contains("?") ? "&" : "?";
                    current = current + sep + "body=" + java.net.URLEncoder.encode(messageBodyFromIntent, "UTF-8");
                }
                if (!current.contains("title=")) {
                    // The title "Appuntamento Confermato" is chosen only for conferma-push.html;
                    // every other page gets "Risposta dal calendario".
                    String title = current.contains("conferma-push.html") ? "Appuntamento Confermato" : "Risposta dal calendario";
                    String sep = current.contains("?") ? "&" : "?";
                    current = current + sep + "title=" + java.net.URLEncoder.encode(title, "UTF-8");
                }
            } catch (Exception e) {
                Log.w("FCM_TOKEN", "handleNotificationIntent encode error", e);
            }
        }
        
        if (current != null && !current.trim().isEmpty()) {
            // Only a URL that passes isAppUrl replaces the fallback. So whenever the bridge
            // exists, each call loads a page, and a launcher intent with no extras loads the start
            // page.
            if (isAppUrl(current)) {
                targetUrl = current;
            } else {
                Log.w("FCM_TOKEN", "handleNotificationIntent ignored url outside app host");
            }
        }

        // Apri direttamente l'URL
        final String urlToOpen = targetUrl;
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView webView = getBridge().getWebView();
            // Posting queues the load on the WebView's UI thread, so it runs after the current
            // lifecycle callback returns.
            webView.post(() -> webView.loadUrl(urlToOpen));
        }
    }

    private void injectFcmTokenIntoWebView() {
        String t = pendingFcmToken;
        if (t == null || t.isEmpty()) return;
        if (getBridge() == null || getBridge().getWebView() == null) return;

        // JSONObject.quote produces a double-quoted, escaped literal that is also valid
        // JavaScript, so quotes or backslashes in the token can't end the string early.
        String safe = org.json.JSONObject.quote(t);
        // The token is written under both the fcmToken and fcm_token keys before the event is
        // dispatched, so a listener for fcm-token-ready can also read it from localStorage.
        String js =
                "localStorage.setItem('fcmToken'," + safe + ");" +
                "localStorage.setItem('fcm_token'," + safe + ");" +
                "document.dispatchEvent(new CustomEvent('fcm-token-ready',{detail:" + safe + "}));";

        getBridge().getWebView().post(() ->
                getBridge().getWebView().evaluateJavascript(js, null)
        );
    }

    private void postTokenToBackend(String token, String codiceAttivazione, String telefono) {
        // Registrazione del token sul backend in un thread separato
        new Thread(() -> {
            try {
                URL url = new URL("https://app.booking.example/register_push_native.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("codice_attivazione", codiceAttivazione);
                payload.put("fcm_token", token);
                payload.put("telefono", telefono);

                String jsonPayload = payload.toString();
                Log.d("FCM_TOKEN", "register_push_native payload length=" + jsonPayload.length());

                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                byte[] out = jsonPayload.getBytes();
                OutputStream os = conn.getOutputStream();
                os.write(out);
                os.close();

                // Reading the status code completes the request. Only the code is logged, and the
                // response body is never read.
                int response = conn.getResponseCode();
                Log.d("FCM_TOKEN", "register_push_native status=" + response);
                conn.disconnect();
            } catch (Exception e) {
                Log.e("FCM_TOKEN", "register_push_native error", e);
            }
        }).start();
    }

    private String getDefaultActivationCodeForFlavor() {
        // Returns a fixed value that is sent as codice_attivazione with every token.
        return "YOUR_ACTIVATION_CODE";
    }

    private String getDefaultPhoneForFlavor() {
        // An empty string, so telefono is sent as "" in the payload.
        return "";
    }

    private void requestAndSendFcmToken() {
        // getToken is asynchronous and its listener runs once per onStart. On failure it returns
        // early, so pendingFcmToken keeps its previous value and nothing is posted.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w("FCM_TOKEN", "Fetching FCM token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                Log.d("FCM_TOKEN", "Token (native) received");

                // 1) salva pending per future pagine + prova injection immediata
                pendingFcmToken = token;
                injectFcmTokenIntoWebView();

                // 2) invia sempre al backend
                sendTokenWithActivationData(token);
            });
    }

    private void sendTokenWithActivationData(String token) {
        // Pairs the token with the fixed activation code and phone and hands the three values to
        // postTokenToBackend.
        String codice = getDefaultActivationCodeForFlavor();
        String telefono = getDefaultPhoneForFlavor();
        postTokenToBackend(token, codice, telefono);
    }

}
