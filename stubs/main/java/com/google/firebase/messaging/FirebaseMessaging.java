// Stand-in for Google's FCM client (com.google.firebase:firebase-messaging), whose service cannot be
// reached here: it mints the device's token locally and keeps it, and posts a notification message
// to the shade itself, as FCM does for an app in the background. Only the members that are called.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String CHANNEL = "fcm_fallback";

    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fcm-stand-in");
        t.setDaemon(true);
        return t;
    });

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    private static Application app() {
        return ActivityThread.currentApplication();
    }

    /** The device's token: minted on first use, then the same until the app's data is cleared. */
    public Task<String> getToken() {
        return Tasks.call(executor, () -> {
            SharedPreferences prefs = app().getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = "standin-" + UUID.randomUUID();
                prefs.edit().putString("token", token).commit();
            }
            return token;
        });
    }

    /** A notification message received while the app is in the background: shown under FCM's own tag. */
    public void showNotification(String messageId, String title, String body) {
        Application app = app();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "FCM", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(app, CHANNEL)
                .setSmallIcon(app.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .build();
        manager.notify("fcm:" + messageId, 0, notification);
    }
}
