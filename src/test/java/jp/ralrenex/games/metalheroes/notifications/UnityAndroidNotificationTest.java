/*
 * Checks the notification scheduler against Robolectric's shadow alarm and notification managers.
 * Each test starts a fresh activity and calls the static scheduling methods. It then either
 * inspects the stored alarms or fires them and inspects what was posted. Alarms are identified by
 * their saved broadcast intent, whose extras carry the message, name, type and activity class to
 * the receiver. Notifications appear only after fireAll has sent every alarm and idled the main
 * looper, so tests that read posted() after scheduling must fire first.
 */
package jp.ralrenex.games.metalheroes.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import jp.ralrenex.game.metalheroes.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidNotificationTest {

    private UnityPlayerActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        // setup() runs onCreate, which points UnityPlayer.currentActivity at this activity before
        // any scheduling call.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Queries the manager on every call, so it always returns the current list rather than a
     * snapshot.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Delivers each scheduled alarm's broadcast as AlarmManager would, once. */
    private void fireAll() throws Exception {
        // getNextScheduledAlarm removes what it returns, so repeating alarms are delivered once
        // and the loop terminates.
        for (ScheduledAlarm alarm; (alarm = alarms.getNextScheduledAlarm()) != null; ) {
            alarm.operation.send();
        }
        // send() only queues the broadcast; onReceive runs and posts when the main looper idles
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    @Test
    public void sendNotificationSchedulesOneExactAlarmPerType() {
        long before = now();
        UnityAndroidNotification.sendNotification("daily", "old", "Bonus", 60);
        // The same type "daily" replaces the first alarm, so only one remains and it carries the
        // second message.
        UnityAndroidNotification.sendNotification("daily", "Claim your bonus", "Bonus", 60);
        long after = now();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // 60 seconds becomes 60000 ms after the call time; bounding by before and after allows for
        // the clock moving during the calls.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The alarm broadcasts to the notification class itself, which acts as the receiver.
        assertEquals(UnityAndroidNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals("Claim your bonus", intent.getStringExtra("EventMessage"));
        assertEquals("Bonus", intent.getStringExtra("EventName"));
        assertEquals("daily", intent.getStringExtra("EventType"));
        assertEquals(UnityPlayerActivity.class.getName(), intent.getStringExtra("Clazz"));
    }

    @Test
    public void sendRepeatNotificationStartsTodayOrOneIntervalLater() {
        UnityAndroidNotification.sendRepeatNotification("late", "m", "Late", 23, 59, 59, 86400);
        UnityAndroidNotification.sendRepeatNotification("early", "m", "Early", 0, 0, 0, 3600);
        // The interval is 30 days, 2592000000 ms, which needs the long arithmetic used below.
        UnityAndroidNotification.sendRepeatNotification("monthly", "m", "Monthly", 0, 0, 0, 30 * 86400);

        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String type = shadowOf(alarm.operation).getSavedIntent().getStringExtra("EventType");
            boolean late = "late".equals(type);
            Calendar today = Calendar.getInstance();
            // Calendar.set keeps the current milliseconds, so the expected time can be off by up
            // to 999 ms, hence the tolerance under 1000.
            today.set(Calendar.HOUR_OF_DAY, late ? 23 : 0);
            today.set(Calendar.MINUTE, late ? 59 : 0);
            today.set(Calendar.SECOND, late ? 59 : 0);
            long interval = late ? 86400000L : "early".equals(type) ? 3600000L : 30 * 86400000L;
            // A time already passed today moves one interval on: 00:00:00 with 3600 seconds
            // expects 01:00:00 today. 23:59:59 is taken as still ahead and expects today
            // unchanged.
            long expected = today.getTimeInMillis() + (late ? 0 : interval);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(interval, alarm.getIntervalMs());
            assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 1000);
        }
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmPostsNotificationAndSameNameReplacesIt() throws Exception {
        // Types a and b differ but the name Stamina is shared, so the second post replaces the
        // first. Replacement therefore follows the name, not the type.
        UnityAndroidNotification.sendNotification("a", "First", "Stamina", 10);
        fireAll();
        UnityAndroidNotification.sendNotification("b", "Second", "Stamina", 10);
        fireAll();

        List<Notification> shown = posted();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Metal Heroes - Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TEXT));
        // On Android O and later the channel id equals the title.
        assertEquals("Metal Heroes - Stamina", notification.getChannelId());
        assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertNotNull(notification.contentIntent);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void clazzThatCannotBeLoadedPostsNothing() {
        // There is no message or type, and the class name cannot be loaded; onReceive must return
        // without posting or throwing.
        Intent intent = new Intent().putExtra("EventName", "Bonus").putExtra("Clazz", "no.such.Activity");
        new UnityAndroidNotification().onReceive(activity, intent);
        assertEquals(0, posted().size());
    }

    @Test
    public void beforeAndroidOPostsAutoCancelNotification() {
        Intent intent = new Intent().putExtra("EventMessage", "m").putExtra("EventName", "Old")
                .putExtra("Clazz", UnityPlayerActivity.class.getName());
        int sdk = Build.VERSION.SDK_INT;
        // 25 is below Android O (26), so the no-channel path is taken; the finally block restores
        // the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            new UnityAndroidNotification().onReceive(activity, intent);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(1, posted().size());
        assertEquals(null, posted().get(0).getChannelId());
        assertTrue((posted().get(0).flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void clearAllNotificationsRemovesShownAndCancelsScheduled() throws Exception {
        UnityAndroidNotification.sendNotification("a", "m", "A", 10);
        fireAll();
        UnityAndroidNotification.sendNotification("b", "m", "B", 10);
        // One notification is shown, one one-shot alarm is pending and one repeating alarm is
        // pending; clearing must remove all three.
        UnityAndroidNotification.sendRepeatNotification("c", "m", "C", 12, 0, 0, 86400);

        UnityAndroidNotification.clearAllNotifications();
        assertEquals(0, posted().size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void stopSchedulePushNotificationCancelsOnlyThatType() throws Exception {
        UnityAndroidNotification.sendNotification("stamina", "Full", "Stamina", 10);
        UnityAndroidNotification.sendNotification("event", "Started", "Event", 10);

        UnityAndroidNotification.stopSchedulePushNotification("stamina");
        // Only the Event alarm remains, so firing posts just its "Started" text.
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireAll();
        assertEquals(1, posted().size());
        assertEquals("Started", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void c2dPermissionIsDeclaredAsSignature() throws Exception {
        // Reads the permission declared in the app manifest and expects signature protection.
        PermissionInfo info = activity.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
    }
}
