/*
 * Schedules local notifications through AlarmManager and posts them when the alarm broadcast comes
 * back to this receiver. The static methods use UnityPlayer.currentActivity as their context. They
 * pack the message, name, type and launching activity class into an Intent, wrap it in a broadcast
 * PendingIntent keyed by the hash of the event type, and register a one-shot or repeating alarm.
 * When an alarm fires, onReceive rebuilds a launch intent for the stored activity class and shows
 * a notification titled with the app label and event name. Scheduled PendingIntents are collected
 * in a static list so clearAllNotifications can cancel them together.
 */
package jp.ralrenex.games.metalheroes.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Handles the actual notification of messages to the Android system. */
public class UnityAndroidNotification extends BroadcastReceiver {

    private static final String TAG = UnityAndroidNotification.class.getSimpleName();

    /** Alarms scheduled by this class, kept so they can be cancelled. */
    private static List<PendingIntent> mNotificationIntents = new ArrayList<PendingIntent>();

    /**
     * Looked up lazily in onReceive and reused by later calls on the same receiver instance.
     */
    private NotificationManager notificationManager;

    /**
     * Entry point for a one-shot notification nEventTime seconds from now; like every static
     * method here, it needs UnityPlayer.currentActivity to be set.
     */
    public static void sendNotification(String sEventType, String sEventMessage, String sEventName,
            int nEventTime) {
        scheduleNotification(sEventType, sEventMessage, sEventName, nEventTime);
    }

    /**
     * Entry point for a notification that first fires at the given local time of day and then
     * repeats every repeatInterval seconds.
     */
    public static void sendRepeatNotification(String sEventType, String sEventMessage, String sEventName,
            int nEventTimeHour, int nEventTimeMinute, int nEventTimeSeconds, int repeatInterval) {
        repeatScheduleNotification(sEventType, sEventMessage, sEventName, nEventTimeHour, nEventTimeMinute, nEventTimeSeconds, repeatInterval);
    }

    /**
     * 设定localnotify
     * @param sEventMessage  提示文字内容
     * @param sEventName     提示文字名称
     * @param nEventTime     提示时刻，秒
     */
    private static void scheduleNotification(String sEventType,String sEventMessage, String sEventName,
            int nEventTime) {
        Log.e(TAG, "scheduleNotification:" + sEventName + "-" + sEventMessage + " - " + nEventTime);

        // Get the Alarm Service.
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // The explicit component routes the alarm back to this receiver's onReceive, and the
        // extras carry everything onReceive needs, including the activity class to open on tap.
        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, UnityAndroidNotification.class);
        notificationIntent.putExtra("EventMessage", sEventMessage);
        notificationIntent.putExtra("EventName", sEventName);
        notificationIntent.putExtra("EventType", sEventType);
        notificationIntent.putExtra("Clazz", UnityPlayer.currentActivity.getClass().getName());

