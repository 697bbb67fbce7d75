/*
 * Tests the JavaScript bridge under Robolectric: saving and loading page state, asking for
 * notification permission, exact-alarm and battery-optimisation checks with their settings
 * screens, fallbacks for null reminder syncs, and posting a plain notification. Most tests build
 * fresh bridges over the test Application. Persistence is checked across separate bridge
 * instances. The permission test instead uses the bridge that MainActivity registers on its
 * WebView, because only that one can prompt.
 */
package app.coldstart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ColdStartBridgeTest {
    /**
     * One Application backs every bridge in a test, so settings screens started through it are
     * read back with shadowOf(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadAcrossBridges() {
        // Before any save, load answers the empty string rather than null.
        assertEquals("", new ColdStartBridge(app).load());
        // Saving and loading happen on different instances, so the value has to be stored outside
        // the bridge object.
        new ColdStartBridge(app).save("{\"todos\":[]}");
        assertEquals("{\"todos\":[]}", new ColdStartBridge(app).load());
    }

    @Test
    public void notificationPermissionIsAskedFromTheActivity() {
        // setup() runs the activity through create, start and resume, so the bridge is attached to
        // the WebView as it is at run time.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ColdStartBridge bridge = MainActivityTest.bridgeOf(activity);
        // Robolectric grants no runtime permissions by default, so the first check is false.
        assertFalse(bridge.hasNotificationPermission());
        // With the permission missing, the request answers "prompted" and asks the activity for
        // POST_NOTIFICATIONS, which the next assertion reads back.
        assertEquals("prompted", bridge.requestNotificationPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A grant on the Application is seen by the activity's bridge, and a second request then
        // answers "granted".
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.hasNotificationPermission());
        assertEquals("granted", bridge.requestNotificationPermission());
    }

    @Test
    public void fallbacks() {
        ColdStartBridge bridge = new ColdStartBridge(app);
        // A bridge over the bare Application has no activity to prompt from, so it answers
        // "denied".
        assertEquals("denied", bridge.requestNotificationPermission());
        // Null inputs are stored as "[]" under both reminder keys instead of failing.
        bridge.syncReminders(null);
        bridge.syncTaskReminders(null);
        assertEquals("[]", app.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE).getString("reminders", null));
        assertEquals("[]", app.getSharedPreferences("coldstart_store", Context.MODE_PRIVATE).getString("task_reminders", null));
    }

    @Test
    public void exactAlarmsAnswerAndSettings() {
        // The shadow flag makes exact alarms unavailable, which is the case where the user is sent
        // to settings.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ColdStartBridge bridge = new ColdStartBridge(app);
        assertFalse(bridge.canScheduleExactAlarms());
        bridge.openExactAlarmSettings();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
        // A package: URI naming the app's own package points the settings screen at this app.
        assertEquals("package:app.coldstart.android", started.getDataString());
    }

    @Test
    public void batteryOptimisationAnswerAndSettings() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ColdStartBridge bridge = new ColdStartBridge(app);
        assertFalse(bridge.isIgnoringBatteryOptimizations());
        bridge.openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void batterySettingsFallBackToAppDetails() {
        // Rejects only the battery-optimisation screen with ActivityNotFoundException and passes
        // any other intent on to the app.
        Context noBatteryScreen = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                if (Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(intent.getAction())) {
                    throw new ActivityNotFoundException();
                }
                super.startActivity(intent);
            }
        };
        // The bridge catches that failure and opens the app details screen for its own package
        // instead.
        new ColdStartBridge(noBatteryScreen).openBatterySettings();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:app.coldstart.android", started.getDataString());
    }

    @Test
    public void showNotificationPostsTitleAndBody() {
        new ColdStartBridge(app).showNotification("Well done", "Four sessions today.", "", 0);
        // The notification is looked up under id 99003.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(99003);
        assertEquals("Well done", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Four sessions today.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
