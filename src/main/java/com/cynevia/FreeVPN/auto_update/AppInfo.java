/*
 * Returns the app's own versionCode, or 0 when the package manager cannot find the app's package.
 */
package com.cynevia.FreeVPN.auto_update;

import android.content.Context;
import android.content.pm.PackageManager;

class AppInfo {
    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
