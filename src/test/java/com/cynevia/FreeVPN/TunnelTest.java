/*
 * Drives the VPN tunnel end to end under Robolectric. Before each test, the base class's
 * startServer and startApp run and the recording ShadowVpnServiceBuilder is reset. Two loopback
 * UDP sockets take the place of the VPN servers. receive and send decrypt and encrypt with the
 * same key and IV that startTunnel passes to the app. A packet enters the tunnel by being appended
 * to the file ShadowVpnServiceBuilder opened in establish(), and whatever the tunnel writes back
 * lands after it in the same file.
 */
package com.cynevia.FreeVPN;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.Button;

import com.cynevia.FreeVPN.crypto.AesPacketCipher;
import com.cynevia.FreeVPN.crypto.PacketCipher;
import com.jet.vpniran.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import standin.ShadowVpnServiceBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest extends StandInTest {
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";
    private final PacketCipher cipher = new AesPacketCipher(KEY, IV);
    /**
     * Binding to port 0 lets the OS choose a free port, and creating the sockets in field
     * initializers is why the constructor declares Exception. Only vpnServer is ever read from;
     * idleServer just supplies the port for the weight-0 entry.
     */
    private final DatagramSocket vpnServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final DatagramSocket idleServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private ServiceController<FreeVPNService> tunnel;
    private FreeVPN activity;

    public TunnelTest() throws Exception {
        // If the tunnel never sends, receive() fails with a SocketTimeoutException after 10
        // seconds instead of hanging the test.
        vpnServer.setSoTimeout(10 * 1000);
    }

    @Before
    public void setUp() throws Exception {
        // These fields are static and outlive a test. Without this reset,
        // packetsCrossEncryptedAndHeartbeatIsAnswered would see an old tunFile and get past its
        // wait at once.
        ShadowVpnServiceBuilder.calls.clear();
        ShadowVpnServiceBuilder.tunFile = null;
        startServer();
        activity = startApp();
    }

    @After
    public void tearDown() {
        // tunnel is null when no service was built, or when
        // connectFromAppStartRelaysEchoAndDisconnects has already destroyed it.
        if (tunnel != null) {
            tunnel.destroy();
        }
        vpnServer.close();
        idleServer.close();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // ShadowVpnServiceBuilder.addDisallowedApplication looks packages up in this package
        // manager, and it throws NameNotFoundException for any package not installed here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void startTunnel(String tunConfig) {
        // The first server has weight 0, so every packet goes to the second.
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        activity.prepareVpnConfig(tunConfig, KEY, IV, 2, new String[]{host, host},
                new int[]{idleServer.getLocalPort(), vpnServer.getLocalPort()}, new int[]{0, 1});
        // startCommand(0, 1) gives this start id 1, which
        // packetsCrossEncryptedAndHeartbeatIsAnswered later expects back from stopSelf.
        tunnel = Robolectric.buildService(FreeVPNService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        vpnServer.receive(packet);
        ByteBuffer plain = cipher.decrypt(ByteBuffer.wrap(packet.getData()), packet.getLength());
        // Connecting to the sender lets send() use a packet with no address. So each test must
        // call receive at least once before send.
        vpnServer.connect(packet.getSocketAddress());
        return Arrays.copyOf(plain.array(), plain.limit());
    }

    private void send(byte[] plain) throws Exception {
        ByteBuffer sealed = cipher.encrypt(ByteBuffer.wrap(plain), plain.length);
        vpnServer.send(new DatagramPacket(sealed.array(), sealed.limit()));
    }

    @Test
    public void connectFromAppStartRelaysEchoAndDisconnects() throws Exception {
        install("com.android.vending");
        Button button = activity.findViewById(R.id.connect);
        button.performClick();
        answerConsent(activity, Activity.RESULT_OK);
        waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        tunnel = Robolectric.buildService(FreeVPNService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> button.getText().toString().equals("Disconnect"));
        // The excluded app that is installed is disallowed, the one that is not is skipped.
        assertEquals(Arrays.asList("address 10.8.1.2/32", "route 0.0.0.0/0", "dns 10.8.1.1", "disallow com.android.vending"),
                ShadowVpnServiceBuilder.calls);

        // An ICMP echo request from 10.8.1.2 to 10.8.1.1 comes back as its reply.
        byte[] echo = {0x45, 0, 0, 28, 0, 0, 0, 0, 64, 1, 0, 0, 10, 8, 1, 2, 10, 8, 1, 1, 8, 0, 0, 0, 0, 1, 0, 1};
        File tun = ShadowVpnServiceBuilder.tunFile;
        Files.write(tun.toPath(), echo, StandardOpenOption.APPEND);
        // The reply is appended after the 28-byte request, so the file reaches 56 bytes once it
        // has arrived.
        waitFor(() -> tun.length() == 2 * echo.length);
        byte[] reply = Arrays.copyOfRange(Files.readAllBytes(tun.toPath()), echo.length, 2 * echo.length);
        // The first byte, 0x45, gives a 20-byte IPv4 header. Bytes 12 to 19 must therefore hold
        // the two addresses swapped, and byte 20, the ICMP type, must be 0 for an echo reply.
        assertArrayEquals(new byte[]{10, 8, 1, 1, 10, 8, 1, 2, 0}, Arrays.copyOfRange(reply, 12, 21));

        button.performClick();
        // Robolectric only records stopService, so the test runs onDestroy through the controller
        // itself. It then clears tunnel so that tearDown does not destroy the service a second
        // time.
        assertEquals(FreeVPNService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        tunnel.destroy();
        tunnel = null;
        waitFor(() -> button.getText().toString().equals("Connect"));
    }

    @Test
    public void packetsCrossEncryptedAndHeartbeatIsAnswered() throws Exception {
        startTunnel("m,1400 a,10.8.1.2,32 r,0.0.0.0,0");
        waitFor(() -> ShadowVpnServiceBuilder.tunFile != null);
        File tun = ShadowVpnServiceBuilder.tunFile;
        byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4};
        Files.write(tun.toPath(), packet, StandardOpenOption.APPEND);
        assertArrayEquals(packet, receive());

        byte[] reply = {0x45, 9, 8, 7};
        send(reply);
        // The 4-byte reply lands after the 8 bytes already written, so the file grows to 12 bytes.
        waitFor(() -> tun.length() == packet.length + reply.length);
        assertArrayEquals(reply, Arrays.copyOfRange(Files.readAllBytes(tun.toPath()), packet.length, packet.length + reply.length));

        send(new byte[]{1});
        assertArrayEquals(new byte[]{0}, receive());

        // A second start replaces the tunnel; the old thread stops only its own start.
        tunnel.startCommand(0, 2);
        waitFor(() -> shadowOf(tunnel.get()).isStoppedBySelf());
        // getStopSelfId is the id passed to stopSelf(int). A value of 1 shows that the replaced
        // thread did not end start 2.
        assertEquals(1, shadowOf(tunnel.get()).getStopSelfId());
    }

    @Test
    public void malformedTunConfigIsRefusedAndRetried() throws Exception {
        startTunnel("a,10.8.1.2,32 r,0.0.0.0");
        // Two calls mean the address was added once on the refused attempt and once more on the
        // retry. The route has no prefix length, so it is never recorded.
        waitFor(() -> ShadowVpnServiceBuilder.calls.size() == 2);
        assertEquals("address 10.8.1.2/32", ShadowVpnServiceBuilder.calls.get(1));
        // establish() was never reached, so no tun file exists.
        assertNull(ShadowVpnServiceBuilder.tunFile);
    }

    @Test
    public void conflictingAppIsFoundOnlyWhenInstalled() {
        // Nothing has been installed yet, so the check has to come out false.
        assertFalse(FreeVPN.isConflictingAppInstalled());
        install("net.openvpn.openvpn");
        assertTrue(FreeVPN.isConflictingAppInstalled());
    }
}
