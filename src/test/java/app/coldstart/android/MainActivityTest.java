/*
 * Checks MainActivity start-up and how launch intents reach the page. The activity puts a single
 * WebView in its content view and loads the bundled index page. It registers the bridge as
 * "ColdStartBridge", creates both reminder channels and asks the page to sync notifications.
 * Intent extras for a to-do or a pomodoro session become a JSON payload, which the bridge hands
 * out once and then clears. A later intent with extras replaces that payload and pings the page.
 * The static helpers are also used by the other test classes.
 */
package app.coldstart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fails unless the content view holds exactly one child, then treats that child as the page's
     * WebView.
     */
    static WebView webViewOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        return (WebView) content.getChildAt(0);
    }

    static ColdStartBridge bridgeOf(Activity activity) {
        // The WebView shadow records JavaScript interfaces by name, so this returns the same
        // bridge instance the page calls.
        return (ColdStartBridge) shadowOf(webViewOf(activity)).getJavascriptInterface("ColdStartBridge");
    }

    private static Intent launch() {
        // An explicit intent with no extras, used as a plain launch or as the base for extras.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void opensThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        // The page is served from app assets through the android_asset URL, and the asset check
        // below confirms the file is packaged.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridgeOf(activity));
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ColdStartWebViewClient);
        assertNotNull(activity.getAssets().open("www/index.html"));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(ReminderScheduler.CHANNEL_ID));
        assertNotNull(nm.getNotificationChannel(ReminderScheduler.TASK_CHANNEL_ID));
        // After setup, the last script evaluated is the notification sync, so the page reloads
        // native reminder storage when the activity starts.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .endsWith("window.ColdStartNotifications.syncFromNativeStorage()"));
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        // With page history, back goes back in the WebView and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Without history, back falls through to the activity, which finishes.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outsideLinksGoToAnotherApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        ColdStartWebViewClient client = (ColdStartWebViewClient) shadowOf(webView).getWebViewClient();

        // true means the client handled the URL itself; here it starts an ACTION_VIEW intent so
        // another app opens the https link.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/help")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/help", started.getDataString());

        // A bundled asset URL returns false, so it stays in the WebView and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("file:///android_asset/www/index.html#todos")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static WebResourceRequest request(String url) {
        // A dynamic proxy implements WebResourceRequest. getUrl returns the parsed URL and every
        // other method returns null, which is enough for a client that reads only the URL.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void launchRequestsReachThePageOnce() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                launch().putExtra("todo_open", true).putExtra("todo_id", "t1")).setup();
        ColdStartBridge bridge = bridgeOf(controller.get());
        assertEquals("{\"openTodos\":true,\"todoId\":\"t1\"}", bridge.consumePendingLaunch());
        // Consuming clears the payload, so a second read answers "".
        assertEquals("", bridge.consumePendingLaunch());

        // Extras on a running activity are mapped as follows: pomo_task to task, pomo_duration to
        // durationMin, pomo_autostart to autoStart and pomo_reminder_id to reminderId.
        // openPomodoro is set even though pomo_open is absent.
        controller.newIntent(launch().putExtra("pomo_task", "Read").putExtra("pomo_duration", 50)
                .putExtra("pomo_autostart", true).putExtra("pomo_reminder_id", "r1"));
        assertTrue(shadowOf(webViewOf(controller.get())).getLastEvaluatedJavascript()
                .endsWith("window.ColdStartPomodoro.checkNativeLaunch()"));
        assertEquals("{\"openPomodoro\":true,\"task\":\"Read\",\"durationMin\":50,\"autoStart\":true,\"reminderId\":\"r1\"}",
                bridge.consumePendingLaunch());
    }

    @Test
    public void launchRequestBranches() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        ColdStartBridge bridge = bridgeOf(controller.get());
        WebView webView = webViewOf(controller.get());
        // A plain launch leaves no payload.
        assertEquals("", bridge.consumePendingLaunch());

        controller.newIntent(launch().putExtra("todo_open", true));
        // To-do payloads ping window.ColdStartApp, while pomodoro ones ping
        // window.ColdStartPomodoro.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("window.ColdStartApp.checkNativeLaunch()"));
        assertEquals("{\"openTodos\":true}", bridge.consumePendingLaunch());

        controller.newIntent(launch().putExtra("pomo_open", true));
        assertEquals("{\"openPomodoro\":true}", bridge.consumePendingLaunch());

        // A task with no duration or autostart extra gets durationMin 25 and autoStart false.
        controller.newIntent(launch().putExtra("pomo_task", "Read"));
        JSONObject defaults = new JSONObject(bridge.consumePendingLaunch());
        assertEquals(25, defaults.getInt("durationMin"));
        assertFalse(defaults.getBoolean("autoStart"));

        // A plain launch leaves a waiting payload as it is.
        ColdStartBridge.setPendingLaunch("{\"openPomodoro\":true}");
        controller.newIntent(launch());
        // The static setter and the instance consume share one store, so the payload is not tied
        // to any one bridge or activity.
        assertEquals("{\"openPomodoro\":true}", bridge.consumePendingLaunch());
    }
}
