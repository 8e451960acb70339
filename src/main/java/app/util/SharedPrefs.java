/*
 * Static helpers over the preferences file named after the package plus "_preferences", choosing
 * the typed accessor from the boxed class of the value or default. put stores Integers as strings,
 * so get tries getInt first and falls back to getString, meaning an Integer default can return a
 * String.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static String prefsName;

    public static void clear(Context context) {
        ensurePrefsName(context);
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        ensurePrefsName(context);
        // defaultValue must not be null; its simple class name picks the branch.
        String type = defaultValue.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sp.getString(key, (String) defaultValue);
        } else if ("Integer".equals(type)) {
            try {
                // try-catch: int可能是以String类型存储, 否则抛出异常
                return sp.getInt(key, (Integer) defaultValue);
            } catch (ClassCastException e) {
                // put(ctx, "n", 5) stores "5"; get(ctx, "n", 0) then throws inside getInt and
                // returns the String "5", not an Integer.
                return sp.getString(key, String.valueOf(defaultValue));
            }
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) defaultValue);
        }

        // Any other type, such as a Double default, returns "" rather than the default.
        return "";
    }

    public static boolean contains(Context context, String key) {
        ensurePrefsName(context);
        try {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains(key);
        } catch (Throwable throwable) {
            // Any Throwable, including a null key or context failure inside the call, is reported
            // as absent.
            return false;
        }
    }

    /**
     * Synchronized so the name is set once; the first caller's package name is used from then on.
     */
    private static synchronized void ensurePrefsName(Context context) {
        if (prefsName == null) {
            prefsName = context.getPackageName() + "_preferences";
        }
    }

    public static void put(Context context, String key, Object value) {
        ensurePrefsName(context);
        // A null value throws here; a value of any other type leaves the editor unchanged.
        String type = value.getClass().getSimpleName();
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        if ("String".equals(type)) {
            editor.putString(key, (String) value);
        } else if ("Integer".equals(type)) {
            editor.putString(key, String.valueOf(value));
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }
}
