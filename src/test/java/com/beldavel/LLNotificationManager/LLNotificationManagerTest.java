/*
 * Checks LLNotificationManager through its public static calls on a Robolectric activity. Each
 * test schedules with fixed texts under the key "daily", then inspects the shadow alarm list, the
 * ids kept in preferences under "LLNotificationManager.daily", or the notifications posted once
 * alarms fire. A post is only expected after closeGame has marked the process as cached, so tests
 * expecting one call it before scheduling.
 */
package com.beldavel.LLNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LLNotificationManagerTest {
    private static final String KEY = "daily";
    /**
     * A slash-separated date with seconds, the form the manager parses; badDateSchedulesNothing
     * passes a dashed form instead.
     */
    private static final String DATE = "01/02/2030 10:00:00";

    private LLActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notificationManager;

    /**
     * The activity is built before LLNotificationInit so the manager can reach it through
     * selfInstance.
     */
    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notificationManager = activity.getSystemService(NotificationManager.class);
        LLNotificationManager.LLNotificationInit();
    }

    /**
     * Only the date, the repeat days and the three drawable names vary; key, texts and colours are
     * fixed and the last argument is null.
     */
    private static void schedule(String date, int daysRepeat, String icon, String viewIcon, String background) {
        LLNotificationManager.LLNotificationScheduleLocalNotification(KEY, "reward", icon, viewIcon, background,
                "Come back", Color.WHITE, "Your reward waits", Color.LTGRAY, date, daysRepeat, null);
    }

    /**
     * Reads the preference the manager writes; the empty default lets size checks work when
     * nothing was stored.
     */
    private Set<String> storedIds() {
        return LLCustomPreferences.getStringSet(activity, "LLNotificationManager." + KEY, new HashSet<String>());
    }

    /**
     * Registers this app's own pid as a cached process, the state in which the receiver posts;
     * without it the game counts as in front.
     */
    private void closeGame() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Fires alarms one by one, idling the main looper after each so the receiver's posted work
     * runs, and returns every notification posted so far, not only those from this call.
     */
    private List<Notification> fireAlarms() {
        while (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(notificationManager).getAllNotifications();
    }

    @Test
    public void initCreatesTheChannel() {
        assertNotNull(notificationManager.getNotificationChannel("default_channel"));
    }

    /**
     * daysRepeat 2 gives two alarms exactly one day apart, in either order, hence the absolute
     * difference, and two stored ids.
     */
    @Test
    public void scheduleSetsOneAlarmADayAndKeepsTheIds() {
        schedule(DATE, 2, "notification_icon", "", "");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(DateUtils.DAY_IN_MILLIS,
                Math.abs(scheduled.get(1).getTriggerAtMs() - scheduled.get(0).getTriggerAtMs()));
        assertEquals(2, storedIds().size());
    }

    /**
     * Two schedules under one key must add up, 5 + 1 = 6 ids; the loop polls up to 50 times, 100
     * ms apart, in case ids are stored after the call returns.
     */
    @Test
    public void aScheduleDuringALongerOneKeepsBothIds() throws InterruptedException {
        schedule(DATE, 5, "notification_icon", "", "");
        schedule("01/10/2030 10:00:00", 1, "notification_icon", "", "");

        for (int wait = 0; wait < 50 && storedIds().size() < 6; wait++) Thread.sleep(100);
        assertEquals(6, storedIds().size());
    }

    @Test
    public void cancelRemovesTheKeysAlarmsAndIds() {
        schedule(DATE, 2, "notification_icon", "", "");

        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey(KEY);

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertTrue(storedIds().isEmpty());
    }

    /**
     * A date in another format must leave neither an alarm nor an id.
     */
    @Test
    public void badDateSchedulesNothing() {
        schedule("2030-01-02 10:00", 2, "notification_icon", "", "");

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void firedAlarmPostsTitleAndText() {
        closeGame();
        schedule(DATE, 1, "notification_icon", "", "");

        List<Notification> posted = fireAlarms();

        assertEquals(1, posted.size());
        assertEquals("Come back", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward waits", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * apply inflates the notification's RemoteViews into a real view so the title text and the
     * text colour can be read back.
     */
    @Test
    public void firedAlarmPostsTheBackgroundView() {
        closeGame();
        schedule(DATE, 1, "notification_icon", "view_icon", "view_background");

        List<Notification> posted = fireAlarms();

        assertEquals(1, posted.size());
        View view = posted.get(0).contentView.apply(activity, new FrameLayout(activity));
        assertEquals("Come back", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(Color.LTGRAY, ((TextView) view.findViewById(R.id.text)).getCurrentTextColor());
    }

    /**
     * Both halves post nothing: first because the game is in front, then because "no_such_icon"
     * names no drawable. The count is cumulative, so the second check also covers the first.
     */
    @Test
    public void nothingIsPostedWhileTheGameIsInFrontOrTheIconIsMissing() {
        schedule(DATE, 1, "notification_icon", "", "");
        assertEquals(0, fireAlarms().size());

        closeGame();
        schedule("01/03/2030 10:00:00", 1, "no_such_icon", "", "");
        assertEquals(0, fireAlarms().size());
    }

    /**
     * Both alarms of a two-day schedule fire, yet only one notification is posted, as the first
     * still shows under the same key.
     */
    @Test
    public void aShowingNotificationOfTheSameKeyHoldsBackTheNext() {
        closeGame();
        schedule(DATE, 2, "notification_icon", "", "");

        assertEquals(1, fireAlarms().size());
    }
}
