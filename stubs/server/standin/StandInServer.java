// Stand-in for the servers that the app talks to, all on loopback: the panel server (panel,
// connect, comment), the update server (the update JSON and the APK) and two VPN servers (UDP).
// The app's hosts reach it as an HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT).
// The servers that it lists are read from stubs/server/servers.txt (vpn_id,name,icon_name).
// Start from the project's root:
//   java stubs/server/standin/StandInServer.java [--port 8080] [--update-checker] [--comment-tip]
//        [--tips TEXT] [--version-code N]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    /** The uuids of the comments posted. */
    public final List<String> comments = new CopyOnWriteArrayList<>();
    private final List<String[]> servers = new ArrayList<>();
    private final DatagramSocket[] vpnServers = new DatagramSocket[2];
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private boolean updateChecker;
    private boolean commentTip;
    private String tips;
    private int versionCode = 2;
    // The key and IV of the last connect answer, which the VPN servers use.
    private volatile SecretKeySpec key;
    private volatile IvParameterSpec iv;

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args);
        System.out.println("Stand-in servers: HTTP proxy on localhost:" + server.getPort());
    }

    public StandInServer(String... args) throws IOException {
        int port = 8080;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--update-checker": updateChecker = true; break;
                case "--comment-tip": commentTip = true; break;
                case "--tips": tips = args[++i]; break;
                case "--version-code": versionCode = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        for (String line : Files.readAllLines(Paths.get("stubs/server/servers.txt"))) {
            if (!line.isBlank()) {
                servers.add(line.split(","));
            }
        }
        for (int i = 0; i < vpnServers.length; i++) {
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            vpnServers[i] = socket;
            Thread thread = new Thread(() -> relay(socket));
            thread.setDaemon(true);
            thread.start();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        for (DatagramSocket socket : vpnServers) {
            socket.close();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        if (name.endsWith(".apk")) {
            body = new byte[64 * 1024];
            new Random(versionCode).nextBytes(body);
        } else {
            String answer = answer(name, form);
            body = answer == null ? null : answer.getBytes(UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private String answer(String name, Map<String, String> form) {
        if (name.equals("update")) {
            return "{\"updateMessage\":\"Version " + versionCode + " is out\",\"versionCode\":" + versionCode
                    + ",\"url\":\"http://update.example/vpnweb/usavpn/FreeVPN-" + versionCode + ".apk\"}";
        }
        String uuid = form.get("uuid");
        if (uuid == null) {
            return "{\"succ\":false,\"reason\":\"uuid is missing\"}";
        }
        switch (name) {
            case "panel":
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < servers.size(); i++) {
                    String[] server = servers.get(i);
                    list.append(i > 0 ? "," : "").append("{\"id\":").append(i).append(",\"vpn_id\":").append(server[0])
                            .append(",\"name\":").append(quote(server[1])).append(",\"icon_name\":").append(quote(server[2])).append("}");
                }
                return "{\"succ\":true,\"is_vip\":false,\"deadtime\":0,\"is_show_ad\":false,\"update_checker\":" + updateChecker
                        + ",\"show_comment_tip\":" + commentTip + ",\"download_url\":\"http://panel.example/vpnweb/usavpn/FreeVPN.apk\""
                        + (tips == null ? "" : ",\"tips\":" + quote(tips)) + ",\"vpn_list\":[" + list + "]}";
            case "connect":
                String[] server = servers.get(0);
                if (form.containsKey("vpn_id")) {
                    server = null;
                    for (String[] listed : servers) {
                        if (listed[0].equals(form.get("vpn_id"))) {
                            server = listed;
                        }
                    }
                    if (server == null) {
                        return "{\"succ\":false,\"reason\":" + quote("No server " + form.get("vpn_id")) + "}";
                    }
                }
                String keyText = randomText();
                String ivText = randomText();
                key = new SecretKeySpec(keyText.getBytes(UTF_8), "AES");
                iv = new IvParameterSpec(ivText.getBytes(UTF_8));
                String host = InetAddress.getLoopbackAddress().getHostAddress();
                return "{\"succ\":true,\"tun_config\":\"m,1400 a,10.8." + server[0] + ".2,32 r,0.0.0.0,0 d,10.8." + server[0] + ".1\""
                        + ",\"aes_crypto_key\":\"" + keyText + "\",\"aes_crypto_iv\":\"" + ivText + "\",\"vpn_server_info\":["
                        + "{\"address\":\"" + host + "\",\"port\":" + vpnServers[0].getLocalPort() + ",\"prob\":3},"
                        + "{\"address\":\"" + host + "\",\"port\":" + vpnServers[1].getLocalPort() + ",\"prob\":5}]}";
            case "comment":
                comments.add(uuid);
                return "{\"succ\":true}";
        }
        return null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String randomText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            text.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
        }
        return text.toString();
    }

    /**
     * A VPN server: a heartbeat (one byte 1) is answered with a control packet (one byte 0), an
     * IPv4 ICMP echo request with its echo reply; anything else is logged and dropped.
     */
    private void relay(DatagramSocket socket) {
        byte[] buffer = new byte[32767];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
                byte[] data = cipher.doFinal(buffer, 0, packet.getLength());
                int headerLength = (data[0] & 0x0f) * 4;
                byte[] reply;
                if (data.length == 1 && data[0] == 1) {
                    reply = new byte[]{0};
                } else if (data.length >= headerLength + 8 && (data[0] >> 4) == 4 && data[9] == 1 && data[headerLength] == 8) {
                    reply = data.clone();
                    System.arraycopy(data, 12, reply, 16, 4);
                    System.arraycopy(data, 16, reply, 12, 4);
                    reply[headerLength] = 0;
                    checksum(reply, 10, 0, headerLength);
                    checksum(reply, headerLength + 2, headerLength, reply.length);
                } else {
                    System.out.println("UDP " + socket.getLocalPort() + ": dropped " + data.length + " bytes");
                    continue;
                }
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);
                byte[] out = cipher.doFinal(reply);
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.out.println("UDP " + socket.getLocalPort() + ": dropped, " + e);
                }
            }
        }
    }

    /** Writes the internet checksum of packet[from, to) at packet[at]. */
    private static void checksum(byte[] packet, int at, int from, int to) {
        packet[at] = 0;
        packet[at + 1] = 0;
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((packet[i] & 0xff) << 8) | (i + 1 < to ? packet[i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        packet[at] = (byte) (~sum >> 8);
        packet[at + 1] = (byte) ~sum;
    }
}
