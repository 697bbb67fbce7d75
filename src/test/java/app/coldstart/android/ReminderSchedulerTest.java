/*
 * Covers recurring pomodoro reminders and the session-end alarm, from scheduling through firing.
 * The bridge stores the reminder JSON in preferences, and one alarm is armed for each reminder
 * that has a next trigger. Firing an alarm posts a notification and arms the next one. The
 * notification's action or content intent then opens MainActivity with a pomodoro payload. Alarms
 * are read from the AlarmManager shadow, and PendingIntents.fire runs the delivered work on the
 * main looper before each assertion.
 */
package app.coldstart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services from the shared Application, whose shadows record the alarms and notifications the
     * assertions read.
     */
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void recurringReminderPostsStartNowAndReArms() throws Exception {
        ColdStartBridge bridge = new ColdStartBridge(app);
        // daysMask 0 still yields a trigger, unlike the mask 128 tested below.
        String reminders = "[{\"id\":\"r1\",\"hour\":7,\"minute\":30,\"daysMask\":0,\"task\":\"Write\",\"durationMin\":50}]";
        bridge.syncReminders(reminders);
        assertEquals(reminders, app.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE).getString("reminders", null));
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        // The armed time equals computeNextTrigger for the same hour, minute and mask.
        assertEquals(ReminderScheduler.computeNextTrigger(7, 30, 0), alarm.triggerAtTime);

        // The alarm is cancelled before it is fired, so the size check after firing passes only if
        // the receiver armed a new one.
        alarmManager.cancel(alarm.operation);
        PendingIntents.fire(alarm.operation);
        // The first reminder posts under id 20000, which is 20000 plus slot 0.
        Notification posted = shadowOf(notificationManager).getNotification(20000);
        assertEquals("Time to Write!", text(posted, Notification.EXTRA_TITLE));
        assertEquals(1, alarms().size());

        assertEquals("Start Now", posted.actions[0].title.toString());
        // Start Now opens MainActivity, and the activity built from that intent holds a payload
        // with autoStart true and the reminder's id.
        PendingIntents.fire(posted.actions[0].actionIntent);
        Intent started = shadowOf(app).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("{\"openPomodoro\":true,\"task\":\"Write\",\"durationMin\":50,\"autoStart\":true,\"reminderId\":\"r1\"}",
                MainActivityTest.bridgeOf(activity).consumePendingLaunch());
    }

    @Test
    public void scheduleAllKeepsSlotsDenseAndCancelsThePreviousOnes() {
        // The daysMask 128 entry has no trigger and gets no alarm. b still takes slot 1, not 2, so
        // slots count only armed reminders: request code REQ_BASE + slot and notif_id 20000 +
        // slot.
        ReminderScheduler.scheduleAll(app,
                "[{\"id\":\"a\",\"task\":\"A\"},{\"id\":\"never\",\"daysMask\":128},{\"id\":\"b\",\"task\":\"B\"}]");
        assertEquals(2, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            int slot = "a".equals(intent.getStringExtra("reminder_id")) ? 0 : 1;
            assertEquals(ReminderScheduler.REQ_BASE + slot, shadowOf(alarm.operation).getRequestCode());
            assertEquals(20000 + slot, intent.getIntExtra("notif_id", 0));
        }
        // One reminder leaves one alarm, so the earlier a and b alarms are cancelled and not just
        // left in place.
        ReminderScheduler.scheduleAll(app, "[{\"id\":\"c\"}]");
        assertEquals(1, alarms().size());
        assertEquals("c", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("reminder_id"));
    }

    @Test
    public void nextTriggerSkipsDisabledDaysAndRollsOver() {
        Calendar nextWeek = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday maps to bit value 1 and
        // Saturday to 64.
        int todayOnly = 1 << (nextWeek.get(Calendar.DAY_OF_WEEK) - 1);
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        nextWeek.set(Calendar.HOUR_OF_DAY, 0);
        nextWeek.set(Calendar.MINUTE, 0);
        nextWeek.set(Calendar.SECOND, 0);
        nextWeek.set(Calendar.MILLISECOND, 0);
        // Midnight today has passed and the other six days are off: the same weekday next week.
        assertEquals(nextWeek.getTimeInMillis(), ReminderScheduler.computeNextTrigger(0, 0, todayOnly));
        // 128 is bit 7, which no weekday uses, so no day qualifies and the result is 0.
        assertEquals(0L, ReminderScheduler.computeNextTrigger(9, 0, 128));
    }

    @Test
    public void sessionEndIsReplacedPostsTheBreakAndCancels() throws Exception {
        ColdStartBridge bridge = new ColdStartBridge(app);
        long end = System.currentTimeMillis() + 25 * 60000L;
        // The second call replaces the first: one alarm at the later end time, and its last
        // argument gives the 5-minute break text.
        bridge.scheduleSessionEnd("Read", end - 60000L, 3);
        bridge.scheduleSessionEnd("Read", end, 5);
        assertEquals(1, alarms().size());
        assertEquals(end, alarms().get(0).triggerAtTime);

        PendingIntents.fire(alarms().get(0).operation);
        // The session-end notification posts under id 99002.
        Notification posted = shadowOf(notificationManager).getNotification(99002);
        assertEquals("Read session complete!", text(posted, Notification.EXTRA_TITLE));
        assertEquals("Take a 5-minute break.", text(posted, Notification.EXTRA_TEXT));
        // Tapping the notification opens the activity with pomo_open set.
        PendingIntents.fire(posted.contentIntent);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("pomo_open", false));

        // Cancelling removes the armed session-end alarm.
        bridge.cancelSessionEnd();
        assertEquals(0, alarms().size());
    }
}
