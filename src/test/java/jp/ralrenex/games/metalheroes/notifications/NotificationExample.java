/*
 * Drives the notification API end to end in a Robolectric-run activity and prints the results
 * instead of asserting them. It schedules two one-shot notifications and one daily repeat, cancels
 * one, fires every remaining alarm once and lists what the notification manager holds, then
 * schedules again and clears everything. The system services are read from the activity that setup
 * records in UnityPlayer.currentActivity, so setup must come first.
 */
package jp.ralrenex.games.metalheroes.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Plays the game's scripts: starts the game, schedules and stops notifications, lets the alarms fire
 * and prints what is posted. Run it with: mvn -q test -Dtest=NotificationExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {

    @Test
    public void run() throws Exception {
        // setup() runs onCreate, which stores the activity in UnityPlayer.currentActivity; without
        // it the next line would read null.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Context game = UnityPlayer.currentActivity;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));

        // Delays are in seconds: 3600 puts the alarm one hour ahead and 600 puts it ten minutes
        // ahead.
        UnityAndroidNotification.sendNotification("stamina", "Your stamina is full", "Stamina", 3600);
        UnityAndroidNotification.sendNotification("raid", "The raid boss has appeared", "Raid", 600);
        // Fires at 12:00:00 and then every 86400 seconds, that is once a day.
        UnityAndroidNotification.sendRepeatNotification("daily", "Your daily reward is waiting", "Daily",
                12, 0, 0, 86400);
        // Only the raid alarm is cancelled, so the count printed next should be 2, for stamina and
        // daily.
        UnityAndroidNotification.stopSchedulePushNotification("raid");
        System.out.println("Alarms scheduled: " + alarms.getScheduledAlarms().size());

        // getNextScheduledAlarm removes each alarm it returns, so the loop ends and the repeating
        // alarm fires just once.
        for (ScheduledAlarm alarm; (alarm = alarms.getNextScheduledAlarm()) != null; ) {
            alarm.operation.send();
        }
        // The broadcasts queued by send() are handled only when the main looper idles, so nothing
        // is posted before this.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : notifications.getAllNotifications()) {
            System.out.println("Posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
        }

        UnityAndroidNotification.sendNotification("stamina", "Your stamina is full", "Stamina", 3600);
        // Clearing removes both the posted notifications and the new stamina alarm, so both counts
        // should read 0.
        UnityAndroidNotification.clearAllNotifications();
        System.out.println("After clearAllNotifications: " + notifications.size() + " notifications, "
                + alarms.getScheduledAlarms().size() + " alarms");
    }
}
