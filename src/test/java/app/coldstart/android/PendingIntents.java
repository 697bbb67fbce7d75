package app.coldstart.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Looper;

/** Fires a PendingIntent as the system would, and runs what it started on the main looper. */
final class PendingIntents {
    private PendingIntents() {
    }

    static void fire(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
