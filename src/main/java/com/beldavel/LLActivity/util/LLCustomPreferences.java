/*
 * Reads and writes single values in the app's shared preferences file, taking a Context on every
 * call. Writes use apply, so the in-memory value changes at once and the disk write follows later.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The app's default SharedPreferences.
 */
public class LLCustomPreferences
{
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The returned set must not be changed in place; copy it before adding or removing entries.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        return get(context).getStringSet(key, defaultValue);
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        get(context).edit().putStringSet(key, value).apply();
    }

    /**
     * Deletes the key, so later reads return the default they pass.
     */
    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }
}
