/*
 * A singleton over a private SharedPreferences file named FreeVPN, looked up from the application
 * context on every call. put saves with apply, so a later get already sees the value while the
 * disk write happens in the background.
 */
package com.cynevia.FreeVPN;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the app. get returns the literal "" for a missing key.
 */
public class Prefs {
    private static Prefs instance = new Prefs();

    private Prefs() {
    }

    public static Prefs getInstance() {
        return Prefs.instance;
    }

    private SharedPreferences preferences() {
        return FreeVPNApplication.getContext().getSharedPreferences("FreeVPN", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences().getString(key, "");
    }

    public void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
