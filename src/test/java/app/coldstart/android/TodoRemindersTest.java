/*
 * Follows to-do reminders from the page's sync call through alarm, notification and notification
 * actions. Saved page state sits under "state" in the coldstart_store preferences. The reminder
 * set sits under "task_reminders", and armed notification ids under
 * ReminderScheduler.KEY_TASK_IDS. Each reminder's notificationId is both its notification id and
 * its alarm's request code, and the helpers rely on that to find either. Mark Done and Snooze
 * update the stored state and the reminder set, handle the alarm and notification, and report the
 * action to the open page.
 */
package app.coldstart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class TodoRemindersTest {
    /**
     * t2 already has a due date, so the snooze test shows it being overwritten.
     */
    private static final String STATE =
            "{\"todos\":[{\"id\":\"t1\",\"text\":\"Buy milk\"},{\"id\":\"t2\",\"text\":\"Call Ann\",\"due\":\"2020-01-01\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE);
    /**
     * Fixed once per test instance, so every reminder built from it can be matched exactly against
     * alarm trigger times.
     */
    private final long inTenMinutes = System.currentTimeMillis() + 10 * 60000L;

    /**
     * Finds an alarm by request code, which equals the notification id. It returns null when none
     * is armed, and the cancel checks rely on that.
     */
    private ScheduledAlarm alarm(int notificationId) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == notificationId) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Fires the alarm and returns what was posted under the same id; it throws
     * NullPointerException if no alarm is armed for that id.
     */
    private Notification fire(int notificationId) throws Exception {
        PendingIntents.fire(alarm(notificationId).operation);
        return shadowOf(notificationManager).getNotification(notificationId);
    }

    private JSONObject todo(int index) throws Exception {
        // Parses the saved state again on each call, so assertions see what receivers wrote back.
        return new JSONObject(prefs.getString("state", "")).getJSONArray("todos").getJSONObject(index);
    }

    private MainActivity openApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is running so receivers can report actions to its WebView, and STATE gives
        // them to-dos to update.
        MainActivityTest.bridgeOf(activity).save(STATE);
        return activity;
    }

    private MainActivity openAppWithReminders() {
        MainActivity activity = openApp();
        // Arms alarms 201 for t1 and 202 for t2 at the same time.
        MainActivityTest.bridgeOf(activity).syncTaskReminders(
                "[{\"id\":\"t1\",\"notificationId\":201,\"title\":\"Buy milk\",\"triggerAtMs\":" + inTenMinutes + "},"
                        + "{\"id\":\"t2\",\"notificationId\":202,\"title\":\"Call Ann\",\"triggerAtMs\":" + inTenMinutes + "}]");
        return activity;
    }

    @Test
    public void syncTaskRemindersReplacesTheSet() {
        ColdStartBridge bridge = new ColdStartBridge(app);
        // The entry with a trigger in the past (1000 ms after the epoch) and the one with
        // notificationId 0 are not armed. Only 101 gets an alarm, yet the whole set is stored as
        // given.
        String set = "[{\"id\":\"t1\",\"notificationId\":101,\"title\":\"Buy milk\",\"triggerAtMs\":" + inTenMinutes + "},"
                + "{\"id\":\"past\",\"notificationId\":102,\"triggerAtMs\":1000},"
                + "{\"id\":\"no id\",\"notificationId\":0,\"triggerAtMs\":" + inTenMinutes + "}]";
        bridge.syncTaskReminders(set);
        assertEquals(set, prefs.getString("task_reminders", null));
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(inTenMinutes, alarm(101).triggerAtTime);
        assertEquals("101", prefs.getString(ReminderScheduler.KEY_TASK_IDS, null));

        // A new set replaces the old one: 101 is cancelled and the ids key now holds only 103.
        bridge.syncTaskReminders("[{\"id\":\"t2\",\"notificationId\":103,\"triggerAtMs\":" + inTenMinutes + "}]");
        assertNull(alarm(101));
        assertNotNull(alarm(103));
        assertEquals("103", prefs.getString(ReminderScheduler.KEY_TASK_IDS, null));
    }

    @Test
    public void scheduledReminderShowsTheTitleAndMarkDoneCompletesThatToDo() throws Exception {
        ColdStartBridge bridge = MainActivityTest.bridgeOf(openApp());
        // The arguments are the notification id, the title, the to-do id and the trigger time.
        bridge.scheduleTaskReminder(201, "Buy milk", "t1", inTenMinutes);
        Notification posted = fire(201);
        // The title is fixed and the to-do's text is the body. Actions come in a fixed order, Mark
        // Done then Snooze, and later tests index them.
        assertEquals("Task Reminder", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Buy milk", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Mark Done", posted.actions[0].title.toString());
        assertEquals("Snooze 15m", posted.actions[1].title.toString());

        // Tapping the notification opens the activity with a to-do payload for t1.
        PendingIntents.fire(posted.contentIntent);
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("{\"openTodos\":true,\"todoId\":\"t1\"}", MainActivityTest.bridgeOf(reopened).consumePendingLaunch());

        PendingIntents.fire(posted.actions[0].actionIntent);
        assertTrue(todo(0).getBoolean("completed"));
    }

    @Test
    public void cancelRemovesAlarmAndNotificationDismissOnlyTheNotification() throws Exception {
        ColdStartBridge bridge = new ColdStartBridge(app);
        bridge.scheduleTaskReminder(201, "Buy milk", "t1", inTenMinutes);
        fire(201);
        // Dismissing removes only the notification; the alarm stays armed, so firing it again
        // posts again.
        bridge.dismissTaskNotification(201);
        assertNull(shadowOf(notificationManager).getNotification(201));
        assertNotNull(fire(201));

        // Cancelling removes both the notification and the alarm.
        bridge.cancelTaskReminder(201);
        assertNull(shadowOf(notificationManager).getNotification(201));
        assertNull(alarm(201));
    }

    @Test
    public void markDoneCompletesTheToDoAndTellsThePage() throws Exception {
        MainActivity activity = openAppWithReminders();
        long before = System.currentTimeMillis();
        // Fires alarm 201, then its Mark Done action.
        PendingIntents.fire(fire(201).actions[0].actionIntent);

        JSONObject done = todo(0);
        assertTrue(done.getBoolean("completed"));
        // completedAt comes from the clock while the action is handled, and updatedAt gets the
        // same value.
        assertTrue(done.getLong("completedAt") >= before);
        assertEquals(done.getLong("completedAt"), done.getLong("updatedAt"));
        // optBoolean is used because t2 has no completed field.
        assertFalse(todo(1).optBoolean("completed"));
        // The stored reminder set is rewritten without t1. Alarm 202 stays armed.
        JSONArray left = new JSONArray(prefs.getString("task_reminders", ""));
        assertEquals(1, left.length());
        assertEquals("t2", left.getJSONObject(0).getString("id"));
        assertNull(shadowOf(notificationManager).getNotification(201));
        assertNull(alarm(201));
        assertNotNull(alarm(202));
        // The page gets the action through handleNativeAction, as a JSON string escaped inside the
        // script.
        assertTrue(shadowOf(MainActivityTest.webViewOf(activity)).getLastEvaluatedJavascript()
                .contains("handleNativeAction(\"{\\\"actionId\\\":\\\"MARK_DONE\\\",\\\"taskId\\\":\\\"t1\\\""));
    }

    @Test
    public void snoozeMovesTheToDoFifteenMinutesOn() throws Exception {
        MainActivity activity = openAppWithReminders();
        long before = System.currentTimeMillis();
        // Fires alarm 202, then its Snooze action.
        PendingIntents.fire(fire(202).actions[1].actionIntent);
        long after = System.currentTimeMillis();

        JSONArray reminders = new JSONArray(prefs.getString("task_reminders", ""));
        // Both entries remain, and the snoozed one keeps its place, id and title.
        assertEquals(2, reminders.length());
        JSONObject snoozed = reminders.getJSONObject(1);
        assertEquals("t2", snoozed.getString("id"));
        assertEquals("Call Ann", snoozed.getString("title"));
        long until = snoozed.getLong("triggerAtMs");
        // The clock is read inside the receiver, so the new trigger can only be bounded by
        // readings taken before and after.
        assertTrue(until >= before + 15 * 60000L && until <= after + 15 * 60000L);
        // Alarm 202 is armed again at the new time.
        assertEquals(until, alarm(202).triggerAtTime);

        JSONObject todo = todo(1);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // dueDate is a UTC timestamp with milliseconds equal to the trigger. due is the yyyy-MM-dd
        // date of that same instant in the default time zone.
        assertEquals(until, iso.parse(todo.getString("dueDate")).getTime());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(until)), todo.getString("due"));
        // The snoozed notification is removed until the alarm fires again.
        assertNull(shadowOf(notificationManager).getNotification(202));
        // The page is told about the snooze with actionId SNOOZE_15M for t2.
        assertTrue(shadowOf(MainActivityTest.webViewOf(activity)).getLastEvaluatedJavascript()
                .contains("\\\"actionId\\\":\\\"SNOOZE_15M\\\",\\\"taskId\\\":\\\"t2\\\""));
    }
}
