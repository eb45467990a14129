/*
 * Prints a walk-through of the plug-in's lifecycle: it builds an Activity, constructs LayaConch5
 * with it, schedules two notifications, fires the earliest alarm and then unregisters the
 * delivered entry. After each step it lists the scheduled alarms and the active notifications, so
 * the output shows how registration, delivery and removal change both.
 */
package localpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import layaair.game.conch.LayaConch5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Plays the host's part: the game's Activity starts the engine runtime, the game's script
 * registers and unregisters notifications, and Android (Robolectric) delivers an alarm.
 * Run with: mvn -q test -Dtest=LocalPushExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushExample
{
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new LayaConch5(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 1 is due in 5 seconds and id 2 in 3600, so id 1 is the earliest scheduled alarm.
        AlarmReceiver.Register(1, "energy", "Energy full", "Your energy is full again.", 5);
        AlarmReceiver.Register(2, "chest", "Chest ready", "Open your free chest.", 3600);
        print("scheduled", alarms, nm);

        // peekNextScheduledAlarm returns the earliest alarm, id 1, and idling the main looper
        // dispatches its broadcast so the notification exists before printing.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        print("after delivery of id 1", alarms, nm);

        // The tests expect Unregister to cancel a shown notification too, so id 1's notification
        // should be gone from the last listing while id 2's alarm remains.
        AlarmReceiver.Unregister(1);
        print("after Unregister(1)", alarms, nm);
    }

    private static void print(String when, ShadowAlarmManager alarms, NotificationManager nm) {
        System.out.println("== " + when);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Remaining time is rounded from milliseconds to seconds, so an alarm 3599600 ms away
            // prints as 3600 s.
            System.out.println("alarm id " + shadowOf(alarm.operation).getRequestCode() + " in "
                    + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
        }
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            System.out.println("notification id " + shown.getId() + ": " + shadowOf(notification).getContentTitle()
                    + " / " + shadowOf(notification).getContentText());
        }
    }
}
