/*
 * Shows update notes rendered as HTML with Download and Cancel buttons. Download starts
 * DownloadService with the URL; Cancel only closes the dialog. Nothing is shown unless the context
 * is an Activity that is not finishing.
 */
package com.cynevia.FreeVPN.auto_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;

import com.jet.vpniran.R;

class UpdateDialog {

    static void show(final Context context, String message, final String url) {
        if (isActivityAlive(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setTitle(R.string.android_auto_update_dialog_title);
            // The message is parsed as HTML, so markup in updateMessage is formatted rather than
            // shown as text.
            builder.setMessage(Html.fromHtml(message))
                    .setPositiveButton(R.string.android_auto_update_dialog_btn_download,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startDownload(context, url);
                                }
                            }).setNegativeButton(R.string.android_auto_update_dialog_btn_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog alertDialog = builder.create();
            // Taps outside the dialog don't close it, but it remains cancelable, so the back key
            // still can.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    private static boolean isActivityAlive(Context context) {
        // Application or service contexts return false, so a dialog-mode check started from them
        // shows nothing.
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    private static void startDownload(Context context, String url) {
        // Uses the application context for the intent, so the download does not depend on the
        // dialog's activity.
        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.putExtra("url", url);
        context.startService(intent);
    }
}
