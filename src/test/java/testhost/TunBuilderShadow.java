package testhost;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's VpnService.Builder under Robolectric (stock Robolectric has none that works): records
 * the settings, checks what a device checks, and makes establish() return a tun over a loopback
 * datagram pair (see Tun).
 */
@Implements(VpnService.Builder.class)
public class TunBuilderShadow {
    /** The last builder that established a tun; tests set it back to null before each test. */
    public static TunBuilderShadow last;

    @RealObject
    private VpnService.Builder builder;
    public int mtu;
    /** "address/prefix" each. */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public Tun tun;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(checked(address, prefixLength));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(checked(address, prefixLength));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(checked(address, 32).replace("/32", ""));
        return builder;
    }

    /** A package that isn't installed throws NameNotFoundException, as on a device. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            tun = new Tun();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        last = this;
        return tun.descriptor;
    }

    /** A numeric IPv4 address and its prefix length, "a.b.c.d/n"; anything else is a bad address. */
    private static String checked(String address, int prefixLength) {
        String[] parts = address.split("\\.", -1);
        boolean ok = parts.length == 4 && prefixLength >= 0 && prefixLength <= 32;
        for (int i = 0; ok && i < 4; i++) {
            ok = parts[i].matches("[0-9]{1,3}") && Integer.parseInt(parts[i]) <= 255;
        }
        if (!ok) {
            throw new IllegalArgumentException("Bad address " + address + "/" + prefixLength);
        }
        return address + "/" + prefixLength;
    }
}
