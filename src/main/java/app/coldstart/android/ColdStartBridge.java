/*
 * Exposes native storage, permission checks, settings shortcuts and reminder scheduling to the web
 * page through methods the WebView calls by name. App state and the two reminder sets share the
 * private preferences file "coldstart_store" under the keys "state", "reminders" and
 * "task_reminders", which ReminderReceiver reads back when an alarm fires. Launch requests travel
 * one way: MainActivity stores a JSON payload through setPendingLaunch, and the page pulls it once
 * with consumePendingLaunch. Scheduling and notification calls pass their arguments unchanged to
 * ReminderScheduler; scheduleTaskReminder puts them in its order (to-do id, then title).
 */
package app.coldstart.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface exposed to the WebView as `window.ColdStartBridge`.
 *
 * App state and reminder sets are persisted in SharedPreferences; reminder
 * scheduling and notifications are delegated to ReminderScheduler.
 */
public class ColdStartBridge {
    /**
     * Holds at most one launch payload, with "" meaning none is waiting. It is static so
     * MainActivity can fill it before any bridge instance exists. It is volatile because bridge
     * methods run on the WebView's own background thread, not the UI thread that writes it.
     */
    private static volatile String pendingLaunchJson = "";

    private final Context context;

    public ColdStartBridge(Context context) {
        this.context = context;
    }

    /**
     * A null payload is stored as "", so the page always receives a string and can test for
     * emptiness.
     */
    public static synchronized void setPendingLaunch(String launchJson) {
        pendingLaunchJson = launchJson == null ? "" : launchJson;
    }

    @JavascriptInterface
    public String consumePendingLaunch() {
        // Reading and then clearing makes each payload one-shot: a second call returns "" until
        // MainActivity handles another launch intent. Both happen under the class lock that
        // setPendingLaunch holds, so a payload stored in between is not cleared unread.
        synchronized (ColdStartBridge.class) {
            String launchJson = pendingLaunchJson;
            pendingLaunchJson = "";
            return launchJson;
        }
    }

    @JavascriptInterface
    public String load() {
        // Returns "" when nothing has been saved yet, so the page must treat an empty string as a
        // fresh start.
        SharedPreferences prefs = context.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE);
        return prefs.getString("state", "");
    }

    @JavascriptInterface
    public void save(String json) {
        SharedPreferences prefs = context.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, and a later load() in the same process already
        // sees the new value.
        prefs.edit().putString("state", json).apply();
    }

    @JavascriptInterface
    public boolean hasNotificationPermission() {
        // Notifications need no runtime permission before Android 13
        // (POST_NOTIFICATIONS only exists from 13 onwards).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns one of three strings. "granted" means permission is already held. "prompted" means
     * the system dialog was requested and the user's answer arrives later, so the page has to ask
     * again. "denied" means no prompt could be shown because the context is not an Activity.
     */
    @JavascriptInterface
    public String requestNotificationPermission() {
        if (hasNotificationPermission()) {
            return "granted";
        }
        // requestPermissions needs an Activity; MainActivity passes itself, so this branch runs
        // when it is the host.
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(
                    new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                    1001);
            return "prompted";
        }
        return "denied";
    }

    @JavascriptInterface
    public boolean canScheduleExactAlarms() {
        // Android 12+ gates exact alarms behind a special app-access permission.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return true;
            }
            AlarmManager manager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A missing AlarmManager or any thrown error reports true, so the page never blocks on
            // a check it cannot make.
            return manager == null || manager.canScheduleExactAlarms();
        } catch (Throwable ignored) {
            return true;
        }
    }

    @JavascriptInterface
    public void openExactAlarmSettings() {
        try {
            // The exact-alarm settings screen only exists from Android 12. Older versions, or a
            // failure to start it, fall through to the app's details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        } catch (Throwable ignored) {
            // Fall through to app settings fallback.
        }
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable ignored) {
            // Best-effort settings shortcut.
        }
    }

    @JavascriptInterface
    public void syncReminders(String remindersJson) {
        // A null set becomes "[]". Storing it before scheduling means ReminderReceiver can rebuild
        // the same set after an alarm fires.
        String json = remindersJson == null ? "[]" : remindersJson;
        SharedPreferences prefs = context.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE);
        prefs.edit().putString("reminders", json).apply();
        ReminderScheduler.scheduleAll(context, json);
    }

    @JavascriptInterface
    public void syncTaskReminders(String taskRemindersJson) {
        // Same pattern as syncReminders, under the separate "task_reminders" key and with its own
        // scheduling call.
        String json = taskRemindersJson == null ? "[]" : taskRemindersJson;
        SharedPreferences prefs = context.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE);
        prefs.edit().putString("task_reminders", json).apply();
        ReminderScheduler.scheduleTaskReminders(context, json);
    }

    @JavascriptInterface
    public void scheduleTaskReminder(int id, String taskTitle, String reminderId, long whenMillis) {
        ReminderScheduler.scheduleTaskReminder(context, id, reminderId, taskTitle, whenMillis);
    }

    @JavascriptInterface
    public void cancelTaskReminder(int id) {
        ReminderScheduler.cancelTaskReminder(context, id);
    }

    @JavascriptInterface
    public void dismissTaskNotification(int notificationId) {
        ReminderScheduler.dismissTaskNotification(context, notificationId);
    }

    @JavascriptInterface
    public void scheduleSessionEnd(String sessionTask, long endMillis, int breakMinutes) {
        ReminderScheduler.scheduleSessionEnd(context, sessionTask, endMillis, breakMinutes);
    }

    @JavascriptInterface
    public void cancelSessionEnd() {
        ReminderScheduler.cancelSessionEnd(context);
    }

    @JavascriptInterface
    public void showNotification(String title, String body, String icon, int notificationId) {
        ReminderScheduler.showCustomNotification(context, title, body, icon, notificationId);
    }

    // ── Battery optimization ────────────────────────────

    @JavascriptInterface
    public boolean isIgnoringBatteryOptimizations() {
        try {
            PowerManager pm = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager or a thrown error counts as already exempt, matching
            // canScheduleExactAlarms.
            return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable ignored) {
            return true; // assume fine on failure.
        }
    }

    @JavascriptInterface
    public void openBatterySettings() {
        try {
            // Opens the system-wide battery optimization list. If that screen cannot be started,
            // the app details screen is tried next, and a second failure is ignored.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable ignored) {
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            } catch (Throwable ignored2) {
            }
        }
    }
}
