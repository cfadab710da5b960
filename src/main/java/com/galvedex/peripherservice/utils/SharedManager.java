package com.galvedex.peripherservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own SharedPreferences file (float button switch and positions).
 */
public class SharedManager {
    private static final String PREFS_NAME = "scanner_settings";
    private static SharedManager instance;
    private final SharedPreferences preferences;

    private SharedManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedManager(context);
        }
        return instance;
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
