/*
 * Checks the AlarmReceiver plug-in against Robolectric's shadow alarm and notification services.
 * Each test registers entries through the static Register call, then inspects the scheduled
 * PendingIntents, the preferences file named "Notification" and the posted notifications. Setup
 * must construct LayaConch5 with the Activity before any plug-in call, since that constructor
 * stores itself as the static instance holding the game Context. Alarms are found by PendingIntent
 * request code, which the tests expect to equal the registration id. Delivery is simulated by
 * firing an alarm and draining the main looper.
 */
package localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import layaair.game.conch.LayaConch5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
    private Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    private SharedPreferences pref;

    @Before
    public void startGame() {
        // A fresh Activity per test gives each test its own shadow services, so alarms and
        // notifications from one test are not seen by the next.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new LayaConch5(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        pref = activity.getSharedPreferences("Notification", Context.MODE_PRIVATE);
    }

    /**
     * Returns the first scheduled alarm whose request code matches, or null when none does; the
     * tests use the null result to prove an alarm was cancelled.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) { return alarm; }
        }
        return null;
    }

    private void deliver(int id) {
        alarms.fireAlarm(alarm(id));
        // Firing only queues the broadcast, so the main looper must be idled before AlarmReceiver
        // runs and its effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerSetsAlarmAndSavesEntry() {
        // The delay is given in seconds, so 3600 must become 3600000 ms added to a time read
        // between these two clock samples.
        long before = System.currentTimeMillis();
        AlarmReceiver.Register(3, "n", "t", "c", 3600);

        ScheduledAlarm alarm = alarm(3);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 3600000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3600000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Notification", intent.getAction());
        assertEquals("n", intent.getStringExtra("name"));
        assertEquals("t", intent.getStringExtra("title"));
        assertEquals("c", intent.getStringExtra("content"));
        assertEquals(3, intent.getIntExtra("id", -1));

        // Per-id fields are stored under the id followed by a suffix, and the bare id holds a
        // flag: 1 while the entry is enabled, -1 once disabled.
        assertEquals(1, pref.getInt("3", 0));
        assertEquals("n", pref.getString("3name", null));
        assertEquals("t", pref.getString("3title", null));
        assertEquals("c", pref.getString("3content", null));
        assertEquals(alarm.triggerAtTime, pref.getLong("3triggerTime", 0));
    }

    @Test
    public void deliveredAlarmShowsNotification() {
        AlarmReceiver.Register(3, "n", "t", "c", 60);
        deliver(3);

        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals("t", shadowOf(notification).getContentTitle());
        assertEquals("c", shadowOf(notification).getContentText());
        assertEquals("n", notification.tickerText);
        // Asserting the icon is nonzero keeps the previous equality from passing trivially with an
        // empty resource id.
        assertEquals("hero_channel", notification.getChannelId());
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertTrue(activity.getApplicationInfo().icon != 0);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
    }

    @Test
    public void deliveryDisablesFiredEntryAndReArmsOthersWithoutSaving() {
        // A delay of -150 s stores a trigger time 150000 ms before registration.
        AlarmReceiver.Register(1, "past", "t", "c", -150);
        long stored = pref.getLong("1triggerTime", 0);
        AlarmReceiver.Register(2, "ahead", "t", "c", 600);
        long ahead = alarm(2).triggerAtTime;
        // An entry for id 12 is written with only the flag and time, with no scheduled alarm, to
        // check that delivery does not schedule it.
        pref.edit().putInt("12", 1).putLong("12triggerTime", ahead).commit();
        AlarmReceiver.Register(3, "fired", "t", "c", -10);

        deliver(3);

        assertNull(alarm(3));
        assertEquals(-1, pref.getInt("3", 0));
        long now = System.currentTimeMillis();
        long rearmed = alarm(1).triggerAtTime;
        assertTrue(rearmed >= now && rearmed < now + 60000);
        // Tracing the numbers: stored is t0 - 150000, so stored + 180000 is t0 + 30000, which
        // lands inside the next minute checked above.
        assertEquals(stored + 180000, rearmed);
        // The re-armed time is only scheduled; the stored trigger time keeps its old value.
        assertEquals(stored, pref.getLong("1triggerTime", 0));
        assertEquals(ahead, alarm(2).triggerAtTime);
        assertNull(alarm(12));
    }

    @Test
    public void unregisterCancelsAlarmAndNotification() {
        AlarmReceiver.Register(4, "n", "t", "c", 60);
        deliver(4);
        // Registering id 4 again after its delivery re-enables and reschedules it, so Unregister
        // has a live alarm and a shown notification to remove.
        AlarmReceiver.Register(4, "n", "t", "c", 60);
        AlarmReceiver.Register(5, "n", "t", "c", 60);

        AlarmReceiver.Unregister(4);

        assertNull(alarm(4));
        assertNull(shadowOf(notifications).getNotification(4));
        assertEquals(-1, pref.getInt("4", 0));
        // Delivering another alarm re-arms enabled entries, so this checks that the -1 flag keeps
        // id 4 from being revived.
        deliver(5);
        assertNull(alarm(4));
    }

    @Test
    public void otherBroadcastDisablesOnlyTheGivenId() {
        AlarmReceiver.Register(6, "n", "t", "c", 60);
        AlarmReceiver.Register(7, "n", "t", "c", 60);

        // A broadcast with no id extra must leave every entry enabled.
        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class).putExtra("title", "t"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pref.getInt("6", 0));
        assertEquals(1, pref.getInt("7", 0));

        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class).putExtra("id", 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, pref.getInt("6", 0));
        assertEquals(1, pref.getInt("7", 0));
    }

    @Test
    public void getCurActivityUnwrapsToActivity() {
        // The Activity is expected to be found through two nested ContextWrapper layers, while an
        // application context, which is no Activity, yields null.
        assertSame(activity, AlarmReceiver.getCurActivity(new ContextWrapper(new ContextWrapper(activity))));
        assertNull(AlarmReceiver.getCurActivity(activity.getApplicationContext()));
    }
}
