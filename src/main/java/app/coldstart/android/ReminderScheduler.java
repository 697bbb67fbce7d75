package app.coldstart.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Android notification and alarm scheduler for Pomodoro.
 *
 * Strategy:
 *  - One alarm per scheduled reminder (hour:minute + days bitmask),
 *    delivered to ReminderReceiver.
 *  - One single-shot alarm for "session complete" that can be cancelled
 *    with cancelSessionEnd().
 *  - To-do reminders use their own notification channel with
 *    Mark Done and Snooze actions.
 */
public class ReminderScheduler {
    /**
     * Channel for the session-complete, custom and recurring-task notifications.
     */
    public static final String CHANNEL_ID = "coldstart_pomodoro";
    /**
     * Channel used only by showTodoReminderNotification; it is created with public lock-screen
     * visibility and vibration.
     */
    public static final String TASK_CHANNEL_ID = "coldstart_reminders";
    /**
     * One preferences file holds both this class's bookkeeping keys and the "state" JSON that the
     * Mark Done and Snooze handlers edit.
     */
    public static final String PREFS_NAME = "coldstart_store";
    public static final String KEY_REMINDERS = "reminders";
    /**
     * JSON array of {id, notificationId, title, triggerAtMs} entries. Mark Done and Snooze remove
     * entries by to-do id, and Snooze then appends a fresh one.
     */
    public static final String KEY_TASK_REMINDERS = "task_reminders";
    /**
     * Comma-separated notification ids, e.g. "101,102", written by scheduleTaskReminders so that
     * its next call can cancel each one.
     */
    public static final String KEY_TASK_IDS = "task_reminder_ids";
    /**
     * Number of recurring slots the last scheduleAll installed. Slots are dense, so request codes
     * REQ_BASE through REQ_BASE + count - 1 cover all of them.
     */
    public static final String KEY_ALARM_COUNT = "reminder_alarm_count";

    // Request-code namespacing so we can cancel the right alarm later:
    // - recurring reminders use REQ_BASE + slot index
    // - session-end uses a sentinel far outside that range
    public static final int REQ_BASE = 10000;
    /**
     * A fixed request code means scheduling and cancelling always resolve to the one session-end
     * PendingIntent. It stays clear of the recurring range as long as slot indices stay below
     * 89001.
     */
    public static final int REQ_SESSION_END = 99001;

    /**
     * Registers both channels and is called before each notification is posted. Repeating the call
     * is fine, because re-registering an existing channel id keeps its importance and any settings
     * the user has changed.
     */
    public static void ensureChannel(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID,
                        "Focus Reminders",
                        NotificationManager.IMPORTANCE_HIGH
                );
                ch.setDescription(
                        "Scheduled Pomodoro consistency reminders and session completion alerts"
                );
                nm.createNotificationChannel(ch);

