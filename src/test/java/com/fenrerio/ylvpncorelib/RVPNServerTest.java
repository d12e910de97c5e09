/*
 * Covers four RVPNServer behaviours: the frame magic and byte masking helpers, TUN address
 * requests answered by a local VpnServer, latency probing against a deliberately slow echo, and
 * the failure status reached when no server replies. The shadows stand in for VpnService and its
 * builder, and TunBuilderShadow.last records the last tun that was built. setUp clears that record
 * and the VpnManager singleton, so every test starts with no tun and no manager.
 */
package com.fenrerio.ylvpncorelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testhost.TunBuilderShadow;
import testhost.VpnHost;
import testhost.VpnServiceShadow;
import vpn.proxy.VpnManager;
import vpnserver.VpnServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;

/** The rules the VPN service's connections rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, VpnServiceShadow.class})
public class RVPNServerTest {

    @Before
    public void setUp() {
        VpnManager.instance = null;
        TunBuilderShadow.last = null;
    }

    @Test
    public void framesCarryShiftedMagicAndMaskedBytes() {
        RVPNServer service = new RVPNServer();
        // The generated header and footer must pass the same checks that incoming frames go
        // through.
        byte[] header = RVPNServer.getHeaderMagic(service);
        byte[] tail = RVPNServer.getFooterMagic(service);
        assertTrue(service.isHeaderMagicChecked(header, 8));
        assertTrue(service.isHeaderMagic(header));
        assertTrue(service.isTailMagic(tail, 8));
        // a right shift reaching 0 goes on from 0x80, a left shift reaching 0 from 1
        assertTrue(service.isHeaderMagicChecked(new byte[]{4, 2, 1, (byte) 0x80, (byte) 0xc0, (byte) 0xe0, (byte) 0xf0, (byte) 0xf8}, 8));
        // The tail bytes shift left: 0x20, 0x40, 0x80, and when the next shift would give 0 the
        // sequence restarts at 1.
        assertTrue(service.isTailMagic(new byte[]{0x20, 0x40, (byte) 0x80, 1, 2, 4, 8, 0x10}, 8));
        // After 1, a right shift of the signed byte gives 0x80, and each further shift
        // sign-extends (0x80 becomes 0xc0), so the sequence never goes to zero. A run of zeros is
        // rejected for both magics.
        assertFalse(service.isHeaderMagicChecked(new byte[]{4, 2, 1, 0, 0, 0, 0, 0}, 8));
        assertFalse(service.isTailMagic(new byte[]{0x20, 0x40, (byte) 0x80, 0, 0, 0, 0, 0}, 8));
        // Changing one byte in the middle must break every check.
        header[5]++;
        tail[5]++;
        assertFalse(service.isHeaderMagicChecked(header, 8));
        assertFalse(service.isHeaderMagic(header));
        assertFalse(service.isTailMagic(tail, 8));
        assertFalse(service.isTailMagic(tail, 7));

        byte[] data = {0, 100, (byte) 248, (byte) 255};
        service.maskBytes(data, 4);
        // Masking adds 7 modulo 256 to each of the first len bytes: 0 becomes 7, 100 becomes 107,
        // 248 becomes 255, and 255 wraps to 6.
        assertArrayEquals(new byte[]{7, 107, (byte) 255, 6}, data);
        // Unmasking subtracts 7 from only the first 3 bytes, so the fourth byte stays 6.
        service.unmaskBytes(data, 3);
        assertArrayEquals(new byte[]{0, 100, (byte) 248, 6}, data);
    }

    @Test
    public void theServerAssignsTheTunAddress() throws Exception {
        // The local VpnServer records each address it hands out, in order.
        VpnServer vpnServer = new VpnServer().start();
        try {
            RVPNServer service = new RVPNServer();
            String udp = RVPNServer.requestTunIp(service, "127.0.0.1", 2000, 0, "us-1");
            String tcp = RVPNServer.requestTunIp(service, "127.0.0.1", 2099, 1, "de-1");
            // One address per request, in call order, with type 0 and type 1 both answered.
            assertEquals(vpnServer.assigned(), Arrays.asList(udp, tcp));
            assertTrue(udp.matches("10\\.8\\.0\\.[0-9]+"));
        } finally {
            vpnServer.stop();
        }
    }

    /** The latency is the average of the answered probes: lost ones don't make a server look faster. */
    @Test
    public void latencyAveragesOnlyTheAnsweredProbes() throws Exception {
        Selector selector = Selector.open();
        for (int port = 3000; port < 3100; port++) { // a TCP server's probe port is one of these
            DatagramChannel channel = DatagramChannel.open();
            channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
        }
        // Answers only the first probe to arrive, and only after 300 ms. The remaining probes get
        // no answer, so if lost probes were counted the average would fall below 300.
        Thread answerTheFirstLate = new Thread(() -> {
            try {
                selector.select();
                DatagramChannel channel = (DatagramChannel) selector.selectedKeys().iterator().next().channel();
                ByteBuffer probe = ByteBuffer.allocate(100);
                SocketAddress from = channel.receive(probe);
                Thread.sleep(300);
                probe.flip();
                channel.send(probe, from);
            } catch (Exception ignored) {
            }
        });
        answerTheFirstLate.start();
        try {
            assertTrue(new RVPNServer().measureLatency("127.0.0.1", 1) >= 300);
        } finally {
            // Closes all 100 bound channels, which frees the ports again whether or not the thread
            // answered.
            for (SelectionKey key : selector.keys()) {
                key.channel().close();
            }
            selector.close();
        }
    }

    @Test
    public void noAnswerToGetTunIpEndsInAssignIpFailed() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(RVPNServer.PREF_VPN_FILE, 0).edit()
                .putString(RVPNServer.PREF_SERVER_IP, "127.0.0.1")
                .putInt(RVPNServer.PREF_SERVER_PORT, 8000)
                .putInt(RVPNServer.PREF_SERVER_TYPE, 0)
                .commit();
        // ACTION_START makes the service read these preferences and begin connecting in the
        // background.
        RVPNServer service = Robolectric.buildService(RVPNServer.class,
                new Intent(app, RVPNServer.class).setAction(RVPNServer.ACTION_START)).create().startCommand(0, 1).get();
        VpnHost.await("the failed tun address", 10000,
                () -> service.status == RVPNServer.VpnStatus.VPNStatu_Failed_Assing_ip_failed);
        // Because the address request failed, no tun was ever built.
        assertNull(TunBuilderShadow.last);
    }
}
