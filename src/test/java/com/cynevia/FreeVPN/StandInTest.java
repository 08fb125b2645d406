package com.cynevia.FreeVPN;

import android.content.Intent;
import android.os.Looper;

import com.cynevia.FreeVPN.api.VpnSelection;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in servers of stubs/, reached as the HTTP proxy.
 */
abstract class StandInTest {
    StandInServer server;

    void startServer(String... options) throws IOException {
        // Port 0 lets the server pick a free port, read back with getPort.
        String[] args = new String[options.length + 2];
        args[0] = "--port";
        args[1] = "0";
        System.arraycopy(options, 0, args, 2, options.length);
        server = new StandInServer(args);
        // HttpURLConnection reads these proxy properties, so every app request goes to this
        // server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    /**
     * VpnSelection keeps its choice in a static singleton, which outlives a single test in one
     * JVM.
     */
    @Before
    public void noServerChosen() {
        // As at a new start of the app's process.
        VpnSelection.getInstance().select(-1, false);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The launcher's start: SplashActivity, then the main screen it opens. */
    static FreeVPN startApp() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Robolectric doesn't launch started activities, so the intent SplashActivity started is
        // used to build the main screen.
        Intent main = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(FreeVPN.class, main).setup().get();
    }

    /** The user's answer to the VPN consent that the activity asked for. */
    static void answerConsent(FreeVPN activity, int resultCode) {
        // Assumes the next started activity is the consent intent from VpnService.prepare.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, null);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 passes with a 20 ms sleep give the 10 s limit; the final assert fails the test on
        // time-out.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