                NotificationChannel taskCh = new NotificationChannel(
                        TASK_CHANNEL_ID,
                        "Task Reminders",
                        NotificationManager.IMPORTANCE_HIGH
                );
                taskCh.setDescription(
                        "Interactive to-do reminders with Mark Done and Snooze actions"
                );
                taskCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                taskCh.enableVibration(true);
                nm.createNotificationChannel(taskCh);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Compute the next firing time for the given (hour, minute, daysMask)
     * combo, returning an epoch in millis, or 0 if none is found within
     * the next week. daysMask uses Java's Calendar.DAY_OF_WEEK indexing
     * (Sunday=1 ... Saturday=7). Bit (i-1) set means day i is enabled;
     * a mask of 0 enables every day.
     */
    public static long computeNextTrigger(int hour, int minute, int daysMask) {
        long nowMs = System.currentTimeMillis();
        long best = 0L;
        // Tries today and the next seven days. Offset 7 lands on today's weekday again, so a time
        // already passed today on the only enabled day still resolves to that weekday one week
        // later.
        for (int offset = 0; offset < 8; offset++) {
            // Each offset starts from a fresh Calendar at the current time in the default time
            // zone. The day is shifted first and the clock fields are set afterwards.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, offset);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            int dow = c.get(Calendar.DAY_OF_WEEK); // Sun=1 .. Sat=7
            if (daysMask != 0) {
                // Sunday maps to bit 0 and Saturday to bit 6, so mask 62 (0b0111110) enables
                // Monday to Friday. A mask with none of the low seven bits set, such as 128,
                // matches no day, and the method returns 0.
                int bit = 1 << (dow - 1);
                if ((daysMask & bit) == 0) continue;
            }
            long trigger = c.getTimeInMillis();
            // The 2-second margin treats a time that is now or about to arrive as already passed,
            // so it rolls over to the next enabled day. Trace: on Friday at 18:00 with 9:00 and
            // mask 62, Friday 9:00 has passed, Saturday and Sunday are masked out, and Monday 9:00
            // is returned at offset 3.
            if (trigger > nowMs + 2000L) {
                best = trigger;
                break;
            }
        }
        // Stays 0 only when no enabled day was found; scheduleAll uses that to skip the entry.
        return best;
    }

    /**
     * Cancel + reschedule all reminders from the given JSON array.
     * Each entry is an object with id, hour, minute, daysMask, task and
     * durationMin. The number of installed slots is persisted in shared
     * prefs so they can be cancelled on the next call.
     */
    public static void scheduleAll(Context ctx, String remindersJson) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Cancel previously-installed slots so users don't see
            // duplicates after edits.
            int previousCount = prefs.getInt(KEY_ALARM_COUNT, 0);
            // The cancel intents carry no extras, but PendingIntent matching ignores extras. The
            // same component plus request code REQ_BASE + i therefore finds each alarm the
            // previous call set.
            for (int i = 0; i < previousCount; i++) {
                Intent cancelIntent = new Intent(ctx, ReminderReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(
                        ctx,
                        REQ_BASE + i,
                        cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                am.cancel(pi);
            }

            // slot advances only for entries that are actually scheduled, which keeps request
            // codes and notification ids contiguous for the next call's cancel loop. E.g. entries
            // [A, invalid, B] give A slot 0 (request code 10000, notif id 20000) and B slot 1
            // (10001, 20001), and the stored count is 2.
            int slot = 0;
            if (remindersJson != null && remindersJson.length() > 0) {
                JSONArray arr = new JSONArray(remindersJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) continue;
                    int hour = obj.optInt("hour", 9);
                    int minute = obj.optInt("minute", 0);
                    // A missing daysMask defaults to 127, all seven bits set, which selects the
                    // same days as 0.
                    int daysMask = obj.optInt("daysMask", 0b1111111);
                    long triggerMs = computeNextTrigger(hour, minute, daysMask);
                    if (triggerMs <= 0L) continue;

                    Intent intent = new Intent(ctx, ReminderReceiver.class);
                    intent.putExtra("kind", "reminder");
                    intent.putExtra("task", obj.optString("task", "Focus"));
                    intent.putExtra("duration", obj.optInt("durationMin", 25));
                    intent.putExtra("reminder_id", obj.optString("id", ""));
                    // Per-slot notification id so multiple
                    // reminders can coexist in the notification tray.
                    intent.putExtra("notif_id", 20000 + slot);

                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // this request code, so a reused slot carries the new entry's task, duration
                    // and ids.
                    PendingIntent pi = PendingIntent.getBroadcast(
                            ctx,
                            REQ_BASE + slot,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

                    // Each alarm fires once, at the next matching time; nothing here sets the
                    // occurrence after that.
                    scheduleAlarm(ctx, am, triggerMs, pi);
                    slot++;
                }
            }

            // Written even when the input is null or empty, or every entry was skipped, so a later
            // call cancels only what this call installed.
            prefs.edit().putInt(KEY_ALARM_COUNT, slot).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Set a single-shot alarm for the end of a session. If an existing
     * end-of-session alarm exists, this replaces it.
     */
    public static void scheduleSessionEnd(Context ctx, String task, long triggerAtMs, int breakMin) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, ReminderReceiver.class);
            i.putExtra("kind", "complete");
            i.putExtra("task", task == null ? "Focus" : task);
            i.putExtra("break_min", breakMin);
            // Component and request code are fixed, so FLAG_UPDATE_CURRENT reuses one
            // PendingIntent. Setting an alarm with a matching PendingIntent replaces the earlier
            // alarm instead of adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx,
                    REQ_SESSION_END,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // triggerAtMs is passed on unchecked; AlarmManager fires an alarm set in the past
            // promptly.
            scheduleAlarm(ctx, am, triggerAtMs, pi);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds an intent without extras that still matches the one from scheduleSessionEnd, since
     * matching compares component and request code but not extras. Only the pending alarm is
     * removed; a notification already shown stays.
     */
    public static void cancelSessionEnd(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, ReminderReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx,
                    REQ_SESSION_END,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            am.cancel(pi);
        } catch (Throwable ignored) {}
    }

