/*
 * Keeps the Application in a static field from process start, so code with no Context of its own,
 * such as Prefs and AppFilter, can reach one.
 */
package com.cynevia.FreeVPN;

import android.app.Application;
import android.content.Context;

public class FreeVPNApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
