/*
 * Schedules local notifications as exact AlarmManager alarms and shows them when the alarm
 * broadcast comes back to this same class acting as receiver. The static entry points delegate to
 * one instance created on first use: init creates the default channel, scheduling turns a fire
 * date and a day count into one alarm per day, and the ids of each key's alarms are kept in a
 * preferences string set so a later cancel can rebuild and cancel the matching PendingIntents.
 * onReceive rebuilds the notification from the intent extras and posts it only when the app is not
 * in the foreground and no notification with the same key is showing. Scheduling and cancelling
 * both lock the instance, so their read-modify-write of a key's stored ids does not interleave.
 */
package com.beldavel.LLNotificationManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;
import com.beldavel.LLNotificationManager.customview.NotificationCustomBackgroundViewFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LLNotificationManager extends BroadcastReceiver {
	
	/* --- TEST MODE --- */
	
	private static final boolean TEST = false;
	
	/**
	 * Resolves the factory class name by reflection. Any failure, such as an unknown name, a class
	 * that does not implement the factory interface, or a null name, is only logged, and the
	 * finally block still schedules with a null factory class, so the background view or plain
	 * title and text is used instead.
	 */
	public static void LLNotificationScheduleLocalNotification (
			String key,
			String externalId,
			String notificationIconName,
			String viewIconName,
			String viewBackgroundColor,
			String title,
			int titleHexColor,
			String text,
			int textHexColor,
			String fireDate,
			int daysRepeat,
			String customViewFactoryClassName
	) {
		
		Class<? extends INotificationCustomViewFactory> customViewFactoryClass = null;
		try{
			customViewFactoryClass = Class.forName(customViewFactoryClassName)
					.asSubclass(INotificationCustomViewFactory.class);
		} catch (Exception e) {
			LLCustomDebug.logDebug(TAG, "Error while creating custom view factory. " + e.getLocalizedMessage());
		} finally {
			getInstance().scheduleLocalNotification(key, externalId, notificationIconName, viewIconName,
					viewBackgroundColor, title, titleHexColor, text, textHexColor, fireDate, daysRepeat, customViewFactoryClass);
		}
		
	}
	
	public static void LLNotificationCancelAllLocalNotificationWithKey (String key) {
		getInstance().cancelLocalNotifications(key);
	}
	
	/**
	 * Call before notifications are shown on Android O and later, because onReceive builds them
	 * for DEFAULT_CHANNEL_ID and that channel exists only once init has run.
	 */
	public static void LLNotificationInit () {
		getInstance().init();
	}
	
	/* --- CONSTANTS --- */
	
	private static final String TAG = LLNotificationManager.class.getSimpleName();
	
	/**
	 * The channel created in init and the channel every notification built in onReceive is posted
	 * to.
	 */
	private static final String DEFAULT_CHANNEL_ID = "default_channel";
	private static final String DEFAULT_CHANNEL_NAME = "General";
	
	/**
	 * A daysRepeat below this count schedules on the caller's thread, while 5 or more runs on a
	 * new thread. For example 4 days is synchronous and 5 is not.
	 */
	private static final int MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC = 5;
	/**
	 * fireDate must match this pattern exactly. It is parsed in the default locale and the default
	 * time zone.
	 */
	private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
	
	public static final String DEFAULT_ICON_RES_TYPE = "drawable";
	
	/* --- SINGLETON --- */
	
	private static LLNotificationManager instanceTest;
	
	/**
	 * Holder class: the JVM loads it, and so builds the instance, once and thread-safely on the
	 * first getInstance call.
	 */
	private static class Singleton {
		private static final LLNotificationManager instance = new LLNotificationManager();
		
		private static LLNotificationManager getInstance () {
			return instance;
		}
	}
	
	private static LLNotificationManager getInstance () {
		return Singleton.getInstance();
	}
	
	/* --- FIELDS --- */
	
	private Object activity;
	/**
	 * An empty string marks the prefix as not yet computed, and getPreferencesPrefix fills it on
	 * first use.
	 */
	private String preferencesPrefix = "";
	
	/* --- CONSTRUCTOR --- */
	
	public LLNotificationManager () {
		LLCustomDebug.logDebug(TAG, "Start LLNotificationManager");
	}
	
	public LLNotificationManager (Activity activity) { }
	
	/* --- UTILS --- */
	
	private Activity getCurrentActivity () {
		return LLActivity.getSelfInstance();
	}
	
	private String getPreferencesPrefix () {
		// For example, key "daily" is stored under "LLNotificationManager.daily".
		if (preferencesPrefix.isEmpty()) preferencesPrefix = LLNotificationManager.class.getSimpleName() + '.';
		return preferencesPrefix;
	}
	
	/* --- METHODS --- */
	
	private void init () {
		// The activity is used only to reach the notification service. Calling init again with the
		// same channel id does not create a second channel.
		final Activity activity = getCurrentActivity();
		/* NotificationChannel API only from O */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LLCustomDebug.logDebug(TAG, "Create notifications channel General");
			final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				NotificationChannel channel = new NotificationChannel(
						DEFAULT_CHANNEL_ID,
						DEFAULT_CHANNEL_NAME,
						NotificationManager.IMPORTANCE_DEFAULT
				);
				notificationManager.createNotificationChannel(channel);
			}
		}		
	}
	
	private void scheduleLocalNotification (
            final String key,
            final String externalId,
            final String notificationIconName,
            final String viewIconName,
            final String viewBackgroundColor,
            final String title,
            final int titleHexColor,
            final String text,
            final int textHexColor,
            final String fireDate,
            final int daysRepeat,
            final Class<? extends INotificationCustomViewFactory> customViewFactoryClass
    ) {
        Date date;
        try {
            date = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(fireDate);
        } catch (ParseException e) {
            LLCustomDebug.logDebug(TAG, "Invalid date: " + fireDate + ". Expected format: " + DATE_FORMAT);
            // An unparsable date returns before any alarm is set or any id is stored.
            return;
        }

        LLCustomDebug.logDebug(TAG,
                "Set local notification for " + fireDate + ", with key - " + key + ", and id - " + externalId
                    + ". Days repeat - " + daysRepeat
        );

        // Captured once so the runnable, possibly on another thread, uses the same activity for
        // every alarm and for the preferences.
        final Activity activity = getCurrentActivity();
        final Date firstNotificationDate = date;
        Runnable asyncTask = new Runnable() {
            @Override
            public void run() {
                // Held on this manager, as in cancelLocalNotifications, so two schedules or a
                // schedule and a cancel for one key do not overwrite each other's stored ids.
                synchronized (LLNotificationManager.this) {
                    Date tempDate = firstNotificationDate;

                    // New ids are added to a copy of the stored set, so alarms from earlier
                    // schedules of the same key stay listed and can still be cancelled.
                    Set<String> notificationsIds = new HashSet<>(
                            LLCustomPreferences.getStringSet(
                                    activity,
                                    getPreferencesPrefix() + key,
                                    new HashSet<String>()
                            )
                    );

                    // A daysRepeat of zero or less sets no alarm, but the unchanged set is still
                    // written back.
                    for (int i = 0; i < daysRepeat; i++) {
                        LLLocalNotification localNotification = new LLLocalNotification(
                                key,
                                externalId,
                                notificationIconName,
                                viewIconName,
                                viewBackgroundColor,
                                title,
                                titleHexColor,
                                text,
                                textHexColor,
                                tempDate,
                                activity.getPackageName()
                        );
                        if (customViewFactoryClass != null) {
                            localNotification.setCustomViewFactoryClass(customViewFactoryClass);
                        } else {
                            // && binds tighter than ||, so the background factory is chosen when
                            // either the icon name or the background color is non-empty.
                            if (viewIconName != null && !viewIconName.contentEquals("") || viewBackgroundColor != null && !viewBackgroundColor.contentEquals("")) {
                                localNotification.setCustomViewFactoryClass(NotificationCustomBackgroundViewFactory.class);
                            }
                        }
                        setLocalNotification(localNotification, tempDate);

                        notificationsIds.add(String.valueOf(localNotification.getId()));

                        // Adds exactly 24 hours in milliseconds. A 09:00 alarm becomes 09:00 the
                        // next day, but across a daylight-saving change the wall-clock time shifts
                        // by an hour.
                        tempDate = new Date(tempDate.getTime() + DateUtils.DAY_IN_MILLIS);
                    }

                    LLCustomPreferences.putStringSet(
                            activity,
                            getPreferencesPrefix() + key,
                            notificationsIds
                    );
                }
            }
        };

        if (daysRepeat < MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC) {
            asyncTask.run();
        } else {
            Thread thread = new Thread(asyncTask);
            thread.start();
        }
    }

	/**
	 * Rebuilds an intent with the same component and no extras. PendingIntent matching ignores
	 * extras, so each stored id used as the request code finds the alarm set in
	 * setLocalNotification. An unknown key gives an empty set: nothing is cancelled and the remove
	 * still runs.
	 */
	private synchronized void cancelLocalNotifications (String key) {
		final Activity activity = getCurrentActivity();
		
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getCurrentActivity(), LLNotificationManager.class);
		Set<String> notificationIdsStrings = LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>());
		for (String it : notificationIdsStrings) {
			alarmManager.cancel(PendingIntent.getBroadcast(
					activity,
					Integer.valueOf(it),
					intent,
					0
			));
		}
		// Removing the set means a later schedule for this key starts a fresh id list.
		LLCustomPreferences.remove(activity, getPreferencesPrefix() + key);
		LLCustomDebug.logDebug(TAG, "Local notifications with 'key' has been canceled. Key: " + key);
	}
	
	private void setLocalNotification (LLLocalNotification localNotification, Date date) {
		final Activity activity = getCurrentActivity();
		
		Intent alarmIntent = new Intent(activity, LLNotificationManager.class);
		// The extras carry every field onReceive needs to rebuild the notification.
		alarmIntent.putExtras(localNotification.convertToBundle());
		// The notification id is the request code, which is what cancelLocalNotifications reads
		// back from preferences.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, localNotification.getId(), alarmIntent, 0);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// From KitKat, set may be delivered late, so setExact is used there. RTC_WAKEUP takes
		// wall-clock milliseconds and wakes the device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);		
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);		
		}
		LLCustomDebug.logDebug(TAG, String.format("Notification has been setted with id - %s (%s) and date - %s",
				localNotification.getExternalId(),
				String.valueOf(localNotification.getId()),
				date));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Everything shown comes from the extras. A null app bundle id means nothing is posted.
		LLLocalNotification notification = LLLocalNotification.create(extras);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notification.getAppBundleId() != null) {
			boolean appOnForeground = isAppOnForeground(context);

			// An alarm that fires while the app is in the foreground, or while a notification with
			// the same key is showing, is dropped and not rescheduled.
			if (!appOnForeground && !isNotificationActive(notificationManager, notification.getKey())) {

				Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(notification.getAppBundleId());
				TaskStackBuilder stack = TaskStackBuilder.create(context);
				stack.addNextIntent(appIntent);

				// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
				// content PendingIntent, updated to the latest launch intent.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
				notificationBuilder.setAutoCancel(true)
						.setContentIntent(contentIntent)
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
						.setExtras(extras)
				;
				boolean haveCustomView = false;
				try {
					Class<? extends INotificationCustomViewFactory> customViewFactoryClass = notification.getCustomViewFactoryClass();
					if (customViewFactoryClass != null) {
						// The factory must have a public no-argument constructor. Any reflection
						// or create failure is logged, and the notification falls back to title
						// and text.
						INotificationCustomViewFactory customViewFactory = customViewFactoryClass
								.getConstructor()
								.newInstance();
						notificationBuilder.setContent(customViewFactory.create(context, notification));
						haveCustomView = true;
					}
				} catch (Exception e) {
					LLCustomDebug.logDebug(TAG, "Failed to get custom view factory class. " + e.getLocalizedMessage());
				}

				// Title, text and sound are set only without a custom view. The extras, set above for
				// both, carry the key that isNotificationActive reads back.
				if (!haveCustomView) {
					Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					notificationBuilder.setContentTitle(notification.getTitle())
						.setContentText(notification.getText())
						.setSound(uri);
				}

				// The icon is looked up by name among this package's drawables. 0 means it was not
				// found, and then nothing is posted.
				int iconId = context.getResources().getIdentifier(notification.getNotificationIconName(), DEFAULT_ICON_RES_TYPE, context.getPackageName());
				if (iconId != 0) {
					notificationBuilder.setSmallIcon(iconId);
					Notification nativeNotification = notificationBuilder.build();
					// Posting with an id already on screen replaces that notification.
					notificationManager.notify(notification.getId(), nativeNotification);
				} else {
					LLCustomDebug.logDebug(TAG, String.format("Failed show notification with id %s. Icon not found in resource path: /%s/%s",
							String.valueOf(notification.getId()),
							DEFAULT_ICON_RES_TYPE,
							notification.getNotificationIconName()));
				}
			} 
        }
	}
	
	/**
	 * Checks every running process and matches only the one named exactly as the package, which is
	 * the app's main process.
	 */
	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		final String packageName = context.getPackageName();
		boolean onForeground = false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				LLCustomDebug.logDebug(TAG, "App on foreground. Notifications disabled");
				onForeground = true;
			}
		}
		return onForeground;
	}	
	
	/**
	 * getActiveNotifications needs Android M. Below it this returns false, so the duplicate-key
	 * check is skipped. The key is read from each active notification's extras, set in onReceive's
	 * builder.
	 */
	private boolean isNotificationActive( NotificationManager notificationManager, String key ) {
		/* MarshMallow API only */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
		
		StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
		for (StatusBarNotification item: notifications) {
			String itemKey = LLLocalNotification.create(item.getNotification().extras).getKey();
			if (key.equals(itemKey)) {
				LLCustomDebug.logDebug(TAG, "Notification with key " + key + " was active");
				return true;
			}
		}
		return false;
	}

}
