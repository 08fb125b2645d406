// Stand-in for the part of Android's VPN host that Robolectric cannot run, registered as a shadow
// in robolectric.properties: VpnService.Builder's address, route, DNS server and disallowed-app
// calls are checked as the OS checks them and recorded, and establish() opens a file that stands
// for the tun device.
package standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the builders were given, in order, as "address 10.8.1.2/32", "route ...", "dns ...", "disallow ...". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** The file behind the last established interface: appended packets are read, written ones land after them. */
    public static File tunFile;

    @RealObject
    private VpnService.Builder builder;

    private static String check(String address, int prefixLength) {
        InetAddress parsed;
        try {
            if (!address.matches("[0-9.]+|[0-9a-fA-F:]+")) {
                throw new IllegalArgumentException();
            }
            parsed = InetAddress.getByName(address);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        if (prefixLength < 0 || prefixLength > parsed.getAddress().length * 8) {
            throw new IllegalArgumentException("Bad prefixLength: " + prefixLength);
        }
        return parsed.getHostAddress();
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        calls.add("address " + check(address, prefixLength) + "/" + prefixLength);
        return builder;
    }

    /**
     * Android's Builder rejects a route whose bits beyond the prefix are set; this stub accepts
     * it.
     */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        calls.add("route " + check(address, prefixLength) + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        calls.add("dns " + check(address, 0));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        calls.add("disallow " + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        tunFile = File.createTempFile("tun", null);
        return ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
