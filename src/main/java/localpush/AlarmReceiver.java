/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast
 * arrives. Register turns a delay into a wall-clock trigger time, arms an alarm whose intent
 * carries the name, title, content and id, and saves the entry in the "Notification" preferences
 * under keys built from its id. When that broadcast reaches onReceive, the fired entry is marked
 * inactive, the other active entries are re-armed, and a notification built for the running API
 * level is posted under the same id. Unregister cancels the alarm and any shown notification and
 * marks the entry inactive. The static methods reach the system through the activity that
 * getCurActivity finds in the engine's game context.
 */
package localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import layaair.game.conch.LayaConch5;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Upper bound on the ids that LoadAllNotification scans, 0 to 9; an entry saved with any other
     * id is stored but never reloaded or re-armed.
     */
    static final int NotificationCount = 10;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    static final int RepeatInterval = 1000*60 * 60 * 24;
    /**
     * Step of one minute, in milliseconds, that GetNextNotificationTime adds to a past trigger
     * time.
     */
    static final int RepeatMinuteInterval = 60000;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        Log.d("Laya", "Hero: onReceive....................."+action);
        // An alarm with action "Notification" disables the entry that fired, then re-arms every
        // stored entry still flagged active, at its stored trigger time stepped forward by whole
        // minutes until not before now, without saving it again; any other broadcast with an "id"
        // extra disables that entry.
        if(action!=null && action.equals("Notification")){
            // The fired entry is disabled before loading, so its flag is already -1 and
            // LoadAllNotification skips it instead of re-arming it.
            DisableNotification(context, intent.getIntExtra("id",-1));
            ArrayList<HeroNotification> notifications = LoadAllNotification();
            Iterator<HeroNotification> heroNotificationIterator = notifications.iterator();
            while (heroNotificationIterator.hasNext()) {
                HeroNotification heroNotification = heroNotificationIterator.next();
                // Only the in-memory copy is moved forward; the stored trigger time keeps its old
                // value.
                heroNotification.mTriggerMillis = heroNotification.GetNextNotificationTime(heroNotification.mTriggerMillis);
                Register(heroNotification, false);
            }
        }
        else{
            int id = intent.getIntExtra("id",-1);
            // -1 is the default when the intent carries no "id" extra, so no entry is touched.
            if(id != -1){
                DisableNotification(context,id);
            }
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);//取得通知管理器
        Notification notification=null;
        ApplicationInfo applicationInfo=null;
        try {
            // The application's icon is used below as the small icon of the notification.
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Laya", "Hero: onReceive failed, reason: get applicationInfo failed.");
        }


        Bundle bundle = intent.getExtras();
        // Tapping the notification starts the class of the current activity; with request code 0
        // and no flags, every notification shares one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,  
                new Intent(context, getCurActivity(LayaConch5.GetInstance().getGameContext()).getClass()), 0); 


        // From API 26 a notification must name a channel, so "hero_channel" is registered each
        // time before building.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            //id 通道ID， 通道name
            NotificationChannel notificationChannel = new NotificationChannel("hero_channel", "notice", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);

            notificationChannel.setDescription("just show notice");

            notificationChannel.enableLights(true);
            //指示灯颜色
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.enableVibration(true);
            long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};

            notificationChannel.setVibrationPattern(vibrationPattern);
            String CHANNEL_ID="hero_channel";

            nm.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
            builder.setChannelId(CHANNEL_ID)
                    .setSmallIcon(applicationInfo.icon)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{1000, 500, 2000})
                    .setContentTitle(bundle.getString("title"))
                    .setTicker(bundle.getString("name"))
                    .setContentText(bundle.getString("content"))
                    .setContentIntent(contentIntent)
                    .setNumber(0)
                    .setWhen(System.currentTimeMillis());
            notification=builder.build();
        }


        else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            //6.0
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // Path for API 23 to 25, using the support library builder, which needs no
                // channel.
                builder.setContentTitle(bundle.getString("title"))
                        .setContentText(bundle.getString("content"))
                        .setSmallIcon(applicationInfo.icon)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentIntent(contentIntent)
                        .setWhen(System.currentTimeMillis());
                notification=builder.build();
        }
        else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
            //4.1 - 5.1
            Notification.Builder notificationBuilder=new Notification.Builder(context);
            // Path for API 16 to 22, using the platform builder.
            notificationBuilder.setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentTitle(bundle.getString("title"))
                        .setContentText(bundle.getString("content"))
                    .setOngoing(false)
                    .setSmallIcon(applicationInfo.icon)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis());
                notification=notificationBuilder.build();
        }
        else if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
            //2.x
            try {
                // Below API 11 the notification is built with the old constructor, and
                // setLatestEventInfo is reached by reflection; any failure is only printed.
                notification = new Notification(applicationInfo.icon,bundle.getString("name"),System.currentTimeMillis());
                java.lang.reflect.Method m=notification.getClass().getMethod("setLatestEventInfo", new Class[]{Context.class,CharSequence.class, CharSequence.class, PendingIntent.class});
                m.invoke(notification, context,bundle.getString("title"), bundle.getString("content"), contentIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Posting under the stored id lets Unregister remove the shown notification with the same
        // id; a later alarm for that id replaces it.
        nm.notify(bundle.getInt("id",0), notification);
        Log.d("Laya", "Hero: notify succeed!"+bundle.getString("name"));
    }

    /**
     * time is a delay in seconds from now; for example, time = 3600 arms the alarm one hour later.
     * The entry is then saved so it can be re-armed later.
     */
    public static void Register(int id, String name, String title, String content, int time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, time);
        long millis = calendar.getTimeInMillis();
        Register(new HeroNotification(id, name, title, content, millis), true);
    }

    /**
     * isSave is false when re-arming an entry loaded from preferences, so the stored copy is not
     * rewritten.
     */
    private static void Register(HeroNotification heroNotification, boolean isSave){
        Activity cxt = getCurActivity(LayaConch5.GetInstance().getGameContext());
        Intent intent = new Intent(cxt, AlarmReceiver.class);
        intent.setAction("Notification");
        intent.putExtra("name", heroNotification.mName);
        intent.putExtra("title", heroNotification.mTitle);
        intent.putExtra("content", heroNotification.mContent);
        intent.putExtra("id", heroNotification.mId);

        // The request code is the entry's id, so each id has one alarm; FLAG_CANCEL_CURRENT drops
        // any earlier PendingIntent for that id, so the new extras take effect.
        PendingIntent pi = PendingIntent.getBroadcast(cxt, heroNotification.mId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager manager = (AlarmManager) cxt.getSystemService(Activity.ALARM_SERVICE);
        // RTC_WAKEUP takes a wall-clock time and wakes the device when it fires.
        manager.set(AlarmManager.RTC_WAKEUP, heroNotification.mTriggerMillis, pi);
        if(isSave)
            SaveNotification(heroNotification);
    }

    /**
     * Writes five keys per entry; for id 3 they are "3" set to 1 as the active flag, "3name",
     * "3title", "3content" and "3triggerTime". commit writes synchronously before returning.
     */
    private static void SaveNotification(HeroNotification heroNotification){
        Activity cxt = getCurActivity(LayaConch5.GetInstance().getGameContext());
        SharedPreferences pref = cxt.getSharedPreferences("Notification", Context.MODE_APPEND);
        SharedPreferences.Editor edit = pref.edit();

        String idStr = String.valueOf(heroNotification.mId);
        edit.putInt(idStr, 1);
        edit.putString(idStr + "name", heroNotification.mName);
        edit.putString(idStr + "title", heroNotification.mTitle);
        edit.putString(idStr + "content", heroNotification.mContent);
        edit.putLong(idStr + "triggerTime", heroNotification.mTriggerMillis);
        edit.commit();
    }

    /**
     * Undoes Register for one id: the alarm, a notification already shown, and the stored active
     * flag.
     */
    public static void Unregister(int id){
        Activity cxt = getCurActivity(LayaConch5.GetInstance().getGameContext());
        Intent intent = new Intent(cxt, AlarmReceiver.class);
        // must match the intent used in Register so the pending alarm is found
        intent.setAction("Notification");
        // Alarm matching uses the component, action and request code, not the extras, so this
        // intent needs no extras.
        PendingIntent pi = PendingIntent.getBroadcast(cxt, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) cxt.getSystemService(Activity.ALARM_SERVICE);
        manager.cancel(pi);

        NotificationManager nm = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);//取得通知管理器
        nm.cancel(id);

        DisableNotification(cxt, id);
        Log.d("Unity", "Hero: Cancel, id: " + id);
    }

    /**
     * One scheduled entry as kept in memory, in the alarm intent and in preferences.
     */
    static class HeroNotification{
        public HeroNotification(int Id, String Name, String Title, String Content, long TriggerMillis)
        {
            mId = Id;
            mName = Name;
            mTitle = Title;
            mContent = Content;
            mTriggerMillis = TriggerMillis;
        }
        public int mId;
        public String mName;
        public String mTitle;
        public String mContent;
        public long mTriggerMillis;
        /**
         * Adds whole minutes until the time is not before now; for a stored 10:00:00 and a current
         * 10:02:30 it returns 10:03:00. A time already in the future is returned unchanged.
         */
        private long GetNextNotificationTime(long originTriggerTime){
            long current = System.currentTimeMillis();
            long triggerTime = originTriggerTime;
            while(triggerTime < current){
                triggerTime += RepeatMinuteInterval;
            }
            return triggerTime;
        }
    }

    /**
     * Sets only the flag key to -1; the other keys stay stored, but LoadAllNotification then skips
     * the entry.
     */
    private static void DisableNotification(Context act, int id){
        SharedPreferences pref = act.getSharedPreferences("Notification", Context.MODE_APPEND);
        SharedPreferences.Editor edit = pref.edit();

        String idStr = String.valueOf(id);
        edit.putInt(idStr, -1);
        edit.commit();
    }

    private static ArrayList<HeroNotification> LoadAllNotification(){
        ArrayList<HeroNotification> ret = new ArrayList<HeroNotification>();
        Activity cxt = getCurActivity(LayaConch5.GetInstance().getGameContext());
        SharedPreferences pref = cxt.getSharedPreferences("Notification", Context.MODE_APPEND);

        for(int i = 0; i < NotificationCount; i++){
            String str = String.valueOf(i);
            // Only entries whose flag is not -1 are loaded; a missing flag also reads as -1.
            // Missing strings become "" and a missing trigger time becomes 0.
            if(pref.getInt(str, -1) != -1)
                ret.add(new HeroNotification(i, pref.getString(str + "name", ""), pref.getString(str + "title", ""),
                        pref.getString(str + "content", ""), pref.getLong(str + "triggerTime", 0)));

        }

        return ret;
    }

    /**
     * Unwraps nested ContextWrapper layers recursively until it reaches an Activity; returns null
     * when the chain ends in a context that is neither.
     */
    public static Activity getCurActivity(Context baseContext) {

        if (baseContext instanceof Activity) { return (Activity) baseContext; }

        if (baseContext instanceof ContextWrapper) { return getCurActivity(((ContextWrapper) baseContext).getBaseContext()); }

        return null;

    }

}
