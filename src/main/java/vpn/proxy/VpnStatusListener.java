/*
 * Callback receiving the VPN service's status.
 */
package vpn.proxy;

import com.fenrerio.ylvpncorelib.RVPNServer;

public interface VpnStatusListener {
    void onStatusChanged( RVPNServer.VpnStatus status);
}
