// Stand-in for the support library's alert dialog, which no registry serves under this name;
// its builder a_2 hands on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class d {
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context, int theme) {
            builder = new AlertDialog.Builder(context, theme);
        }

        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        public a_2 b(int message) {
            builder.setMessage(message);
            return this;
        }

        public a_2 a(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public a_2 a(int text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public a_2 b(int text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public AlertDialog b() {
            return builder.create();
        }
    }
}
