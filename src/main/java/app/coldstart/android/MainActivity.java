/*
 * Hosts the web app in a single full-screen WebView with ColdStartBridge attached and carries
 * native events into the page. Launch intents become JSON payloads parked in ColdStartBridge. When
 * the page is already running, they are followed by a call asking it to fetch them. Notification
 * actions reach the page through notifyTaskAction, which finds the page via the static
 * activeInstance. Every call into the page guards each object and function with &&, so a page that
 * has not defined them yet ignores the call instead of throwing.
 */
package app.coldstart.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Android host for the offline ColdStart web app.
 *
 * Loads the bundled file:///android_asset/www/index.html into a WebView,
 * exposes ColdStartBridge to it and forwards launch intents and notification
 * actions to the web app.
 */
public class MainActivity extends Activity {
    /**
     * Set in onCreate and onResume and cleared in onDestroy. It lets static callers reach the live
     * WebView; when it is null, actions are dropped.
     */
    private static volatile MainActivity activeInstance;

    private WebView webView;

    /**
     * Snapshots activeInstance once, so a concurrent onDestroy cannot null it between the check
     * and the use.
     */
    public static void notifyTaskAction(String actionId, String taskId, int nativeNotificationId, long snoozedUntilMs) {
        try {
            MainActivity instance = activeInstance;
            if (instance == null || instance.webView == null) {
                return;
            }
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("actionId", actionId == null ? "" : actionId);
            payload.put("taskId", taskId == null ? "" : taskId);
            payload.put("notificationId", nativeNotificationId);
            payload.put("snoozedUntilMs", snoozedUntilMs);
            // The payload is serialized and then quoted, so the page function receives a JSON
            // string, not an object. For example, {"actionId":"done"} arrives as the string
            // literal "{\"actionId\":\"done\"}".
            String js = "window.ColdStartNotifications && window.ColdStartNotifications.handleNativeAction && " +
                    "window.ColdStartNotifications.handleNativeAction(" + org.json.JSONObject.quote(payload.toString()) + ")";
            instance.webView.evaluateJavascript(js, null);
        } catch (Throwable ignored) {
            // Best-effort native->web action forwarding.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;

        ReminderScheduler.ensureChannel(this);
        // Runs before the WebView exists, so dispatchNow is false. The payload waits in
        // ColdStartBridge until the page asks for it.
        handleLaunchIntent(getIntent(), false);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        webView.setFitsSystemWindows(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Needed to load the bundled app from file:///android_asset.
        settings.setAllowFileAccess(true);
        // File access stays on for the asset page, but file pages may not read other file or
        // cross-origin URLs.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new ColdStartWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // The name "ColdStartBridge" is the global the page calls. It must be registered before
        // loadUrl so it exists when the page's scripts run.
        webView.addJavascriptInterface(new ColdStartBridge(this), "ColdStartBridge");

        setContentView(webView);
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent() return this newest launch and not the one
        // that created the activity.
        setIntent(intent);
        // The page is already loaded here, so dispatchNow is true and the page is told to fetch
        // the payload right away.
        handleLaunchIntent(intent, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeInstance = this;
        try {
            if (webView != null) {
                // Each return to the foreground asks the page to re-read native storage, which may
                // have changed while the activity was paused.
                String js = "window.ColdStartNotifications && window.ColdStartNotifications.syncFromNativeStorage && " +
                        "window.ColdStartNotifications.syncFromNativeStorage()";
                webView.evaluateJavascript(js, null);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have registered itself in onCreate, so only a matching
        // reference is cleared.
        if (activeInstance == this) {
            activeInstance = null;
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private void handleLaunchIntent(Intent intent, boolean dispatchNow) {
        if (intent == null) {
            return;
        }
        try {
            if (intent.getBooleanExtra("todo_open", false)) {
                org.json.JSONObject launch = new org.json.JSONObject();
                launch.put("openTodos", true);
                String todoId = intent.getStringExtra("todo_id");
                if (todoId != null) {
                    launch.put("todoId", todoId);
                }
                ColdStartBridge.setPendingLaunch(launch.toString());
                if (dispatchNow && webView != null) {
                    String js = "window.ColdStartApp && window.ColdStartApp.checkNativeLaunch && " +
                            "window.ColdStartApp.checkNativeLaunch()";
                    webView.evaluateJavascript(js, null);
                }
                return;
            }

            String task = intent.getStringExtra("pomo_task");
            boolean open = intent.getBooleanExtra("pomo_open", false);
            // An intent with neither a task nor pomo_open is an ordinary launch and leaves any
            // pending payload untouched.
            if (task == null && !open) {
                return;
            }

            org.json.JSONObject launch = new org.json.JSONObject();
            launch.put("openPomodoro", true);
            // With only pomo_open, the payload is just {"openPomodoro":true}. With a task, missing
            // extras default to 25 minutes and no auto-start.
            if (task != null) {
                launch.put("task", task);
                launch.put("durationMin", intent.getIntExtra("pomo_duration", 25));
                launch.put("autoStart", intent.getBooleanExtra("pomo_autostart", false));
                String reminderId = intent.getStringExtra("pomo_reminder_id");
                if (reminderId != null) {
                    launch.put("reminderId", reminderId);
                }
            }
            ColdStartBridge.setPendingLaunch(launch.toString());
            if (dispatchNow && webView != null) {
                String js = "window.ColdStartPomodoro && window.ColdStartPomodoro.checkNativeLaunch && " +
                        "window.ColdStartPomodoro.checkNativeLaunch()";
                webView.evaluateJavascript(js, null);
            }
        } catch (Throwable ignored) {
            // Best-effort bridge payload; malformed intent extras should not crash launch.
        }
    }
}
