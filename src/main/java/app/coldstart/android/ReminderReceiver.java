package app.coldstart.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Handles scheduled reminder alarms and notification actions. For plain
 * reminders it shows the notification and reschedules the reminder set
 * stored by ColdStartBridge.syncReminders.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String kind = intent.getStringExtra("kind");
        if ("complete".equals(kind)) {
            // Without a "break_min" extra, the break length defaults to 5.
            ReminderScheduler.showCompletionNotification(
                    context,
                    intent.getStringExtra("task"),
                    intent.getIntExtra("break_min", 5)
            );
            return;
        }
        if ("todo_action_done".equals(kind)) {
            ReminderScheduler.handleTodoMarkDone(
                    context,
                    intent.getStringExtra("todo_id"),
                    intent.getIntExtra("notif_id", 200000)
            );
            return;
        }
        if ("todo_action_snooze".equals(kind)) {
            ReminderScheduler.handleTodoSnooze(
                    context,
                    intent.getStringExtra("todo_id"),
                    intent.getStringExtra("task"),
                    intent.getIntExtra("notif_id", 200000)
            );
            return;
        }
        if ("todo_reminder".equals(kind)) {
            ReminderScheduler.showTodoReminderNotification(
                    context,
                    intent.getStringExtra("task"),
                    intent.getStringExtra("todo_id"),
                    intent.getIntExtra("notif_id", 200000)
            );
            return;
        }

        // This default branch also catches a broadcast with no "kind" at all. In that case the
        // duration falls back to 25 and the notification id to 20000, while the to-do branches use
        // 200000.
        ReminderScheduler.showTaskNotification(
                context,
                intent.getStringExtra("task"),
                intent.getIntExtra("duration", 25),
                intent.getStringExtra("reminder_id"),
                intent.getIntExtra("notif_id", 20000)
        );

        // Reschedule from the stored reminder set.
        SharedPreferences prefs = context.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE);
        // If syncReminders never ran, "" is passed to scheduleAll, not the "[]" the bridge stores
        // for a null set.
        String remindersJson = prefs.getString("reminders", "");
        ReminderScheduler.scheduleAll(context, remindersJson);
    }
}
