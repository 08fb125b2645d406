/*
 * Downloads go to the app's private internal files directory.
 */
package com.cynevia.FreeVPN.auto_update;

import android.content.Context;

import java.io.File;

class DownloadDirs {
    static File getDownloadDir(Context context) {
        return context.getFilesDir();
    }
}
