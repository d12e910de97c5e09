package testhost;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * The host's VpnService under Robolectric: the stock shadow, plus protect(DatagramSocket), which
 * the stock one lacks; loopback needs no protecting, so it reports success.
 */
@Implements(VpnService.class)
public class VpnServiceShadow extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