    /**
     * Posts under the fixed id 99002, so a newer completion replaces an earlier one in the tray
     * instead of stacking. A null or empty task gives the title "Pomodoro"; e.g. task "Read" with
     * breakMin 5 gives "Read session complete!" and "Take a 5-minute break."
     */
    public static void showCompletionNotification(Context ctx, String task, int breakMin) {
        try {
            ensureChannel(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            String title = (task == null || task.length() <= 0) ? "Pomodoro" : task;
            String titleLine = title + " session complete!";
            String body = "Take a " + breakMin + "-minute break.";

            // Tap opens the app.
            Intent open = new Intent(ctx, MainActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP
            // together with CLEAR_TOP brings an existing MainActivity to the front instead of
            // stacking another one.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("pomo_open", true);
            PendingIntent pi = PendingIntent.getActivity(
                    ctx,
                    99002,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setColor(0xFFF5B942)
                    .setContentTitle(titleLine)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            nm.notify(99002, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Title and body are shown as given. The fixed id 99003 means each call replaces the previous
     * custom notification. Task and duration extras are added to the tap intent only when task is
     * non-empty, so a tap either just opens the app or hands it a prefilled session.
     */
    public static void showCustomNotification(Context ctx, String title, String body, String task, int durationMin) {
        try {
            ensureChannel(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("pomo_open", true);
            if (task != null && task.length() > 0) {
                open.putExtra("pomo_task", task);
                open.putExtra("pomo_duration", durationMin);
            }
            PendingIntent pi = PendingIntent.getActivity(
                    ctx,
                    99003,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setColor(0xFFF5B942)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            nm.notify(99003, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Posts the notification for a fired recurring reminder under the caller's notifId, such as
     * the 20000 + slot value that scheduleAll stores in the alarm's extras. Tapping opens
     * MainActivity with autostart false, and the Start Now action sends the same extras with
     * autostart true.
     */
    public static void showTaskNotification(Context ctx, String task, int durationMin, String reminderId, int notifId) {
        try {
            ensureChannel(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            String t = task == null || task.length() <= 0 ? "Focus" : task;
            String title = "Time to " + t + "!";
            String body = "Stay consistent \u2014 tap to start your " + durationMin + "-minute Pomodoro session.";

            // Normal tap intent: opens the app with the task prefilled
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("pomo_task", t);
            open.putExtra("pomo_duration", durationMin);
            open.putExtra("pomo_autostart", false);
            open.putExtra("pomo_reminder_id", reminderId != null ? reminderId : "");
            // Request codes notifId * 2 and notifId * 2 + 1 keep the two activity intents apart.
            // Both target MainActivity with no action, so with one shared code they would match
            // and the second call's extras would overwrite the first. E.g. notifId 20001 gives
            // 40002 and 40003.
            PendingIntent openPi = PendingIntent.getActivity(
                    ctx,
                    notifId * 2,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Action to start the session immediately
            Intent startNow = new Intent(ctx, MainActivity.class);
            startNow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startNow.putExtra("pomo_task", t);
            startNow.putExtra("pomo_duration", durationMin);
            startNow.putExtra("pomo_autostart", true);
            startNow.putExtra("pomo_reminder_id", reminderId != null ? reminderId : "");
            PendingIntent startPi = PendingIntent.getActivity(
                    ctx,
                    notifId * 2 + 1,
                    startNow,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Action startAction = new Notification.Action.Builder(
                    android.R.drawable.ic_media_play,
                    "Start Now",
                    startPi
            ).build();

            Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setColor(0xFFF5B942)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(openPi)
                    .addAction(startAction);

            // Reusing notifId replaces a still-visible notification from the same slot.
            nm.notify(notifId, b.build());
        } catch (Throwable ignored) {}
    }

    // ============ To-Do / Task Reminders with Interactive Actions =========

    public static void scheduleTaskReminder(Context ctx, int notifId, String todoId, String title, long triggerAtMs) {
        // Arms a one-shot to-do alarm with notifId as the broadcast request code. A later call
        // with the same id replaces the alarm and its extras, and cancelTaskReminder can find it.
        // A trigger at or before the current time is ignored.
        try {
            if (triggerAtMs <= System.currentTimeMillis()) return;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            Intent i = new Intent(ctx, ReminderReceiver.class);
            i.putExtra("kind", "todo_reminder");
            i.putExtra("todo_id", todoId != null ? todoId : "");
            i.putExtra("task", title != null && title.length() > 0 ? title : "Task Reminder");
            i.putExtra("notif_id", notifId);

            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx,
                    notifId,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            scheduleAlarm(ctx, am, triggerAtMs, pi);
        } catch (Throwable ignored) {}
    }

    /**
     * Cancels both the pending alarm and any notification already shown under the same id. The
     * intent without extras matches the one scheduleTaskReminder built, because both have no
     * action and share the request code.
     */
    public static void cancelTaskReminder(Context ctx, int notifId) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                Intent i = new Intent(ctx, ReminderReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(
                        ctx,
                        notifId,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                am.cancel(pi);
            }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(notifId);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Removes only the posted notification and leaves any pending alarm for notifId in place.
     */
    public static void dismissTaskNotification(Context ctx, int notifId) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(notifId);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Formats millis as an ISO-8601 UTC timestamp with milliseconds; e.g. epoch 0 gives
     * 1970-01-01T00:00:00.000Z. A new formatter per call means no SimpleDateFormat instance is
     * shared between threads, and Locale.US keeps the digits ASCII.
     */
    private static String formatIsoUtc(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }

    /**
     * Date only, in the device's default time zone, unlike formatIsoUtc. Near midnight the two can
     * name different days; e.g. 00:30 local in UTC+2 is still the previous day in UTC.
     */
    private static String formatLocalDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /**
     * Posts the interactive to-do notification on TASK_CHANNEL_ID under notifId. It has a tap
     * intent plus Mark Done and Snooze buttons that broadcast to ReminderReceiver, and each button
     * is told apart by its "kind" extra. The to-do id and notifId travel in every intent, so a
     * handler can find the stored to-do and clear the right notification.
     */
    public static void showTodoReminderNotification(Context ctx, String title, String todoId, int notifId) {
        try {
            ensureChannel(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            String msg = title == null || title.length() <= 0 ? "You have a scheduled task" : title;
            String id = todoId != null ? todoId : "";

            // Tap intent inside notification body: Opens todo main screen
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("todo_open", true);
            open.putExtra("todo_id", id);
            // The tap intent is an activity PendingIntent, so it does not collide with the
            // broadcasts below even though all of them use notifId as request code.
            PendingIntent openPi = PendingIntent.getActivity(
                    ctx,
                    notifId,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Action: Mark Done
            Intent doneIntent = new Intent(ctx, ReminderReceiver.class);
            // The distinct actions keep Mark Done and Snooze apart. Both are broadcasts to the
            // same receiver with request code notifId, so without different actions they would
            // match and the later extras would overwrite the earlier. They also differ from the
            // alarm intent, which has no action, so building them leaves the scheduled alarm's
            // extras untouched.
            doneIntent.setAction("app.coldstart.ACTION_MARK_DONE");
            doneIntent.putExtra("kind", "todo_action_done");
            doneIntent.putExtra("todo_id", id);
            doneIntent.putExtra("notif_id", notifId);
            PendingIntent donePi = PendingIntent.getBroadcast(
                    ctx,
                    notifId,
                    doneIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Notification.Action doneAction = new Notification.Action.Builder(
                    0,
                    "Mark Done",
                    donePi
            ).build();

            // Action: Snooze 15m
            Intent snoozeIntent = new Intent(ctx, ReminderReceiver.class);
            snoozeIntent.setAction("app.coldstart.ACTION_SNOOZE_15M");
            snoozeIntent.putExtra("kind", "todo_action_snooze");
            snoozeIntent.putExtra("todo_id", id);
            // The snooze broadcast carries the displayed text, so the snoozed reminder can reuse
            // it as its title.
            snoozeIntent.putExtra("task", msg);
            snoozeIntent.putExtra("notif_id", notifId);
            PendingIntent snoozePi = PendingIntent.getBroadcast(
                    ctx,
                    notifId,
                    snoozeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Notification.Action snoozeAction = new Notification.Action.Builder(
                    0,
                    "Snooze 15m",
                    snoozePi
            ).build();

            // setAutoCancel removes the notification on a tap, but pressing an action button does
            // not remove it. That is why the Mark Done and Snooze handlers cancel or dismiss
            // notifId themselves.
            Notification.Builder b = new Notification.Builder(ctx, TASK_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setColor(0xFFF5B942)
                    .setContentTitle("Task Reminder")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setContentIntent(openPi)
                    .addAction(doneAction)
                    .addAction(snoozeAction);

            nm.notify(notifId, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Forwards to scheduleTaskReminder with trigger and title swapped back into that method's
     * parameter order.
     */
    private static void scheduleTaskReminderReordered(Context ctx, int notifId, String todoId, long trigger, String title) {
        scheduleTaskReminder(ctx, notifId, todoId, title, trigger);
    }

    /**
     * Replaces the full set of to-do alarms from a JSON array of {notificationId, triggerAtMs, id,
     * title}. It first cancels every id recorded by the previous call, which also removes their
     * visible notifications. It then schedules each future entry with a positive id and records
     * only those ids. E.g. stored "101,102" and input ids 102 and 103 cancel 101 and 102, schedule
     * 102 and 103, and store "102,103".
     */
    public static void scheduleTaskReminders(Context ctx, String json) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String prevIdsStr = prefs.getString(KEY_TASK_IDS, "");
            if (prevIdsStr != null && prevIdsStr.length() > 0) {
                String[] prevIds = prevIdsStr.split(",");
                for (String pid : prevIds) {
                    if (pid != null && pid.length() > 0) {
                        // The try around each id means one id that fails to parse does not stop
                        // the remaining ids from being cancelled.
                        try {
                            int nid = Integer.parseInt(pid);
                            cancelTaskReminder(ctx, nid);
                        } catch (Throwable ignored) {}
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            if (json != null && json.length() > 0) {
                long now = System.currentTimeMillis();
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) continue;
                    int nid = obj.optInt("notificationId", 0);
                    if (nid <= 0) continue;
                    long trigger = obj.optLong("triggerAtMs", 0);
                    // Past entries are neither scheduled nor recorded, so the next call does not
                    // try to cancel them.
                    if (trigger <= now) continue;
                    String todoId = obj.optString("id", "");
                    String title = obj.optString("title", "Task Reminder");
                    scheduleTaskReminderReordered(ctx, nid, todoId, trigger, title);
                    if (sb.length() > 0) sb.append(",");
                    sb.append(nid);
                }
            }
            // Stored even when empty, so null or empty input clears every to-do alarm and leaves
            // nothing to cancel later.
            prefs.edit().putString(KEY_TASK_IDS, sb.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Handles the Mark Done notification action natively: marks the todo
     * completed in the stored state and drops its task reminder, even if
     * the app UI is never opened.
     */
    public static void handleTodoMarkDone(Context ctx, String todoId, int notifId) {
        try {
            cancelTaskReminder(ctx, notifId);
            if (todoId == null || todoId.length() <= 0) return;

            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long nowMs = System.currentTimeMillis();

            // 1. Mark the todo completed in the stored JSON state
            String stateStr = prefs.getString("state", "");
            if (stateStr != null && stateStr.length() > 0) {
                JSONObject stateObj = new JSONObject(stateStr);
                JSONArray todos = stateObj.optJSONArray("todos");
                if (todos != null) {
                    boolean updated = false;
                    // Only the first to-do with a matching id is changed, and the state is written
                    // back only if one was found.
                    for (int i = 0; i < todos.length(); i++) {
                        JSONObject t = todos.optJSONObject(i);
                        if (t != null && todoId.equals(t.optString("id", ""))) {
                            t.put("completed", true);
                            // completedAt and updatedAt are both epoch millis from the same clock
                            // read.
                            t.put("completedAt", nowMs);
                            t.put("updatedAt", nowMs);
                            updated = true;
                            break;
                        }
                    }
                    if (updated) {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the reads later in this method see the change.
                        prefs.edit().putString("state", stateObj.toString()).apply();
                    }
                }
            }

            // 2. Remove the reminder from the stored task reminder list
            String trStr = prefs.getString(KEY_TASK_REMINDERS, "");
            if (trStr != null && trStr.length() > 0) {
                JSONArray arr = new JSONArray(trStr);
                JSONArray next = new JSONArray();
                // Drops every entry with this to-do id and keeps the rest in order; array items
                // that are not objects are dropped as well.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject r = arr.optJSONObject(i);
                    if (r == null) continue;
                    if (!todoId.equals(r.optString("id", ""))) {
                        next.put(r);
                    }
                }
                // Written back even when no entry matched.
                prefs.edit().putString(KEY_TASK_REMINDERS, next.toString()).apply();
            }

            // 3. Report the action to the app
            MainActivity.notifyTaskAction("MARK_DONE", todoId, notifId, 0L);

        } catch (Throwable ignored) {}
    }

    /**
     * Handles the Snooze notification action natively: pushes the due date
     * 15 minutes ahead in the stored state and reschedules the reminder.
     */
    public static void handleTodoSnooze(Context ctx, String todoId, String title, int notifId) {
        try {
            // Only the notification is dismissed. Any pending alarm is replaced below, because
            // scheduleTaskReminder uses the same notifId.
            dismissTaskNotification(ctx, notifId);
            if (todoId == null || todoId.length() <= 0) return;

            long nowMs = System.currentTimeMillis();
            // 15 minutes is 900000 ms; e.g. a snooze at 10:00:00 gives 10:15:00.
            long triggerMs = nowMs + (15L * 60L * 1000L); // Snooze for 15 minutes

            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // 1. Update the stored JSON state with the new due date
            String stateStr = prefs.getString("state", "");
            if (stateStr != null && stateStr.length() > 0) {
                JSONObject stateObj = new JSONObject(stateStr);
                JSONArray todos = stateObj.optJSONArray("todos");
                boolean updated = false;
                if (todos != null) {
                    for (int i = 0; i < todos.length(); i++) {
                        JSONObject t = todos.optJSONObject(i);
                        if (t != null && todoId.equals(t.optString("id", ""))) {
                            // dueDate is an ISO UTC string and due is a local yyyy-MM-dd date,
                            // both taken from triggerMs. A snooze at 23:50 local therefore moves
                            // due to the next day.
                            t.put("dueDate", formatIsoUtc(triggerMs));
                            t.put("due", formatLocalDate(triggerMs));
                            t.put("hasReminder", true);
                            t.put("completed", false);
                            // JSONObject.NULL stores a JSON null instead of removing the key.
                            t.put("completedAt", JSONObject.NULL);
                            t.put("notificationId", notifId);
                            t.put("updatedAt", nowMs);
                            // A missing title falls back to the to-do's text, and below to "Task
                            // Reminder".
                            if (title == null || title.length() == 0) {
                                title = t.optString("text", "Task Reminder");
                            }
                            updated = true;
                            break;
                        }
                    }
                }
                if (updated) {
                    prefs.edit().putString("state", stateObj.toString()).apply();
                }
            }

            // 2. Replace this todo's entry in the stored task reminder list
            if (title == null || title.length() <= 0) {
                title = "Task Reminder";
            }
            // The default "[]" lets the parse succeed when no list was ever stored, so the new
            // entry is still recorded.
            String trStr = prefs.getString(KEY_TASK_REMINDERS, "[]");
            JSONArray arr = new JSONArray(trStr);
            JSONArray next = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.optJSONObject(i);
                if (r == null) continue;
                if (!todoId.equals(r.optString("id", ""))) {
                    next.put(r);
                }
            }
            JSONObject newReminder = new JSONObject();
            newReminder.put("id", todoId);
            newReminder.put("notificationId", notifId);
            newReminder.put("title", title);
            newReminder.put("triggerAtMs", triggerMs);
            // Appending after the filter leaves exactly one entry for this to-do, at the end of
            // the list.
            next.put(newReminder);
            prefs.edit().putString(KEY_TASK_REMINDERS, next.toString()).apply();

            // 3. Schedule the snoozed notification alarm
            scheduleTaskReminder(ctx, notifId, todoId, title, triggerMs);

            // 4. Report the snooze action to the app
            MainActivity.notifyTaskAction("SNOOZE_15M", todoId, notifId, triggerMs);

        } catch (Throwable ignored) {}
    }

    /**
     * Installs pi at triggerMs, trying an alarm clock first, then an exact alarm allowed while
     * idle, then an inexact one. Below API 31 no exact-alarm check is needed; from API 31 on,
     * canScheduleExactAlarms decides, and if it returns false only the inexact path runs. If the
     * check itself throws, nothing is scheduled.
     */
    private static void scheduleAlarm(Context ctx, AlarmManager am, long triggerMs, PendingIntent pi) {
        boolean exactAllowed;
        try {
            exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        } catch (Throwable t) {
            return;
        }

        if (exactAllowed) {
            try {
                // Prefer an alarm clock; fall back to an exact, then an inexact alarm
                Intent showIntent = new Intent(ctx, MainActivity.class);
                showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                showIntent.putExtra("pomo_open", true);
                // showPi is the intent the system opens when the user taps the upcoming-alarm
                // indicator. Every alarm shares request code 99004, so each call updates the same
                // PendingIntent with identical extras.
                PendingIntent showPi = PendingIntent.getActivity(
                        ctx,
                        99004,
                        showIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerMs, showPi);
                // setAlarmClock fires at the exact time even in Doze, and it replaces any existing
                // alarm with a matching pi.
                am.setAlarmClock(info, pi);
                return;
            } catch (Throwable t) {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi);
                    return;
                } catch (Throwable ignored) {}
            }
        }

        try {
            // Fires near triggerMs, also in Doze, but the system may delay it.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi);
        } catch (Throwable ignored) {}
    }
}
