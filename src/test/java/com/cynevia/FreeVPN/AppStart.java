/*
 * Uses only StandInTest's static helpers and does not extend it, so it starts no server and the
 * panel request goes wherever the JVM's proxy properties already point. It asserts nothing except
 * through waitFor.
 */
package com.cynevia.FreeVPN;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the app's start in Robolectric, as the launcher starts it, against the stand-in
 * servers (see README). Prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        FreeVPN activity = StandInTest.startApp();
        // A cached PanelInfo marks a panel answer that arrived, and a toast covers the failure
        // paths; waitFor fails after 10 s if neither happens.
        StandInTest.waitFor(() -> !Prefs.getInstance().get("PanelInfo").isEmpty() || ShadowToast.getLatestToast() != null);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Dialogs shown during start, such as a tips message, are printed after the screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The bitmap takes the decor view's laid-out size, and the class's NATIVE graphics mode is
        // what makes draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first. Non-empty TextViews, buttons included, print their text,
     * and ImageViews print the resource entry name of their drawable, or "image" when it came from
     * no resource. Groups recurse, and any other view prints nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  ImageView: " + (resId > 0 ? view.getResources().getResourceEntryName(resId) : "image"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
