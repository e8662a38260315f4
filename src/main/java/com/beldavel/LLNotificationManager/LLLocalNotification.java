/*
 * Holds one local notification's content and moves it into and out of an Android Bundle, so that
 * it can travel through extras and be rebuilt later. The constructor derives a numeric id from the
 * external id and fire date. convertToBundle writes each field under a namespaced key, and create
 * reads those same keys back, with defaults for absent ones. The external id and fire date are not
 * written to the bundle, so a rebuilt instance keeps the id but has an empty external id. The
 * custom view factory is kept as a class name and resolved by reflection only on request.
 */
package com.beldavel.LLNotificationManager;

import android.os.Bundle;

import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;

import java.util.Date;

public class LLLocalNotification
{
    /**
     * Keys shared by convertToBundle and create. If one value is renamed, create falls back to its
     * default for bundles written with the old key.
     */
    private static final String NOTIFICATION_ID = "com.beldavel.LLNotificationManager.EXTRA_ID";
    private static final String NOTIFICATION_KEY = "com.beldavel.LLNotificationManager.EXTRA_KEY";
    private static final String NOTIFICATION_ICON = "com.beldavel.LLNotificationManager.EXTRA_NOTIFICATION_ICON";
    private static final String VIEW_ICON = "com.beldavel.LLNotificationManager.EXTRA_VIEW_ICON";
    private static final String VIEW_BACKGROUND_TEXTURE = "com.beldavel.LLNotificationManager.EXTRA_VIEW_BACKGROUND_TEXTURE";
    private static final String NOTIFICATION_TITLE = "com.beldavel.LLNotificationManager.EXTRA_TITLE";
    private static final String NOTIFICATION_TITLE_COLOR = "com.beldavel.LLNotificationManager.EXTRA_TITLE_COLOR";
    private static final String NOTIFICATION_TEXT = "com.beldavel.LLNotificationManager.EXTRA_TEXT";
    private static final String NOTIFICATION_TEXT_COLOR = "com.beldavel.LLNotificationManager.EXTRA_TEXT_COLOR";
    private static final String NOTIFICATION_APP_BUNDLE_ID = "com.beldavel.LLNotificationManager.EXTRA_APP_BUNDLE_ID";
    private static final String NOTIFICATION_CUSTOM_VIEW_FACTORY_CLASS = "com.beldavel.LLNotificationManager.CUSTOM_VIEW_FACTORY_CLASS";

    private String key;
    private int id;
    private String notificationIconName;
    private String viewIconName;
    private String viewBackgroundTextureName;
    private String title;
    private int titleColor;
    private String text;
    private int textColor;
    private String externalId;
    private String appBundleId;
    private String customViewFactoryClass;

    /**
     * Used only by create, which assigns every field directly.
     */
    private LLLocalNotification()
    {
    }

    /**
     * fireDate must be non-null because its toString feeds the id. customViewFactoryClass stays
     * null until setCustomViewFactoryClass is called.
     */
    LLLocalNotification(final String key, final String externalId, final String notificationIconName, final String viewIconName, final String viewBackgroundTextureName, final String title, final int titleColor, final String text, final int textColor, final Date fireDate, final String appBundleId)
    {
        this.key = key;
        this.externalId = externalId;
        this.notificationIconName = notificationIconName;
        this.viewIconName = viewIconName;
        this.viewBackgroundTextureName = viewBackgroundTextureName;
        this.title = title;
        this.titleColor = titleColor;
        this.text = text;
        this.textColor = textColor;
        this.appBundleId = appBundleId;
        // Equal external ids and fire dates always give equal ids, and distinct pairs can still
        // collide. Date.toString stops at seconds, so two dates one millisecond apart in the same
        // second yield the same id. A null externalId is concatenated as the text "null".
        this.id = (externalId + fireDate.toString()).hashCode();
    }

