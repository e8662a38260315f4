/*
 * Walks the notification, interstitial and promo flows end to end in one Robolectric test,
 * printing what each step produces. Order matters: the activity is built first so the managers can
 * find it, the process is marked cached before the alarm fires, and AsyncTask work goes to a
 * single-thread executor that is drained before the main looper is idled.
 */
package com.beldavel.LLActivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.LLPromoFetchManager.LLPromoFetchManager;
import com.beldavel.LLTapdaqManager.LLTapdaqManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import promoserver.PromoServer;

/**
 * The start: LLActivity runs under Robolectric, and this class does the game's part, calling the
 * library's public static methods as Unity would. Run: mvn test -Dtest=LLExample
 */
@RunWith(RobolectricTestRunner.class)
public class LLExample {
    private static final String APP = "org.galvivo.foundationPackage";

    /**
     * Returns a callback that only prints, so the console shows which event fired and with what
     * flag.
     */
    private static ILLLibSetCallback print(final String name) {
        return new ILLLibSetCallback() {
            @Override
            public void OnCallback() {
                System.out.println("Tapdaq callback: " + name);
            }

            @Override
            public void OnCallback(boolean value) {
                System.out.println("Tapdaq callback: " + name + " " + value);
            }
        };
    }

    /**
     * Runs every task queued on the main looper; Robolectric's paused looper runs posted work only
     * when asked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // setup drives the activity through create, start and resume; onCreate stores
        // selfInstance, which the managers read, so this comes first.
        LLActivity game = Robolectric.buildActivity(LLActivity.class).setup().get();

        // Notifications: the game schedules a reminder, then is closed and the alarm fires.
        LLNotificationManager.LLNotificationInit();
        // The channel with id "default_channel" exists only after LLNotificationInit.
        System.out.println("Channel: " + game.getSystemService(NotificationManager.class).getNotificationChannel("default_channel").getName());
        // Key "daily" with 3 days of repeat; the custom view names are empty and the last argument
        // is null.
        LLNotificationManager.LLNotificationScheduleLocalNotification("daily", "reward", "notification_icon", "", "",
                "Daily reward", Color.WHITE, "Your chest is ready", Color.LTGRAY, "01/02/2030 10:00:00", 3, null);
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        System.out.println("Alarms scheduled: " + alarms.getScheduledAlarms().size());
        // Lists the app's process as cached, so the game counts as not in front when the alarm
        // fires; while it is in front nothing is posted, as LLNotificationManagerTest checks.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(APP, 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(game.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // Fires only the earliest alarm, so at most one notification is expected here.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        for (Notification posted : shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
        }
        // Removes the alarms and stored ids of "daily"; the next print shows what is left.
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("daily");
        System.out.println("Alarms after cancel: " + alarms.getScheduledAlarms().size());

        // Tapdaq: consent, init with a placement, then show the preloaded interstitial.
        LLTapdaqManager.LLTapdaqSetCallbacks(print("show"), print("finish"), print("click"));
        // Consent is passed before LLTapdaqInit.
        LLTapdaqManager.LLTapdaqSetUserConsent(true);
        LLTapdaqManager.LLTapdaqInit("sample-app-id", "sample-client-key", "main_menu", true, false);
        System.out.println("Interstitial available: " + LLTapdaqManager.LLTapdaqIsInterstitialAvailable());
        LLTapdaqManager.LLTapdaqShowInterstitial();
        idle();
        // The interstitial shows as a Dialog; clicking its content's first child and then
        // dismissing it raises the click and finish callbacks, which run on the following idle.
        Dialog ad = ShadowDialog.getLatestDialog();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ad.dismiss();
        idle();

        // Promo units from the promo server stand-in.
        PromoServer server = new PromoServer(Paths.get("stubs/promoserver/config.json"), 0);
        // AsyncTask work goes to this one thread, so the test can tell when the requests are done.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        LLPromoFetchManager.LLPromoFetcherLinksRequest(server.url(), APP, 1);
        // The empty task runs only after every task submitted before it, so waiting on it, up to
        // 10 seconds, waits for the config request; idle then delivers onPostExecute.
        background.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
        idle();
        System.out.println("Promo unit for menu: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", 1));
        System.out.println("Promo unit for level_end: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("level_end", 1));
        // 0 and 1 are the values LLPromoFetchManagerTest names OPENED and DYNAMIC; this visit
        // sends a request to the server.
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), APP, 0, "menu", 1);
        // Shutting down and awaiting the executor waits for the visit request, as the empty task
        // did above.
        background.shutdown();
        background.awaitTermination(10, TimeUnit.SECONDS);
        idle();
        System.out.println("Promo unit for menu after the visit: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", 1));
        // visits holds the request bodies the server received, such as {"promoId":"a1"} in
        // LLPromoFetchManagerTest.
        System.out.println("Visits the promo server received: " + server.visits);
        server.stop();
    }
}
