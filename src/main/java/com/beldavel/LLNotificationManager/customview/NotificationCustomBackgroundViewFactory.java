/*
 * Builds a notification's RemoteViews from the notification_custom_background layout, filling two
 * image slots from resource names and the title and text with their colours from the
 * LLLocalNotification. Each name is looked up when the view is built, so a missing drawable leaves
 * the layout's own image instead of failing.
 */
package com.beldavel.LLNotificationManager.customview;

import android.content.Context;
import android.widget.RemoteViews;

import com.beldavel.LLNotificationManager.LLLocalNotification;
import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.LLNotificationManager.R;

/**
 * A view with a background drawable, an icon drawable, and the title and text in their colours.
 * The drawables are found by name in the app's package.
 */
public class NotificationCustomBackgroundViewFactory implements INotificationCustomViewFactory
{
    @Override
    public RemoteViews create(Context context, LLLocalNotification notification) {
        // Created for the app's own package so that the platform can inflate the layout when it
        // draws the notification.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_custom_background);
        setImage(context, views, R.id.background, notification.getViewBackgroundTextureName());
        setImage(context, views, R.id.icon, notification.getViewIconName());
        views.setTextViewText(R.id.title, notification.getTitle());
        views.setTextColor(R.id.title, notification.getTitleColor());
        views.setTextViewText(R.id.text, notification.getText());
        views.setTextColor(R.id.text, notification.getTextColor());
        return views;
    }

    private static void setImage(Context context, RemoteViews views, int viewId, String drawableName) {
        // getIdentifier returns 0 when no resource of that name and type exists, e.g. a misspelled
        // name; the image view is then left unchanged.
        int drawableId = context.getResources().getIdentifier(drawableName, LLNotificationManager.DEFAULT_ICON_RES_TYPE, context.getPackageName());
        if (drawableId != 0) views.setImageViewResource(viewId, drawableId);
    }
}
