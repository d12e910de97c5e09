/*
 * Tests byte-level helpers: two IPv4 parsers and their Internet checksums, three growable byte
 * buffers, byte-order conversions, stream reading and HTTP helpers. Most checks run the same input
 * through PacketUtil and IpPacketParser, or through the three AppUtils classes, and expect the
 * same results. The HTTP test talks to a local backend, stops it in a finally block, and then
 * checks that requests to the stopped server fail.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import vpn.proxy.GrowableBuffer;
import vpn.proxy.IpPacketParser;

@RunWith(RobolectricTestRunner.class)
public class PacketsAndBytesTest {

    /**
     * Each int is cast to a byte, so values from 128 to 255, such as 0xd2, can be written as they
     * read.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    // 10.0.0.1:1234 -> 10.0.0.2:53, UDP payload "hi!", both checksums left zero.
    private static byte[] udpPacket() {
        // 0x45 is IPv4 with a header of 5 four-byte words, 20 bytes. Total length 31 is that
        // header plus the 8-byte UDP header and 3 payload bytes. Protocol 17 is UDP, 0x04 0xd2 is
        // port 1234, and UDP length 11 is 8 plus 3.
        return bytes(0x45, 0, 0, 31, 0, 0, 0x40, 0, 0x40, 17, 0, 0, 10, 0, 0, 1, 10, 0, 0, 2,
                0x04, 0xd2, 0, 53, 0, 11, 0, 0, 'h', 'i', '!');
    }

    /** Both parsers read a UDP packet's header, and both compute its checksums. */
    @Test
    public void udpPacketIsParsedAndChecksummed() {
        byte[] packet = udpPacket();
        byte[] src = bytes(10, 0, 0, 1);
        byte[] dst = bytes(10, 0, 0, 2);
        byte[] udp = new byte[11];
        // The UDP segment, header and payload, starts right after the 20-byte IP header.
        System.arraycopy(packet, 20, udp, 0, 11);

        PacketUtil util = new PacketUtil();
        PacketUtil.Packet parsed = util.parsePacket(packet, packet.length);
        assertEquals(20, parsed.headerLength);
        assertEquals(PacketUtil.Protocol.PROTOCAL_UDP, parsed.protocol);
        assertArrayEquals(src, parsed.srcAddr);
        assertArrayEquals(dst, parsed.dstAddr);
        assertArrayEquals(bytes(0x04, 0xd2), parsed.ports);
        // The header checksum runs over the 20-byte header, whose checksum field is zero here.
        assertEquals(0x26cc, util.checksum(packet, 20));
        assertEquals((short) 0x5d65, util.computeTransportChecksum(src, dst, udp, (short) 11, 1));

        IpPacketParser parser = new IpPacketParser();
        IpPacketParser.ParsedPacket other = parser.parsePacket(packet, packet.length);
        assertEquals(20, other.headerLength);
        assertEquals(IpPacketParser.Protocol.PROTOCAL_UDP, other.protocol);
        assertArrayEquals(src, other.srcAddress);
        assertArrayEquals(dst, other.dstAddress);
        assertArrayEquals(bytes(0x04, 0xd2), other.sourcePort);
        assertEquals(0x26cc, parser.computeChecksum(packet, 20));
        assertEquals((short) 0x5d65, parser.computeTransportChecksum(src, dst, udp, (short) 11, 1));
    }

    /** Short, IPv6, bad header length and unknown protocols are dropped; TCP and ICMP are named. */
    @Test
    public void parsersDropWhatTheyCannotRead() {
        PacketUtil util = new PacketUtil();
        IpPacketParser parser = new IpPacketParser();
        byte[] packet = udpPacket();
        // A length of 19 is one byte short of the minimum 20-byte header.
        assertNull(util.parsePacket(packet, 19));
        assertNull(parser.parsePacket(packet, 19));
        // room for the header but not for the two bytes read as ports
        assertNull(util.parsePacket(packet, 21));

        // Each change alone spoils the packet: version 6 in the first nibble, a header length of 4
        // words (16 bytes, below the minimum), or protocol 47, which neither parser knows.
        int[][] changes = {{0, 0x60}, {0, 0x44}, {9, 47}};
        for (int[] change : changes) {
            byte[] bad = udpPacket();
            bad[change[0]] = (byte) change[1];
            assertNull(util.parsePacket(bad, bad.length));
            assertNull(parser.parsePacket(bad, bad.length));
        }
        // The unchanged packet is reused with only its protocol byte set: 6 reads as TCP and 1 as
        // ICMP.
        packet[9] = 6;
        assertEquals(PacketUtil.Protocol.PROTOCAL_TCP, util.parsePacket(packet, packet.length).protocol);
        packet[9] = 1;
        assertEquals(IpPacketParser.Protocol.PROTOCAL_ICMP, parser.parsePacket(packet, packet.length).protocol);
    }

    /** A header with options (IHL 8, 32 bytes) is read at its full length, ports after it. */
    @Test
    public void headerWithOptionsIsRead() {
        byte[] plain = udpPacket();
        byte[] packet = new byte[plain.length + 12];
        System.arraycopy(plain, 0, packet, 0, 20);
        System.arraycopy(plain, 20, packet, 32, plain.length - 20);
        // 0x48 keeps version 4 and sets the header length to 8 words, 32 bytes, which is why the
        // UDP part was copied to offset 32.
        packet[0] = 0x48;
        for (int i = 20; i < 32; i++) {
            packet[i] = 1; // NOP options
        }
        PacketUtil.Packet parsed = new PacketUtil().parsePacket(packet, packet.length);
        assertEquals(32, parsed.headerLength);
        assertArrayEquals(bytes(0x04, 0xd2), parsed.ports);
        IpPacketParser.ParsedPacket other = new IpPacketParser().parsePacket(packet, packet.length);
        assertEquals(32, other.headerLength);
        assertArrayEquals(bytes(0x04, 0xd2), other.sourcePort);
    }

    /** An odd last byte counts as a high byte, and a carry out of the first fold is folded again. */
    @Test
    public void checksumsPadOddLengthsAndFoldEveryCarry() {
        PacketUtil util = new PacketUtil();
        IpPacketParser parser = new IpPacketParser();
        // With an odd length, 1, 2, 3 is summed as 0x0102 + 0x0300 = 0x0402, whose complement is
        // 0xfbfd.
        assertEquals(0xfbfd, util.checksum(bytes(1, 2, 3), 3));
        assertEquals(0xfbfd, parser.computeChecksum(bytes(1, 2, 3), 3));
        // 0xffff + 0x8000 + 0x8000 = 0x1ffff, which folds to 0x10000 and then to 0x0001
        byte[] carry = bytes(0xff, 0xff, 0x80, 0, 0x80, 0);
        // The folded sum 0x0001 complements to 0xfffe.
        assertEquals(0xfffe, util.checksum(carry, 6));
        assertEquals(0xfffe, parser.computeChecksum(carry, 6));
    }

    /** The three buffers grow past their capacity, keep what they hold, copy and move ranges. */
    @Test
    public void buffersGrowAndCopy() {
        byte[] first = bytes(1, 2, 3);
        byte[] second = bytes(4, 5, 6);
        byte[] all = bytes(1, 2, 3, 4, 5, 6);

        // A capacity of 4 forces growth on the second append of 3 bytes, and the first three bytes
        // are kept.
        GrowableBuffer growable = new GrowableBuffer(4);
        growable.append(first, 3);
        growable.append(second, 3);
        assertEquals(6, growable.getSize());
        assertArrayEquals(all, growable.copyRange(0, 6));
        // A range past the 6 stored bytes gives null rather than padding.
        assertNull(growable.copyRange(0, 7));
        // The second argument is an end index, so 1 to 3 returns the bytes at positions 1 and 2.
        assertArrayEquals(bytes(2, 3), growable.copyRange(1, 3));
        // keepRange(2, 5) leaves positions 2 to 4, bytes 3, 4 and 5, at the front, and the size
        // becomes 3.
        growable.keepRange(2, 5);
        assertEquals(3, growable.getSize());
        assertArrayEquals(bytes(3, 4, 5), growable.copyRange(0, 3));

        PacketBuffer packet = new PacketBuffer(4);
        packet.append(first, 3);
        packet.append(second, 3);
        assertEquals(6, packet.getPosition());
        assertArrayEquals(all, packet.copyRange(0, 6));
        assertNull(packet.copyRange(0, 7));
        // moveToFront takes a start and a count: 3 bytes from position 2, bytes 3, 4 and 5, move
        // to the front.
        packet.moveToFront(2, 3);
        assertArrayEquals(bytes(3, 4, 5), packet.copyRange(0, 3));

        ad.manager.ByteArrayBuilder builder = new ad.manager.ByteArrayBuilder(4);
        builder.append(first, 3);
        builder.append(second, 3);
        assertEquals(6, builder.getSize());
        assertArrayEquals(all, builder.copyRange(0, 6));
        assertNull(builder.copyRange(0, 7));
        assertArrayEquals(bytes(2, 3), builder.copyRange(1, 3));
        builder.keepRange(2, 5);
        assertEquals(3, builder.getSize());
        assertArrayEquals(bytes(3, 4, 5), builder.copyRange(0, 3));
    }

    /** Little- and big-endian conversions of the three AppUtils, with high bits set. */
    @Test
    public void byteOrdersConvertBothWays() {
        byte[] le = bytes(0xf0, 0xde, 0xbc, 0x9a);
        // The bytes f0 de bc 9a, read little-endian, give 0x9abcdef0. Every value has its high bit
        // set, so a sign-extension error would show.
        int value = 0x9abcdef0;
        short word = (short) 0x9af0;
        byte[] wordLe = bytes(0xf0, 0x9a);
        byte[] wordBe = bytes(0x9a, 0xf0);

        assertEquals(value, AppUtils.bytesToIntLE(le));
        assertArrayEquals(le, AppUtils.intToBytesLE(value));
        assertEquals(word, AppUtils.bytesToShortLE(wordLe));
        assertArrayEquals(wordBe, AppUtils.shortToBytesBE(word));
        assertEquals(word, AppUtils.bytesToShortBE(wordBe));
        // Only the low 16 bits, 0xdef0, are kept, written big-endian as de f0.
        assertArrayEquals(bytes(0xde, 0xf0), AppUtils.intToShortBytesBE(value));

        assertEquals(value, ad.manager.AppUtils.bytesToInt(le));
        assertArrayEquals(le, ad.manager.AppUtils.intToLeBytes(value));
        assertEquals(word, ad.manager.AppUtils.bytesToShort(wordLe));
        // In this class shortToLeBytes writes little-endian, while readShort reads big-endian.
        assertArrayEquals(wordLe, ad.manager.AppUtils.shortToLeBytes(word));
        assertEquals(word, ad.manager.AppUtils.readShort(wordBe));

        assertEquals(value, vpn.proxy.AppUtils.bytesToIntLE(le));
        assertEquals(word, vpn.proxy.AppUtils.bytesToShortLE(wordLe));
        assertArrayEquals(wordBe, vpn.proxy.AppUtils.shortToBytes(word));
        assertEquals(word, vpn.proxy.AppUtils.bytesToShort(wordBe));
    }

    /** readStream ends every line with "\n", turning "\r\n" into "\n". */
    @Test
    public void readStreamNormalisesLineEnds() throws Exception {
        byte[] text = "héllo\r\nworld".getBytes(StandardCharsets.UTF_8);
        // The é checks that multi-byte UTF-8 comes through intact, and the last line gains a
        // newline it did not have.
        assertEquals("héllo\nworld\n", AppUtils.readStream(new ByteArrayInputStream(text)));
        assertEquals("héllo\nworld\n", ad.manager.AppUtils.readStream(new ByteArrayInputStream(text)));
        assertEquals("héllo\nworld\n", vpn.proxy.AppUtils.readStream(new ByteArrayInputStream(text)));
    }

    /**
     * GET bodies come back without padding from all three helpers; a missing page has a status
     * and no body; POST bodies travel encoded both ways; failures give null.
     */
    @Test
    public void httpHelpersTalkToTheBackend() throws Exception {
        BackendServer backend = new BackendServer(0).start();
        try {
            String time = backend.baseUrl() + "time";
            // The backend's time in seconds must lie within 5 of the test's own clock.
            assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(AppUtils.httpGet(time).body), 5);
            assertEquals("ok", ad.manager.AppUtils.httpGet(backend.trackerUrl() + "s1.do?a=1").body);
            assertEquals("ok", vpn.proxy.AppUtils.httpGet(backend.trackerUrl() + "s1.do?a=1").body);

            // A missing page still yields a response from httpGet, with status 404 and a null
            // body.
            AppUtils.HttpResponse missing = AppUtils.httpGet("http://127.0.0.1:" + backend.getPort() + "/missing");
            assertEquals(404, missing.statusCode);
            assertNull(missing.body);

            JSONObject request = new JSONObject().put("token", "tök-1");
            AppUtils.HttpResponse verify = AppUtils.httpPost(backend.baseUrl() + "verify", request);
            assertEquals(200, verify.statusCode);
            // The backend's record of the request equals the JSON text sent, so the non-ASCII
            // token arrives intact.
            assertEquals(request.toString(), backend.lastVerifyRequest);
            assertEquals(1, new JSONObject(verify.body).getInt("code"));
            // httpPost gives null for a 404, unlike httpGet above, which returns the status.
            assertNull(AppUtils.httpPost("http://127.0.0.1:" + backend.getPort() + "/missing", request));
        } finally {
            backend.stop();
        }
        // After stop nothing listens on the port, so both helpers return null.
        assertNull(AppUtils.httpGet("http://127.0.0.1:" + backend.getPort() + "/api/time"));
        assertNull(vpn.proxy.AppUtils.httpGet("http://127.0.0.1:" + backend.getPort() + "/api/time"));
    }
}
