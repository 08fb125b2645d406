/*
 * Fetches update JSON on a background thread. When its versionCode is higher than the installed
 * app's, it offers the download either as a notification that starts DownloadService or as a
 * dialog through UpdateDialog. The action value picks between the two. Manual checks also show a
 * progress dialog while fetching and a toast when no newer version exists. An empty fetch result
 * is dropped without any message.
 */
package com.cynevia.FreeVPN.auto_update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jet.vpniran.R;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateChecker extends AsyncTask<Void, Void, String> {

    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Any value other than 1 or 2 shows nothing, even when a newer version exists.
     */
    private int action;
    /**
     * Set for user-started checks; it turns on the progress dialog and the "no new update" toast.
     */
    private boolean manual;

    UpdateChecker(Context context, int action, boolean manual) {
        this.context = context;
        this.action = action;
        this.manual = manual;
    }

    private void showDialog(Context context, String updateMessage, String url) {
        UpdateDialog.show(context, updateMessage, url);
    }

    /**
     * Tapping starts DownloadService with the url. FLAG_UPDATE_CURRENT puts the latest url into an
     * existing pending intent. Id 0 is the same id DownloadService uses, so its progress replaces
     * this notification.
     */
    private void showNotification(Context context, String updateMessage, String url) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);

        PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = context.getApplicationInfo().icon;

        final String title = context.getString(R.string.android_auto_update_notify_ticker);
        final String content = context.getString(R.string.android_auto_update_notify_content);

        Notification notification = new Notification.Builder(context)
                .setTicker(title)
                .setContentTitle(content)
                .setContentText(updateMessage)
                .setSmallIcon(icon)
                .setContentIntent(pending)
                .build();
        // Plain assignment replaces any flags the builder set, leaving only auto-cancel, so the
        // notification clears when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(0, notification);
    }

    /**
     * Needs updateMessage, url and versionCode; a missing key or wrong type logs an error and
     * shows nothing. For example, a server code of 42 against a local 41 offers the update, while
     * 41 only shows the toast on a manual check.
     */
    private void parseUpdate(String updateJson) {
        try {
            JSONObject result = new JSONObject(updateJson);
            String updateMessage = result.getString("updateMessage");
            String downloadUrl = result.getString("url");
            int serverCode = result.getInt("versionCode");

            int localCode = AppInfo.getVersionCode(context);
            if (serverCode > localCode) {
                // 2 = notification, 1 = dialog
                if (action == 2) {
                    showNotification(context, updateMessage, downloadUrl);
                } else if (action == 1) {
                    showDialog(context, updateMessage, downloadUrl);
                }
            } else {
                if (manual) {
                    Toast.makeText(context, context.getString(R.string.android_auto_update_toast_no_new_update), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            Log.e("UpdateChecker", "parse json error");
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Runs off the UI thread; the returned string, possibly empty or null, goes to
        // onPostExecute.
        return HttpClient.get("http://update.example/vpnweb/usavpn/update");
    }

    @Override
    protected void onPreExecute() {
        // Only manual checks create the dialog, so progressDialog stays null for background
        // checks.
        if (manual) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.android_auto_update_dialog_checking));
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String updateJson) {
        // Dismisses the progress dialog before parsing, so it does not sit on top of the update
        // dialog or the toast.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // An empty or null result shows nothing, not even the "no update" toast on a manual check.
        if (!TextUtils.isEmpty(updateJson)) {
            parseUpdate(updateJson);
        }
    }
}
