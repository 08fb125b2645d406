/*
 * Downloads an APK from the "url" extra on the IntentService worker thread and shows percent
 * progress in notification 0. It hands the file to the package installer only when its signing
 * certificates match the installed app's. The file is written to DownloadDirs.getDownloadDir and
 * named after the last URL path segment. On any exception the same notification switches to a
 * failure text; on success it is cancelled after the install step.
 */
package com.cynevia.FreeVPN.auto_update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.jet.vpniran.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class DownloadService extends IntentService {

    /**
     * Both are created fresh for each intent in onHandleIntent, before showProgress can use them.
     */
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Sets a determinate 0–100 bar with the percent text, attaches a PendingIntent wrapping an
     * empty Intent, and reposts under id 0 so the same notification is updated.
     */
    private void showProgress(int progress) {
        String content = getString(R.string.android_auto_update_download_progress, progress);
        notificationBuilder.setContentText(content).setProgress(100, progress, false);

        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(intent);
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Arrays.equals compares the whole signature arrays in order. A missing archive, missing or
     * empty archive signatures, missing installed signatures, or an unknown package name all give
     * false.
     */
    private boolean hasSameSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(File apk) {
        // A file that fails the signature check is deleted, and no install screen is opened.
        if (!hasSameSignature(apk)) {
            Log.e("DownloadService", "apk signature does not match installed app");
            apk.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Starts chmod to set mode 644 (owner read/write, others read) without waiting for it;
            // a failure to start is ignored.
            new ProcessBuilder("chmod", "644", apk.toString()).start();
        } catch (IOException e) {
        }

        // Uses a file URI with the APK MIME type; NEW_TASK is required because the activity is
        // started from a Service context.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InputStream in = null;
        FileOutputStream out = null;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(this);
        String appName = getString(getApplicationInfo().labelRes);
        int icon = getApplicationInfo().icon;
        notificationBuilder.setContentTitle(appName).setSmallIcon(icon);

        String url = intent.getStringExtra("url");

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept-Encoding", "identity");

            conn.connect();
            // getContentLength returns -1 when the length is unknown; progress then stays 0 and
            // the bar is never updated.
            long length = conn.getContentLength();
            long downloadedSize = 0;

            int lastProgress = 0;

            in = conn.getInputStream();
            // The name is everything after the last "/", e.g. ".../files/app-v2.apk" becomes
            // "app-v2.apk"; any query string stays in the name.
            File file = new File(DownloadDirs.getDownloadDir(this), url.substring(url.lastIndexOf("/") + 1, url.length()));
            out = new FileOutputStream(file);
            byte[] buffer = new byte[10 * 1024];// 缓存
            int readSize = 0;
            while ((readSize = in.read(buffer)) != -1) {
                downloadedSize += readSize;
                out.write(buffer, 0, readSize);

                // Uses long arithmetic, so large files don't overflow. For example, 500,000 of
                // 2,000,000 bytes gives 25. The notification is reposted only when the whole
                // percent changes, so at most about 100 updates are made.
                int progress = length > 0 ? (int) (downloadedSize * 100 / length) : 0;
                if (progress != lastProgress) {
                    showProgress(progress);
                }
                lastProgress = progress;
            }

            // Cancelling comes after installApk, so the notification is cleared whether or not the
            // signature check passed.
            installApk(file);
            notificationManager.cancel(0);
        } catch (Exception e) {
            // Covers a bad URL, connect, read and write errors: the bar is removed and a failure
            // text is shown under the same id.
            notificationBuilder.setContentText(getString(R.string.connection_fail)).setProgress(0, 0, false);
            notificationManager.notify(0, notificationBuilder.build());
            Log.e("DownloadService", "download apk file error");
        } finally {
            // The streams are closed here on every path, including after exceptions; errors while
            // closing are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
