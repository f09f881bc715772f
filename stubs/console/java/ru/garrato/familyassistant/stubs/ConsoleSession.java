// The console start's session: plays the web page's part (plugin calls, listeners) and Android's
// (broadcasts, clock, notifications, links, back, permissions, services) for MainActivity under
// Robolectric. Commands come from stdin, one per line; see README.md.
package ru.garrato.familyassistant.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import ru.garrato.familyassistant.MainActivity;
import ru.garrato.familyassistant.alarms.RescheduleReceiver;
import ru.garrato.familyassistant.push.NativeSession;
import ru.garrato.familyassistant.push.PushService;
import ru.garrato.familyassistant.push.PushWatchdogReceiver;
import ru.garrato.familyassistant.push.SessionLease;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ru.garrato.familyassistant"})
public class ConsoleSession {
    private ActivityController<MainActivity> controller;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private PushServerStandIn server;
    private String serverUrl = "";
    /** The permission dialog the app opened and the user has not answered yet. */
    private Intent permissionDialog;
    /** How often the user denied each permission: Android offers its dialog again only after a first denial. */
    private final Map<String, Integer> denials = new HashMap<>();

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Bridge.eventSink = (plugin, event, data) -> out("event " + plugin + "." + event + " " + data);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        out("started " + controller.get().getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line.replace("$server", serverUrl).replace("$generation", generation()));
            } catch (Exception e) {
                out("error " + e);
            }
            pump();
        }
        if (server != null) server.stop();
    }

    /** The open session's generation, for plan calls; empty without a session. */
    private String generation() {
        SessionLease lease = NativeSession.INSTANCE.current(controller.get());
        return lease == null ? "" : lease.getIdentity().getGeneration();
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        switch (w[0]) {
            case "listen": // listen <Plugin> <event>: the web page adds a listener
                bridge().getPlugin(a[0]).addListener(a[1], data -> {});
                break;
            case "broadcast": // broadcast boot|locked-boot|replaced|time-set|exact|quickboot
                Intent intent = new Intent(broadcastAction(a[0]));
                intent.setComponent(new ComponentName(app, RescheduleReceiver.class));
                // The broadcast goes explicitly to RescheduleReceiver alone, while Android
                // delivers these actions to every receiver registered for them. A name that
                // broadcastAction does not know is sent as the action itself.
                app.sendBroadcast(intent);
                break;
            case "timezone": // timezone <id>: the zone changes and Android broadcasts it
                TimeZone.setDefault(TimeZone.getTimeZone(a[0]));
                app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                        .putExtra("time-zone", a[0]).setComponent(new ComponentName(app, RescheduleReceiver.class)));
                break;
            case "watchdog":
                app.sendBroadcast(new Intent().setComponent(new ComponentName(app, PushWatchdogReceiver.class)));
                break;
            case "advance": // advance <duration, e.g. 90s, 10m, 2h>: due alarms fire
                advance(Duration.parse("PT" + a[0].toUpperCase()));
                break;
            case "alarms":
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
                    out("alarm type=" + alarm.type + " at=" + alarm.triggerAtTime + " " + describe(alarm.operation));
                }
                out("now wall=" + ShadowSystem.currentTimeMillis());
                break;
            case "notifications":
                StatusBarNotification[] shown = notificationManager().getActiveNotifications();
                for (int i = 0; i < shown.length; i++) {
                    Notification n = shown[i].getNotification();
                    StringBuilder s = new StringBuilder("notification " + i + " id=" + shown[i].getId()
                            + " tag=" + shown[i].getTag() + " channel=" + n.getChannelId()
                            + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    if (n.actions != null) {
                        for (int k = 0; k < n.actions.length; k++) s.append(" [").append(k).append(':').append(n.actions[k].title).append(']');
                    }
                    out(s.toString());
                }
                break;
            case "tap": // tap <n> [action k]
                Notification n = notificationManager().getActiveNotifications()[Integer.parseInt(a[0])].getNotification();
                send(a.length > 2 ? n.actions[Integer.parseInt(a[2])].actionIntent : n.contentIntent);
                break;
            case "link": // link <url>: Android opens a VIEW link in the app
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(a[0])));
                break;
            case "launch": // launch <url>: the app is closed, then Android starts it from a VIEW link
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(a[0]))).setup();
                break;
            case "back":
                controller.get().getOnBackPressedDispatcher().onBackPressed();
                out("movedToBack=" + shadowOf(controller.get()).isTaskMovedToBack());
                break;
            case "pause":
                controller.pause().stop();
                break;
            case "resume":
                controller.restart().resume();
                break;
            case "permission": // permission grant|deny: the user answers the open permission dialog
                if (permissionDialog == null) out("no permission dialog");
                else answerPermissions(a[0].equals("grant"));
                break;
            case "screen": // screen off|on
                // Only the flag that PowerManager.isInteractive reports changes, and no
                // ACTION_SCREEN_OFF or ACTION_SCREEN_ON broadcast is sent, unlike Android.
                shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(a[0].equals("on"));
                break;
            case "kill": // kill push: the system ends the running PushService; push stays enabled
                // The service is destroyed through its controller, so its onDestroy runs. A
                // process that Android kills gets no onDestroy call.
                if (a[0].equals("push")) stopService(PushService.class.getName());
                else out("unknown service " + a[0]);
                break;
            case "exact": // exact allow|deny: the exact-alarm special access
                ShadowAlarmManager.setCanScheduleExactAlarms(a[0].equals("allow"));
                break;
            case "wait": // wait <ms>: real time passes for the push service's thread
                long until = System.currentTimeMillis() + Long.parseLong(a[0]);
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(50);
                    pump();
                }
                break;
            case "server":
                server(a, rest);
                break;
            case "fcm": // fcm notify <id> <title> <body>: FCM shows a notification message itself
                String[] m = rest.split("\\s+", 4);
                if (!m[0].equals("notify")) {
                    out("unknown fcm command " + m[0]);
                    break;
                }
                FirebaseMessaging.getInstance().showNotification(m[1], m[2], m.length > 3 ? m[3] : "");
                break;
            default:
                call(w[0], rest);
        }
    }

    private void server(String[] a, String rest) throws Exception {
        switch (a[0]) {
            case "start":
                server = new PushServerStandIn();
                serverUrl = server.start();
                out("server " + serverUrl);
                break;
            case "user":
                server.addUser(a[1], a[2]);
                break;
            case "revoke":
                server.revoke(a[1]);
                break;
            case "post": // server post <userId> <event> <json>
                out("posted " + server.post(a[1], a[2], rest.split("\\s+", 4)[3]));
                break;
            case "acks":
                out("acks " + server.acks(a[1]));
                break;
            case "fcm":
                out("fcm " + server.fcmTokens(a[1]));
                break;
            case "failFcm":
                server.failFcm(Integer.parseInt(a[1]));
                break;
            default:
                out("unknown server command " + a[0]);
        }
    }

    // Plugin.method {json}: what the web page's call does through the bridge.
    private void call(String target, String json) throws Exception {
        String[] pm = target.split("\\.", 2);
        if (pm.length < 2) {
            out("unknown command " + target);
            return;
        }
        JSObject data = json.isEmpty() ? new JSObject() : new JSObject(json);
        bridge().callPluginMethod(pm[0], pm[1], new PluginCall(data,
                (ok, result, error, code) -> out(ok ? "resolve " + result : "reject " + error + (code == null ? "" : " (" + code + ")"))));
    }

    // The dialog's result goes back to the activity as Android sends it; a denial counts.
    private void answerPermissions(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        String[] names = permissionDialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission in the dialog gets the same answer, while Android's dialog lets the
        // user answer each permission on its own.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String name : names) {
            if (grant) {
                shadowOf(app).grantPermissions(name);
            } else {
                shadowOf(app).denyPermissions(name);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, denials.merge(name, 1, Integer::sum) == 1);
            }
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Intent dialog = permissionDialog;
        permissionDialog = null;
        shadowOf(controller.get()).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    // After a second denial Android shows no dialog and answers a request at once.
    private boolean deniedTwice(Intent dialog) {
        for (String name : dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) {
            if (denials.getOrDefault(name, 0) < 2) return false;
        }
        return true;
    }

    private Bridge bridge() {
        return controller.get().getBridge();
    }

    private static String broadcastAction(String name) {
        switch (name) {
            case "boot": return Intent.ACTION_BOOT_COMPLETED;
            case "locked-boot": return Intent.ACTION_LOCKED_BOOT_COMPLETED;
            case "replaced": return Intent.ACTION_MY_PACKAGE_REPLACED;
            case "time-set": return Intent.ACTION_TIME_CHANGED;
            case "exact": return AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED;
            case "quickboot": return "android.intent.action.QUICKBOOT_POWERON";
            default: return name;
        }
    }

    // Moves the clock and fires each alarm that is due by then, in order.
    private void advance(Duration by) {
        // Alarms fire only inside advance, each exactly at its due time in due order. Android may
        // defer or batch inexact alarms.
        long end = ShadowSystem.currentTimeMillis() + by.toMillis();
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
                if (dueAt(alarm) <= end && (next == null || dueAt(alarm) < dueAt(next))) next = alarm;
            }
            if (next == null) break;
            long step = dueAt(next) - ShadowSystem.currentTimeMillis();
            if (step > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            out("fire " + describe(next.operation));
            alarmManager().fireAlarm(next);
            pump();
        }
        long rest = end - ShadowSystem.currentTimeMillis();
        if (rest > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(rest));
    }

    // Trigger time on the wall clock; elapsed-time alarms are converted.
    private static long dueAt(ShadowAlarmManager.ScheduledAlarm alarm) {
        boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
        return wall ? alarm.triggerAtTime
                : alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime() + ShadowSystem.currentTimeMillis();
    }

    private void send(PendingIntent pi) throws Exception {
        pi.send();
        pump();
    }

    private String describe(PendingIntent pi) {
        if (pi == null) return "(listener)";
        Intent intent = shadowOf(pi).getSavedIntent();
        return intent.getAction() + " " + intent.getComponent();
    }

    // Runs what Android would run next: main-looper work, started activities and services,
    // stopped services.
    private void pump() {
        Application app = RuntimeEnvironment.getApplication();
        // At most 20 rounds run, so work that keeps starting more work is left pending after the
        // twentieth round, a limit Android does not have.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean more = false;
            Intent started;
            Intent stopped;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    controller.newIntent(started);
                    if (!controller.get().hasWindowFocus()) controller.restart().resume();
                } else {
                    boolean dialog = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction());
                    if (dialog) permissionDialog = started;
                    if (dialog && deniedTwice(started)) answerPermissions(false);
                    else out("activity " + started);
                }
            }
            // Stops first: a restart stops the old service before it starts the new one.
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                more = true;
                stopService(stopped.getComponent().getClassName());
            }
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                startService(started);
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    more = true;
                    stopService(e.getKey().getName());
                }
            }
            if (!more) return;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> sc = services.get(cls);
            if (sc == null) {
                sc = Robolectric.buildService(cls, intent).create();
                services.put(cls, sc);
                out("service started " + cls.getSimpleName());
            }
            // Each start passes flags 0 and startId 1, while Android passes a startId that grows
            // with each start of a running service.
            sc.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            out("error " + e);
        }
    }

    private void stopService(String className) {
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (cls.getName().equals(className)) {
                services.remove(cls).destroy();
                out("service stopped " + cls.getSimpleName());
            }
        }
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private static org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private static synchronized void out(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
