/*
 * Starts an UpdateChecker task for the given activity.
 */
package com.cynevia.FreeVPN.auto_update;

import android.app.Activity;

public class UpdateLauncher {
    public static void check(Activity activity) {
        // 1 = dialog
        new UpdateChecker(activity, 1, false).execute();
    }
}
