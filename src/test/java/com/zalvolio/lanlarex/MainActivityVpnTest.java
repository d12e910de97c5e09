/*
 * Drives the main screen, the server list, the payment redirect and the VPN service the way a user
 * would. A local BackendServer supplies the server list and the clock, and a VpnServer assigns TUN
 * addresses and answers pings sent through the tunnel. setUp clears every static singleton and the
 * last recorded tun builder; tearDown closes the tun and both servers. Each test calls openApp
 * first. openApp waits for three servers and the backend time, then records every lbStatus change
 * into shown, and connect and disconnect wait on those recorded texts.
 */
package com.zalvolio.lanlarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerio.ylvpncorelib.RVPNServer;
import com.zalvolio.lanlarex.UI.LPayAC;
import com.zalvolio.lanlarex.UI.LServerListAC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ad.manager.AdManager;
import app.util.ServerManager;
import app.util.UserDataManager;
import backend.BackendServer;
import testhost.Tun;
import testhost.TunBuilderShadow;
import testhost.VpnHost;
import testhost.VpnServiceShadow;
import vpn.proxy.IpPacketParser;
import vpn.proxy.VpnManager;
import vpnserver.VpnServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main screen and the VPN, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, VpnServiceShadow.class})
public class MainActivityVpnTest {
    private BackendServer backend;
    private VpnServer vpnServer;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /** Each status the main screen showed. */
    private final List<String> shown = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0).start();
        ServerManager.baseUrl = backend.baseUrl();
        ServerManager.instance = null;
        UserDataManager.instance = null;
        UserDataManager.startTime = 0;
        VpnManager.instance = null;
        MainActivity.instance = null;
        TunBuilderShadow.last = null;
        // Started last, and pingThroughTheTun reads its list of assigned addresses.
        vpnServer = new VpnServer().start();
    }

    @After
    public void tearDown() {
        // The tun is null when a test never connected.
        if (VpnHost.tun() != null) {
            VpnHost.tun().close();
        }
        vpnServer.stop();
        backend.stop();
    }

    private void openApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // setUp set startTime to 0, so a positive value shows that the backend's clock has
        // arrived.
        VpnHost.await("the server list and server time", 5000,
                () -> main.servers.size() == 3 && UserDataManager.startTime > 0);
        ((TextView) main.findViewById(R.id.lbStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /** Opens the server list from the server button. */
    private LServerListAC openServerList() {
        main.findViewById(R.id.btnServer).performClick();
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        VpnHost.await("the server list screen", 15000,
                () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(LServerListAC.class.getName(), next[0].getComponent().getClassName());
        // Builds the list screen from the intent that MainActivity actually sent.
        return Robolectric.buildActivity(LServerListAC.class, next[0]).setup().get();
    }

    private void pickServer(int position) {
        ListView rows = openServerList().findViewById(R.id.listView);
        // The row view comes from the adapter, and both position and id are set to the index.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 carries the VPN status text, as disconnect() and the timeout test check.
        Notification notification = shadowOf(manager).getNotification(1);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Connects to the current server, consent given before; returns the service once the status settles. */
    private RVPNServer connect(String status) {
        // With consent granted before the click, no consent dialog appears.
        VpnHost.grantConsent();
        main.findViewById(R.id.btnConnect).performClick();
        // Runs the service that the click requested; without this no connection starts.
        RVPNServer service = VpnHost.startRequestedService();
        VpnHost.await(status, 20000, () -> shown.contains(status));
        return service;
    }

    private static byte[] echoRequest(byte[] from, byte[] to, int length) {
        byte[] packet = new byte[length];
        // 0x45 means IPv4 with a 5-word, 20-byte header, and bytes 2-3 hold the total length
        // big-endian, so 60 gives 0 and 60.
        packet[0] = 0x45;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        packet[8] = 64;
        // TTL 64 at byte 8 and protocol 1 (ICMP) at byte 9. The source address goes at 12-15 and
        // the destination at 16-19.
        packet[9] = 1;
        System.arraycopy(from, 0, packet, 12, 4);
        System.arraycopy(to, 0, packet, 16, 4);
        // ICMP type 8 is an echo request. The identifier is bytes 24-25 (0x1200) and the sequence
        // is bytes 26-27 (1); bytes 28 onward carry a payload that counts up.
        packet[20] = 8;
        packet[24] = 0x12;
        packet[27] = 1;
        for (int i = 28; i < packet.length; i++) {
            packet[i] = (byte) i;
        }
        IpPacketParser parser = new IpPacketParser();
        // Both checksums are computed while their fields are still zero, and the ICMP sum covers
        // everything after the 20-byte header.
        long icmpSum = parser.computeChecksum(Arrays.copyOfRange(packet, 20, packet.length), packet.length - 20);
        packet[22] = (byte) (icmpSum >> 8);
        packet[23] = (byte) icmpSum;
        long ipSum = parser.computeChecksum(packet, 20);
        packet[10] = (byte) (ipSum >> 8);
        packet[11] = (byte) ipSum;
        return packet;
    }

    /** An echo request of length bytes written into the tun comes back out of it as the echo reply. */
    private void pingThroughTheTun(int length) throws Exception {
        // The most recently assigned address belongs to the connection just made.
        String address = vpnServer.assigned().get(vpnServer.assigned().size() - 1);
        assertEquals(Arrays.asList(address + "/24"), TunBuilderShadow.last.addresses);
        byte[] tunAddress = {10, 8, 0, (byte) Integer.parseInt(address.substring(7))};
        // A destination outside the tunnel's /24, so the reply has to come back from it.
        byte[] remote = {8, 8, 4, 4};
        Tun tun = VpnHost.tun();
        byte[] request = echoRequest(tunAddress, remote, length);
        tun.write(request);
        // Waits up to 5000 ms for a packet from the tun.
        byte[] reply = tun.read(5000);
        assertNotNull("no echo reply came out of the tun", reply);
        assertEquals(request.length, reply.length);
        // An echo reply swaps source and destination, and type 0 at byte 20 marks it as a reply.
        assertArrayEquals(remote, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(tunAddress, Arrays.copyOfRange(reply, 16, 20));
        assertEquals(0, reply[20]);
        // The identifier, sequence and payload from byte 24 onward must return unchanged.
        assertArrayEquals(Arrays.copyOfRange(request, 24, request.length), Arrays.copyOfRange(reply, 24, reply.length));
        IpPacketParser parser = new IpPacketParser();
        // Summing data that already contains a valid checksum gives 0, so this checks both headers
        // of the reply.
        assertEquals(0, parser.computeChecksum(reply, 20));
        assertEquals(0, parser.computeChecksum(Arrays.copyOfRange(reply, 20, reply.length), reply.length - 20));
    }

    private void disconnect() {
        main.findViewById(R.id.btnDisconnect).performClick();
        VpnHost.await("Disconnected", 5000, () -> shown.contains("Disconnected"));
        assertEquals("Disconnected", text(R.id.lbStatus));
        assertEquals("Disconnected", notificationText());
    }

    @Test
    public void opensWithTheFirstServerTheStatusAndTheTimeLeft() {
        openApp();
        // The first server in the list is selected when the app opens.
        assertEquals("United States", text(R.id.btnServer));
        assertEquals("Not connected", text(R.id.lbStatus));
        assertEquals("Time left 00:00:00", text(R.id.lbTime));
        assertNotNull(VpnManager.getInstance().statusListener);
    }

    @Test
    public void picksAServerFromTheListAndBackClosesIt() {
        openApp();
        LServerListAC list = openServerList();
        ListView rows = list.findViewById(R.id.listView);
        // Row 1 is the free TCP server; row 2 is the VIP server used in later tests.
        assertEquals(3, rows.getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Germany", text(row, R.id.txtName));
        assertEquals("Free, TCP", text(row, R.id.txtDes));
        rows.performItemClick(row, 1, 1);
        assertTrue(list.isFinishing());
        assertEquals("Germany", text(R.id.btnServer));

        LServerListAC again = openServerList();
        again.findViewById(R.id.btnBackList).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void connectsOverUdpAfterConsentPingsThroughTheTunAndDisconnects() throws Exception {
        openApp();
        // Time is added so that the service timer does not disconnect, unlike in the no-time test.
        UserDataManager.getInstance().addTime(3600, main);
        main.findViewById(R.id.btnConnect).performClick();
        // Here consent is given through the dialog after the click, not granted beforehand.
        VpnHost.acceptConsent(main);
        RVPNServer service = VpnHost.startRequestedService();
        VpnHost.await("Connected", 10000, () -> shown.contains("Connected"));
        assertEquals(Arrays.asList("Connecting", "Connected"), shown);
        assertEquals("Connected", notificationText());
        // Only the app's own package is excluded from the VPN, so its own traffic bypasses the
        // tunnel.
        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getPackageName()),
                TunBuilderShadow.last.disallowedApplications);
        pingThroughTheTun(60);
        // A packet of the full tun MTU must make the round trip as well.
        pingThroughTheTun(RVPNServer.TUN_MTU);
        disconnect();
        assertEquals(RVPNServer.VpnStatus.VPNStatu_DisConnected, service.status);
    }

    @Test
    public void connectsOverTcpPingsThroughTheTunAndDisconnects() throws Exception {
        openApp();
        UserDataManager.getInstance().addTime(3600, main);
        pickServer(1);
        connect("Connected");
        assertEquals(Arrays.asList("Connecting", "Connected"), shown);
        pingThroughTheTun(60);
        disconnect();
    }

    @Test
    public void aUserWithNoTimeLeftIsDisconnectedByTheServiceTimer() {
        openApp();
        // With no time added the service still connects, then its timer disconnects it, so this
        // waits for "Disconnected".
        connect("Disconnected");
        assertTrue(shown.contains("Connected"));
        assertEquals("Disconnected", text(R.id.lbStatus));
        assertEquals("VPN disconnected due to no connection time", notificationText());
    }

    @Test
    public void aVipServerConnectsOnlyForAUserWithVipTime() {
        openApp();
        pickServer(2);
        VpnHost.grantConsent();
        main.findViewById(R.id.btnConnect).performClick();
        // Without VIP time the VIP server opens the payment screen and starts no service.
        assertEquals(LPayAC.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        UserDataManager.getInstance().setVipExpireTime(main, (int) (System.currentTimeMillis() / 1000) + 86400);
        // Pausing and resuming makes the screen reread the new VIP expiry.
        controller.pause().resume();
        assertTrue(text(R.id.lbTime).startsWith("VIP until "));
        main.findViewById(R.id.btnConnect).performClick();
        // Once the user has VIP time, no payment screen opens and the start action reaches the
        // service.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(RVPNServer.ACTION_START,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void freeTimeKeepsAConnectedVipUsersSessionToTheVipExpiry() {
        // A fresh AdManager loads a rewarded ad for this test.
        AdManager.instance = null;
        openApp();
        int expiry = (int) (System.currentTimeMillis() / 1000) + 86400;
        UserDataManager.getInstance().setVipExpireTime(main, expiry);
        RVPNServer service = connect("Connected");
        // For a VIP user, the session ends at the VIP expiry in seconds.
        assertEquals(expiry, service.timeoutAt);

        VpnHost.await("a rewarded ad", 5000, () -> AdManager.getInstance().hasLoadedAd(AdManager.positionVideoNormal, AdManager.AdType.Ad_Type_Video));
        main.findViewById(R.id.btnFreeTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserDataManager.getInstance().getRemainingTime(main) > 0);
        // The added free time does not move the end of the VIP session.
        assertEquals(expiry, service.timeoutAt);
        disconnect();
    }
}