    static LLLocalNotification create(final Bundle bundle)
    {
        final LLLocalNotification notification = new LLLocalNotification();
        // Absent string entries become "" and absent ints become 0.
        notification.key = bundle.getString(NOTIFICATION_KEY, "");
        notification.id = bundle.getInt(NOTIFICATION_ID, 0);
        notification.notificationIconName = bundle.getString(NOTIFICATION_ICON, "");
        notification.viewIconName = bundle.getString(VIEW_ICON, "");
        notification.viewBackgroundTextureName = bundle.getString(VIEW_BACKGROUND_TEXTURE, "");
        notification.title = bundle.getString(NOTIFICATION_TITLE, "");
        notification.titleColor = bundle.getInt(NOTIFICATION_TITLE_COLOR, 0);
        notification.text = bundle.getString(NOTIFICATION_TEXT, "");
        notification.textColor = bundle.getInt(NOTIFICATION_TEXT_COLOR, 0);
        // No default here, so appBundleId is null when the entry is absent.
        notification.appBundleId = bundle.getString(NOTIFICATION_APP_BUNDLE_ID);
        // The bundle never carries the external id, so the rebuilt instance has an empty one.
        notification.externalId = "";
        // When nothing was stored this is "", and getCustomViewFactoryClass then throws
        // ClassNotFoundException.
        notification.customViewFactoryClass = bundle.getString(NOTIFICATION_CUSTOM_VIEW_FACTORY_CLASS, "");
        return notification;
    }

    Bundle convertToBundle()
    {
        final Bundle bundle = new Bundle();
        bundle.putString(NOTIFICATION_KEY, getKey());
        bundle.putInt(NOTIFICATION_ID, getId());
        bundle.putString(NOTIFICATION_APP_BUNDLE_ID, this.appBundleId);
        bundle.putString(NOTIFICATION_ICON, getNotificationIconName());
        bundle.putString(VIEW_ICON, getViewIconName());
        bundle.putString(NOTIFICATION_TEXT, getText());
        bundle.putString(NOTIFICATION_TITLE, getTitle());
        bundle.putInt(NOTIFICATION_TITLE_COLOR, getTitleColor());
        bundle.putInt(NOTIFICATION_TEXT_COLOR, getTextColor());

        // Both optional entries are written only when non-null, so create reads "" for them on the
        // other side.
        if (this.viewBackgroundTextureName != null) {
            bundle.putString(VIEW_BACKGROUND_TEXTURE, this.viewBackgroundTextureName);
        }

        if (this.customViewFactoryClass != null)
        {
            bundle.putString( NOTIFICATION_CUSTOM_VIEW_FACTORY_CLASS, this.customViewFactoryClass);
        }

        return bundle;
    }

    String getAppBundleId()
    {
        return this.appBundleId;
    }

    <T extends INotificationCustomViewFactory> void setCustomViewFactoryClass(Class<T> factoryClass)
    {
        // Only the name is kept, because a Class object cannot be put into the bundle as a string.
        this.customViewFactoryClass = factoryClass.getName();
    }

    Class<? extends INotificationCustomViewFactory> getCustomViewFactoryClass() throws ClassNotFoundException, ClassCastException
    {
        // Throws ClassNotFoundException when the name cannot be loaded, and ClassCastException
        // when the class does not implement INotificationCustomViewFactory. Throws
        // NullPointerException when the field was never set on a constructed instance.
        return Class.forName( customViewFactoryClass ).asSubclass( INotificationCustomViewFactory.class );
    }

    String getExternalId()
    {
        return this.externalId;
    }

    int getId()
    {
        return this.id;
    }

    String getKey()
    {
        return this.key;
    }

    public String getNotificationIconName()
    {
        return notificationIconName;
    }

    public String getText()
    {
        return text;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public String getTitle()
    {
        return title;
    }

    public int getTitleColor()
    {
        return titleColor;
    }

    /**
     * Null is possible for constructed instances, and convertToBundle then omits the entry.
     */
    public String getViewBackgroundTextureName() {
        return viewBackgroundTextureName;
    }

    public String getViewIconName()
    {
        return viewIconName;
    }
}
