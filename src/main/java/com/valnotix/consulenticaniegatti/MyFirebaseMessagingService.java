/*
 * Handles Firebase Cloud Messaging pushes and token refreshes for the app. onMessageReceived reads
 * the title, body and type from the notification and data payloads and picks a URL by type. It
 * tries to open MainActivity with that URL, saves the last payload in the default preferences,
 * then posts a local notification through showLocalNotification, which creates the channel first
 * if needed. onNewToken sends the new token to a registration endpoint. Diagnostic events go to a
 * logging endpoint at each step; each request runs on its own thread, and failures are only
 * logged.
 */
package com.valnotix.consulenticaniegatti;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every local notification this service posts uses this channel. Once a channel exists on a
     * device, its sound and importance can no longer be changed, so new settings need a new id.
     */
    private static final String ALERT_CHANNEL_ID = "fcm_alert_v4";
    private static final String DEFAULT_CHANNEL_ID = "calendario_test_suono_v1";

    /**
     * Does nothing below API 26, where channels don't exist. Each channel is created once and then
     * left as it is.
     */
    private void ensureNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel existing = manager.getNotificationChannel(channelId);
        // The alert channel is kept too: deleting it would cancel the notifications posted on it.
        if (existing != null) {
            return;
        }
        // Every channel created here gets the same visible name, high importance and the bundled
        // alert sound.
        NotificationChannel channel = NotificationChannelFactory.create(channelId, "Notifiche Agenda", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Notifiche push dell'app");
        // A channel sound needs audio attributes; USAGE_NOTIFICATION plays it as a notification
        // sound.
        channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    /**
     * Fire-and-forget: each call starts a new thread, so callers never wait on the network. Events
     * from one push can arrive at the server in any order.
     */
    private void sendDiagnosticEvent(String eventName, String status, String message, String runId) {
        new Thread(() -> {
            try {
                URL url = new URL("https://backend.example/diagnostic/diagnostic-log.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setDoOutput(true);
                JSONObject body = new JSONObject();
                body.put("app_id", "YOUR_APP_ID");
                body.put("event_name", eventName);
                body.put("status", status);
                body.put("message", message == null ? "" : message);
                if (runId != null && !runId.isEmpty()) {
                    body.put("run_id", runId);
                }
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
                // Asking for the status code makes the request finish; the response body is never
                // read.
                int code = conn.getResponseCode();
                Log.d("FCM_DIAG", "diagnostic response: " + code);
                conn.disconnect();
            } catch (Exception e) {
                Log.w("FCM_DIAG", "sendDiagnosticEvent error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Sends the token along with the activation code stored under calendar_admin_code in
     * CalendarioPrefs. If no code has been saved yet, an empty string is sent. A failed
     * registration is logged and never retried.
     */
    private void sendTokenToBackend(String token) {
        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("CalendarioPrefs", MODE_PRIVATE);
                String codice = prefs.getString("calendar_admin_code", "");
                URL url = new URL("https://backend.example/register_push_native.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                JSONObject body = new JSONObject();
                body.put("codice_attivazione", codice);
                body.put("fcm_token", token);
                body.put("telefono", "3000000000");
                byte[] data = body.toString().getBytes();
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
                int code = conn.getResponseCode();
                Log.d("FCM_MSG", "register_push_native status=" + code);
                conn.disconnect();
            } catch (Exception e) {
                Log.e("FCM_MSG", "register_push_native error", e);
            }
        }).start();
    }

    /**
     * Posts a notification that reopens MainActivity with the URL that onMessageReceived chose.
     * The type argument is only logged, because every notification goes to the alert channel.
     */
    private void showLocalNotification(String title, String body, String url, String type, String runId) {
        String channelId = ALERT_CHANNEL_ID;
        Log.d("FCM_MSG", "showLocalNotification channelId=" + channelId + " type=" + type);
        Log.d("FCM_MSG", "showLocalNotification title=" + title + " body=" + body);
        // On API 26 and above the system drops a notification whose channel does not exist, so the
        // channel is ensured before posting.
        ensureNotificationChannel(channelId);
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already at the top of the task, it is reused rather than stacked
        // again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null && !url.trim().isEmpty()) {
            intent.putExtra("url", url);
        }
        // Uses the low 32 bits of the time as the id, so notifications stack instead of replacing
        // each other. Two posted in the same millisecond share an id. The id is also the request
        // code, so each notification keeps its own PendingIntent and URL. FLAG_IMMUTABLE is
        // required from API 31.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Sound and priority set on the builder only matter below API 26; from API 26 the
        // channel's settings apply.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSound(soundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
        sendDiagnosticEvent("native_local_notification_shown", "ok", "title=" + title, runId);
    }

    /**
     * Every push runs the same steps in order: diagnostics, payload parsing, an attempt to open
     * MainActivity, storing the payload, then a local notification. So even a push whose activity
     * start succeeds still posts a notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCM_DEBUG", "DATA=" + remoteMessage.getData());
        if (remoteMessage.getNotification() != null) {
            Log.d("FCM_DEBUG",
                    "NOTIF title=" + remoteMessage.getNotification().getTitle() +
                    " body=" + remoteMessage.getNotification().getBody());
        }

        // The run_id links every diagnostic event from one push; it is null when the data payload
        // has none.
        String diagRunId = remoteMessage.getData() != null ? remoteMessage.getData().get("run_id") : null;

        sendDiagnosticEvent("native_push_received", "ok", "Da FCM — type: " + (remoteMessage.getData() != null ? remoteMessage.getData().get("type") : "n/a"), diagRunId);

        RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();
        String title = remoteNotification != null ? remoteNotification.getTitle() : null;
        String body = remoteNotification != null ? remoteNotification.getBody() : null;
        Map<String, String> data = remoteMessage.getData();
        String type = data != null ? data.get("type") : null;
        // A blank title or body from the notification payload falls back to data keys. For
        // example, if body is blank, message is "  " and body is "Ciao", the third check replaces
        // the still-blank "  " with "Ciao".
        if ((title == null || title.trim().isEmpty()) && data != null) {
            title = data.get("title");
        }
        if ((body == null || body.trim().isEmpty()) && data != null) {
            body = data.get("message");
        }
        if ((body == null || body.trim().isEmpty()) && data != null) {
            body = data.get("body");
        }
        sendDiagnosticEvent("native_payload_parsed", "ok", "title=" + (title != null ? title : "null") + " body=" + (body != null ? body : "null"), diagRunId);
        // url stays null only if the conferma branch throws before assigning it; the notification
        // then carries no URL extra.
        String url = null;
        // Type matching ignores case, so "CONFERMA" also takes this branch. A missing type falls
        // through to the final else.
        if ("conferma".equalsIgnoreCase(type)) {
            // Unlike the messaggio branch, this one falls back to the already resolved body, which
            // may come from the notification payload.
            String messageParam = data != null ? data.get("message") : null;
            if (messageParam == null || messageParam.trim().isEmpty()) {
                messageParam = body;
            }
            try {
                // URLEncoder encodes form-style, so "Ciao a tutti" becomes "Ciao+a+tutti". A null
                // message leaves the parameter empty.
                url = "https://app.booking.example/conferma-push.html?message=" +
                        (messageParam != null ? URLEncoder.encode(messageParam, "UTF-8") : "");
                Intent openIntent = new Intent(this, MainActivity.class);
                openIntent.putExtra("url", url);
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK. Whether the activity really comes forward also depends
                // on the platform's limits on starting activities from the background.
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                sendDiagnosticEvent("native_open_mainactivity_attempt", "ok", "Apertura MainActivity", diagRunId);
                startActivity(openIntent);
            } catch (Exception e) {
                Log.w("FCM_MSG", "open conferma url error", e);
                sendDiagnosticEvent("native_open_mainactivity_error", "error", e.getMessage(), diagRunId);
            }
        } else if ("messaggio".equalsIgnoreCase(type)) {
            // Only data keys are used here; the notification body is ignored. For example, message
            // "" and body "Ciao" give ".../view-messaggio.html?body=Ciao".
            String messageParam = data != null ? data.get("message") : null;
            if (messageParam == null || messageParam.trim().isEmpty()) {
                messageParam = data != null ? data.get("body") : null;
            }
            // An explicit url in the data payload takes priority over the built page.
            url = data != null ? data.get("url") : null;
            if (url == null || url.trim().isEmpty()) {
                if (messageParam != null && !messageParam.trim().isEmpty()) {
                    try {
                        url = "https://app.booking.example/view-messaggio.html" +
                                "?body=" + URLEncoder.encode(messageParam, "UTF-8");
                    } catch (Exception e) {
                        Log.w("FCM_MSG", "encode body error", e);
                        url = "https://app.booking.example/view-messaggio.html";
                    }
                } else {
                    url = "https://app.booking.example/view-messaggio.html";
                }
            }
            try {
                Intent openIntent = new Intent(this, MainActivity.class);
                openIntent.putExtra("url", url);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                sendDiagnosticEvent("native_open_mainactivity_attempt", "ok", "Apertura MainActivity", diagRunId);
                startActivity(openIntent);
            } catch (Exception e) {
                Log.w("FCM_MSG", "open messaggio url error", e);
                sendDiagnosticEvent("native_open_mainactivity_error", "error", e.getMessage(), diagRunId);
            }
        } else {
            // Any other or missing type opens the data url if present, else the promotion page.
            url = data != null ? data.get("url") : null;
            if (url == null || url.trim().isEmpty()) {
                url = "https://app.booking.example/view-promozione.html";
            }
            try {
                Intent openIntent = new Intent(this, MainActivity.class);
                openIntent.putExtra("url", url);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                sendDiagnosticEvent("native_open_mainactivity_attempt", "ok", "Apertura MainActivity", diagRunId);
                startActivity(openIntent);
            } catch (Exception e) {
                Log.w("FCM_MSG", "open url error", e);
                sendDiagnosticEvent("native_open_mainactivity_error", "error", e.getMessage(), diagRunId);
            }
        }

        // Stays an empty string when the data payload is null or empty. Otherwise it is the JSON
        // form of the whole map.
        String dataJson = "";
        try {
            if (data != null && !data.isEmpty()) {
                dataJson = new JSONObject(data).toString();
            }
        } catch (Exception e) {
            Log.w("FCM_MSG", "data json error", e);
        }
        Log.d("FCM_MSG", "onMessageReceived title=" + title + " body=" + body + " data=" + dataJson);
        // Only the latest push is kept: each message overwrites the three keys. Nulls are stored
        // as empty strings, and apply() writes in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit()
                .putString("last_fcm_title", title == null ? "" : title)
                .putString("last_fcm_body", body == null ? "" : body)
                .putString("last_fcm_data", dataJson)
                .apply();

        // The check is isEmpty, not a trimmed check, so a whitespace-only title from the data
        // payload is kept. If title is null and data has no title, "Notifica" is shown.
        String finalTitle = title != null && !title.isEmpty() ? title : (data != null && data.get("title") != null ? data.get("title") : "Notifica");
        // Tries body, then the body, testo and message data keys, then an empty string. A payload
        // carrying only testo "X" therefore shows "X".
        String finalBody = body != null && !body.isEmpty() ? body : (data != null && data.get("body") != null ? data.get("body") : (data != null && data.get("testo") != null ? data.get("testo") : (data != null && data.get("message") != null ? data.get("message") : "")));
        showLocalNotification(finalTitle, finalBody, url, type, diagRunId);
    }

    /**
     * Token registration and the diagnostic event run on separate threads, so either may reach its
     * server first.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("FCM_MSG", "onNewToken token=" + token);
        sendTokenToBackend(token);
        // Only the first ten characters of the token go into the diagnostic message.
        sendDiagnosticEvent("native_token_refreshed", "ok", "Token aggiornato: " + token.substring(0, 10) + "...", null);
    }
}
