/*
 * Robolectric tests of the panel and connection flow: panel answers and their caching, refusals,
 * server choice, repeated connect failures, the one-hour life of a saved choice and the rating
 * prompt. Most tests start a server with options through StandInTest and reach it as the HTTP
 * proxy. panelRefusalShowsReason instead points the proxy port at its own HttpServer, and
 * savedChoiceIsKeptOneHour uses only Prefs and VpnSelection.
 */
package com.cynevia.FreeVPN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynevia.FreeVPN.api.PanelManager;
import com.cynevia.FreeVPN.api.VpnSelection;
import com.jet.vpniran.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanelTest extends StandInTest {
    /**
     * Gives the resource id that the location image's drawable was loaded from, so tests can
     * compare it with R.drawable flag ids.
     */
    private static int flagOf(FreeVPN activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.location)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void panelInfoShowsServersTipsAndTooltipAndIsCached() throws Exception {
        // The --tips option makes the server send tip text, which the app shows as the dialog
        // message checked below.
        startServer("--tips", "Welcome");
        FreeVPN activity = startApp();
        waitFor(() -> !Prefs.getInstance().get("PanelInfo").isEmpty());
        assertEquals(4, PanelManager.getInstance().getVpnServers().size());
        assertEquals(R.drawable.united_states_flag, flagOf(activity));
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the first start PANEL_INFO_TIME is "0" and no toast has been shown; the second
        // start below must move it to "1" and show the tooltip.
        assertEquals("0", Prefs.getInstance().get("PANEL_INFO_TIME"));
        assertNull(ShadowToast.getLatestToast());

        // The next start shows the location tooltip; with the server down the cached answer is replayed.
        server.stop();
        FreeVPN again = startApp();
        // The second start works in the background as well, so the value is waited for rather than
        // read at once.
        waitFor(() -> Prefs.getInstance().get("PANEL_INFO_TIME").equals("1"));
        assertEquals(R.drawable.united_states_flag, flagOf(again));
        assertEquals(again.getString(R.string.location_tooltip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panelRefusalShowsReason() throws Exception {
        startServer();
        // Port 0 lets the system pick a free loopback port. The handler answers every path with
        // succ false and a reason.
        HttpServer panel = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        panel.createContext("/", exchange -> {
            byte[] body = "{\"succ\":false,\"reason\":\"Account blocked\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        panel.start();
        // Only the port is replaced; the proxy host stays localhost from startServer, so the app's
        // requests reach this HttpServer instead.
        System.setProperty("http.proxyPort", Integer.toString(panel.getAddress().getPort()));
        startApp();
        waitFor(() -> "Account blocked".equals(ShadowToast.getTextOfLatestToast()));
        // stop(0) shuts down without delay; the @After method stops only the server field, not
        // this one.
        panel.stop(0);
    }

    @Test
    public void chosenServerShowsFlagIsSavedAndConnects() throws Exception {
        startServer();
        FreeVPN activity = startApp();
        waitFor(() -> !Prefs.getInstance().get("PanelInfo").isEmpty());
        activity.findViewById(R.id.location).performClick();
        // The dialog fragment is added through the fragment manager, so the test waits until it
        // can be found by its tag.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("ServerChooserDialog") != null);
        ServerChooserDialog dialog = (ServerChooserDialog) activity.getFragmentManager().findFragmentByTag("ServerChooserDialog");
        ListView list = dialog.getDialog().findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());

        // List position 1 gives the Japan flag and a saved CHOOSE_VPN_ID of "2", so what is saved
        // is the server's id, not the list index.
        shadowOf(list).performItemClick(1);
        assertEquals(R.drawable.japan_flag, flagOf(activity));
        assertEquals("2", Prefs.getInstance().get("CHOOSE_VPN_ID"));
        // No connect click comes first: choosing the server has already started a consent request,
        // which this answers.
        answerConsent(activity, Activity.RESULT_OK);
        waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        Intent tunnel = shadowOf(activity).getNextStartedService();
        // Extras are keyed by package name plus suffix, as prepareVpnConfig builds them.
        assertEquals("m,1400 a,10.8.2.2,32 r,0.0.0.0,0 d,10.8.2.1", tunnel.getStringExtra("com.jet.vpniran.TUN_CONFIG"));
        // The session's key and IV stay out of the log.
        String key = tunnel.getStringExtra("com.jet.vpniran.AES_CRYPTO_KEY");
        String iv = tunnel.getStringExtra("com.jet.vpniran.AES_CRYPTO_IV");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains(key) || item.msg.contains(iv)));
    }

    @Test
    public void connectRefusalShowsReasonAndConnectButton() throws Exception {
        startServer();
        FreeVPN activity = startApp();
        // Id 99 is not a server the panel knows, so the connect is refused; the reason appears as
        // a toast and the button returns to Connect.
        VpnSelection.getInstance().select(99, false);
        activity.findViewById(R.id.connect).performClick();
        answerConsent(activity, Activity.RESULT_OK);
        waitFor(() -> "No server 99".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Connect", ((Button) activity.findViewById(R.id.connect)).getText().toString());
    }

    @Test
    public void thirdFailedConnectShowsDialog() throws Exception {
        startServer();
        // With the server stopped right after it started, every request through the proxy fails.
        server.stop();
        FreeVPN activity = startApp();
        String fail = activity.getString(R.string.connection_fail);
        for (int i = 1; i <= 2; i++) {
            activity.findViewById(R.id.connect).performClick();
            answerConsent(activity, Activity.RESULT_OK);
            // i changes on each pass, so the lambda needs a final copy.
            final int shown = i;
            waitFor(() -> ShadowToast.shownToastCount() == shown);
            assertEquals(fail, ShadowToast.getTextOfLatestToast());
        }
        activity.findViewById(R.id.connect).performClick();
        answerConsent(activity, Activity.RESULT_OK);
        // The third failure shows a dialog instead of a toast, which is why the toast count stays
        // at 2.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(fail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void savedChoiceIsKeptOneHour() {
        // Saved times are in seconds. 3601 s ago is past one hour, so the choice is dropped and
        // reads -1; 3500 s ago is within the hour, so id 3 is kept.
        long now = System.currentTimeMillis() / 1000L;
        Prefs.getInstance().put("CHOOSE_VPN_ID", "3");
        Prefs.getInstance().put("CHOOSE_VPN_ID_TIME", Long.toString(now - 3601));
        VpnSelection.getInstance().loadSavedSelection();
        assertEquals(-1, VpnSelection.getInstance().getSelectedVpnId());

        Prefs.getInstance().put("CHOOSE_VPN_ID_TIME", Long.toString(now - 3500));
        VpnSelection.getInstance().loadSavedSelection();
        assertEquals(3, VpnSelection.getInstance().getSelectedVpnId());
    }

    @Test
    public void fiveStarOkOpensStoreAndPostsComment() throws Exception {
        // The --comment-tip option makes the panel answer start the five-star prompt.
        startServer("--comment-tip");
        FreeVPN activity = startApp();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.five_stars_tips), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the button click posted before the started
        // activity is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.jet.vpniran", shadowOf(activity).getNextStartedActivity().getDataString());
        // The posted comment must carry the UUID that DeviceInfo keeps in Prefs, and the server
        // records it in its comments.
        waitFor(() -> server.comments.contains(Prefs.getInstance().get("UUID")));
    }
}
