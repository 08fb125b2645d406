/*
 * Robolectric tests of the main screen, each with a fresh server started before it and the app
 * launched through SplashActivity. They cover the chosen server's flag, the drawer's share and
 * rate actions, the connect button's text through consent and every broadcast state, and the
 * empty-string default of Prefs.
 */
package com.cynevia.FreeVPN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.jet.vpniran.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeVPNTest extends StandInTest {
    @Before
    public void setUp() throws Exception {
        // startServer points the HTTP proxy properties at the local server, so the app's panel
        // requests reach it.
        startServer();
    }

    @Test
    public void launcherOpensMainScreenWithChosenServerFlag() throws Exception {
        FreeVPN activity = startApp();
        ImageView flag = activity.findViewById(R.id.location);
        // The flag may change only after background work finishes, so the looper is run until it
        // does.
        waitFor(() -> shadowOf(flag.getDrawable()).getCreatedFromResId() == R.drawable.united_states_flag);
    }

    @Test
    public void drawerSharesDownloadLinkAndOpensStore() throws Exception {
        FreeVPN activity = startApp();
        // The panel answer is waited for before the clicks, so the share link is read after that
        // answer is in place.
        waitFor(() -> !Prefs.getInstance().get("PanelInfo").isEmpty());
        ListView drawer = activity.findViewById(R.id.drawer);

        shadowOf(drawer).performItemClick(0);
        // createChooser wraps the share intent, so the started activity is the chooser and the
        // share intent is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://panel.example/vpnweb/usavpn/FreeVPN.apk", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(drawer).performItemClick(1);
        assertEquals("market://details?id=com.jet.vpniran", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateFallsBackToWebLinkWithoutStore() {
        FreeVPN activity = startApp();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jet.vpniran"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, Robolectric's startActivity throws for any intent that no
        // registered activity resolves. The store intent therefore fails, and only the browser
        // registered above can take the web link that openStore falls back to.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf((ListView) activity.findViewById(R.id.drawer)).performItemClick(1);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void buttonFollowsTunnelStates() {
        FreeVPN activity = startApp();
        Button button = activity.findViewById(R.id.connect);
        // The network is available and not connected, so the click reaches requestVpnPermission.
        // Under Robolectric, prepare returns a consent intent, which answerConsent then answers.
        button.performClick();
        assertEquals("Connecting…", button.getText().toString());
        // A cancelled consent takes the else branch of onActivityResult and restores the Connect
        // label.
        answerConsent(activity, Activity.RESULT_CANCELED);
        assertEquals("Connect", button.getText().toString());

        broadcast(activity, 2);
        assertEquals("Disconnect", button.getText().toString());
        button.performClick();
        // The click while connected only stops the service; the label changes back only with the
        // state 3 broadcast below.
        assertEquals(FreeVPNService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        broadcast(activity, 3);
        assertEquals("Connect", button.getText().toString());

        broadcast(activity, 4);
        assertEquals(activity.getString(R.string.disallow_app_run), ShadowToast.getTextOfLatestToast());

        broadcast(activity, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_fail), shadowOf(dialog).getMessage().toString());
    }

    private static void broadcast(FreeVPN activity, int state) {
        activity.sendBroadcast(new Intent("com.example.FreeVPN.BroadcastIntent").putExtra("BROADCAST_TAG", state));
        // The receiver runs on the main looper, so it must be idled before the assertion can see
        // the new text.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void missingPrefIsTheEmptyLiteral() {
        // assertSame rather than assertEquals: a missing key returns the default argument itself,
        // and equal string literals are one interned object in Java.
        assertSame("", Prefs.getInstance().get("CHOOSE_VPN_ID"));
    }
}