        // The request code is the event type's hash and the intent differs only in extras, so
        // scheduling the same type again yields the same PendingIntent. FLAG_UPDATE_CURRENT swaps
        // in the new extras, and AlarmManager replaces the earlier alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, sEventType.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // schedule alarm
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Offset from the moment of the call, e.g. nEventTime 3600 gives a trigger one hour later;
        // a negative value lands in the past.
        calendar.add(Calendar.SECOND, nEventTime);
        long nTimeInvoked = calendar.getTimeInMillis();// 触发时间
        Log.e(TAG, "TimeInvoked:" + nTimeInvoked);
        // From KitKat on, set() may be deferred and batched, so setExact is used to keep the
        // requested time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nTimeInvoked, pIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nTimeInvoked, pIntent);
        }

        // Rescheduling the same type adds an equal PendingIntent again, so the list can hold
        // duplicates.
        mNotificationIntents.add(pIntent);
    }

    /***
     * 每日定时调诶
     * @param sEventType 消息类型
     * @param sEventMessage 提示文字内容
     * @param sEventName     提示文字名称
     * @param nEventTimeHour 小时
     * @param nEventTimeMinute 分钟
     * @param nEventTimeSeconds 秒
     * @param repeatInterval 重复间隔，秒
     */
    private static void repeatScheduleNotification(String sEventType, String sEventMessage, String sEventName,
            int nEventTimeHour, int nEventTimeMinute, int nEventTimeSeconds, int repeatInterval) {
        Log.e(TAG, "repeatScheduleNotification:" + sEventName + "-" + sEventMessage + " - " + nEventTimeHour + ":" + nEventTimeMinute + ":" + nEventTimeSeconds);

        // Get the Alarm Service.
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, UnityAndroidNotification.class);
        notificationIntent.putExtra("EventMessage", sEventMessage);
        notificationIntent.putExtra("EventName", sEventName);
        notificationIntent.putExtra("EventType", sEventType);
        notificationIntent.putExtra("Clazz", UnityPlayer.currentActivity.getClass().getName());

        PendingIntent pIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, sEventType.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // schedule alarm
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Keeps today's date and the current millisecond field while replacing the hour, minute
        // and second.
        calendar.set(Calendar.HOUR_OF_DAY, nEventTimeHour);
        calendar.set(Calendar.MINUTE, nEventTimeMinute);
        calendar.set(Calendar.SECOND, nEventTimeSeconds);
        // The long literal keeps the multiplication in long, e.g. 86400 gives 86,400,000 ms, so
        // intervals above 2,147,483 seconds do not overflow int.
        long repeatIntervalMillis = repeatInterval * 1000L;// 重复时间间隔
        long nTimeInvoked = calendar.getTimeInMillis();// 触发时间
        long nLocalTime = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
        // Worked case: a target of 09:00:00 at 10:00 now, with an interval of 86400, moves the
        // first trigger to 09:00:00 tomorrow. Only one interval is added, so an interval shorter
        // than the gap still leaves a start time in the past.
        if (nTimeInvoked < nLocalTime) {
            // Time already passed today: start one interval later
            nTimeInvoked += repeatIntervalMillis;
        }
        Log.e(TAG, "TimeInvoked:" + nTimeInvoked);
        // From KitKat on, repeating alarms are inexact, so deliveries may drift from the set time
        // of day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nTimeInvoked, repeatIntervalMillis, pIntent);

        mNotificationIntents.add(pIntent);
    }

    /*** 清除所有通知 */
    public static void clearAllNotifications() {

        NotificationManager nManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app currently shows, then cancels each recorded alarm
        // and empties the list.
        nManager.cancelAll();
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        for (PendingIntent intent : mNotificationIntents) {
            alarmManager.cancel(intent);
        }
        mNotificationIntents.clear();
    }

    public static void stopSchedulePushNotification(String sEventType) {
        Log.e(TAG, "stopSchedulePushNotification:" + sEventType);
        // Get the Alarm Service.
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, UnityAndroidNotification.class);
        // PendingIntent matching ignores extras, so this bare intent with the type's hash as
        // request code refers to the same PendingIntent as the scheduled one. FLAG_CANCEL_CURRENT
        // cancels that PendingIntent before a fresh one is passed to cancel.
        PendingIntent pIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, sEventType.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String sEventMessage = intent.getStringExtra("EventMessage");
        String sEventName = intent.getStringExtra("EventName");
        String clazzName = intent.getStringExtra("Clazz");

        // The key is the app label, a dash and the event name, e.g. label Game and name Daily give
        // "Game - Daily". Its hash serves as the notification id and the content request code, and
        // the key itself names the channel.
        String sGroupKey = context.getString(context.getApplicationInfo().labelRes) + " - " + sEventName;

        Class<?> clazz = null;
        try {
            // Resolves the activity class recorded at scheduling time; if it cannot be found, the
            // broadcast is dropped after logging.
            clazz = Class.forName(clazzName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        if (clazz == null) {
            return;
        }

        try {
            Intent notificationIntent = new Intent(context, clazz);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the activity's declared parent activities to the stack, so Back from the opened
            // screen walks through them.
            stackBuilder.addParentStack(clazz);
            stackBuilder.addNextIntent(notificationIntent);
            Log.e(TAG, "onReceive EventName=" + sEventName + " sEventMessage=" + sEventMessage);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(sGroupKey.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

            if (notificationManager == null) {
                notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // Removes any notification already shown under this key, so repeated alarms for one
            // event name show a single entry.
            notificationManager.cancel(sGroupKey.hashCode());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channel id and name are both the group key, so each event name gets its own
                // channel; creating an existing channel again does not change its sound or
                // vibration.
                NotificationChannel channel = new NotificationChannel(sGroupKey, sGroupKey, NotificationManager.IMPORTANCE_DEFAULT);
                // The pattern is: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(true);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {

                // On O and later, sound and vibration come from the channel rather than from these
                // builder settings.
                Notification notification = new NotificationCompat.Builder(context, sGroupKey)
                        .setContentTitle(sGroupKey)
                        .setContentText(sEventMessage)
                        .setSmallIcon(getNotificationIcon(context))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{0, 1000, 500, 1000})
                        .setChannelId(sGroupKey)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

                notificationManager.notify(sGroupKey.hashCode(), notification);
            }else {
                // Before O there are no channels, so auto-cancel, default sound and default
                // vibration are set directly on the built notification's flags and defaults.
                Notification notification = new NotificationCompat.Builder(context).setContentTitle(sGroupKey)
                        .setContentText(sEventMessage).setSmallIcon(getNotificationIcon(context))
                        .setContentIntent(pendingIntent).build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                notificationManager.notify(sGroupKey.hashCode(), notification);

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

    }

    int getNotificationIcon(Context context) {
        Resources res = context.getResources();
        // Looks up the icon named app_icon among drawables first, then among mipmaps;
        // getIdentifier returns 0 when a lookup finds nothing.
        int icon = res.getIdentifier("app_icon", "drawable", context.getPackageName());

        if(icon == 0) {
            icon = res.getIdentifier("app_icon", "mipmap", context.getPackageName());
        }
        return icon;
    }
}
