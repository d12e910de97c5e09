/*
 * Reads IPv4 headers and computes Internet checksums. parsePacket extracts the header length,
 * protocol, addresses and the first two bytes after the header from a raw packet. computeChecksum
 * is the one's-complement sum of 16-bit words, and computeTransportChecksum prepends the TCP/UDP
 * pseudo-header before calling it.
 */
package vpn.proxy;

public class IpPacketParser {

    public enum Protocol{
        PROTOCAL_UNKNOW,
        PROTOCAL_TCP,
        PROTOCAL_UDP,
        PROTOCAL_ICMP
    };



    /**
     * Sums big-endian 16-bit words, padding an odd last byte as a high byte, then folds carries
     * twice and complements. Example: {0x00, 0x01, 0xF2} sums to 0xF201, giving 0x0DFE. Two folds
     * are needed: 0x1FFFF folds to 0x10000, which folds again to 0x0001.
     */
    public long computeChecksum(byte[] buffer, int length) {
        long sum = 0;

        int i = 0;
        while (length > 0) {
            sum += (buffer[i++] & 0xff) << 8;
            if (--length == 0) break;
            sum += (buffer[i++] & 0xff);
            --length;
        }

        sum = (sum & 0xFFFF) + (sum >> 16);
        return (~((sum & 0xFFFF) + (sum >> 16))) & 0xFFFF;
    }

    /**
     * protocol 0 selects TCP (6) and 1 UDP (17); other values leave the protocol byte 0. The sum
     * covers the 12-byte pseudo-header (source, destination, zero, protocol, big-endian length)
     * plus len bytes of data.
     */
    public short computeTransportChecksum(byte[] src, byte[] dst,
                                          byte[] data, short len, int protocol) {
        byte[] pseudo = new byte[len + 20];
        byte[] reserved = new byte[1];
        byte[] protocolNumber = new byte[1];
        if (protocol == 0) {
            protocolNumber[0] = 6;
        }
        if (protocol == 1) {
            protocolNumber[0] = 17;
        }
        System.arraycopy(src, 0, pseudo, 0, 4);//4
        System.arraycopy(dst, 0, pseudo, 4, 4);//4
        System.arraycopy(reserved, 0, pseudo, 8, 1);//1
        System.arraycopy(protocolNumber, 0, pseudo, 9, 1);//1
        System.arraycopy(AppUtils.shortToBytes(len), 0, pseudo, 10, 2);//2
        System.arraycopy(data, 0, pseudo, 12, len);
        return (short) computeChecksum(pseudo,len + 12);
    }


    /**
     * Returns null for under 20 bytes, version 6, a header length under 20, or a protocol other
     * than TCP, UDP or ICMP. Header length is the low nibble of byte 0 times 4: 0x45 gives 20.
     * totalLength is len, not the header's field, and packet is the caller's array.
     */
    public ParsedPacket parsePacket(final byte[] data, final int len) {

        if(len < 20)
            return null;

        int versionAndHeaderLength = data[0];
        short version = (short)(versionAndHeaderLength >> 4);

        if(version == 6)//ipv6 don't support
            return null;


        ParsedPacket result = new ParsedPacket();
        result.headerLength = (byte) (versionAndHeaderLength << 4);
        result.headerLength = (byte) ((result.headerLength >> 4) & 0x0F);
        result.headerLength = (byte) (result.headerLength * 4);
        if (result.headerLength < 20) {
            return null;
        }
        result.totalLength = len;
        result.packet = data;
        if (data[9] == 6) {
            result.protocol = Protocol.PROTOCAL_TCP;
        } else if (data[9] == 17) {
            result.protocol = Protocol.PROTOCAL_UDP;
        } else if (data[9] == 1) {
            result.protocol = Protocol.PROTOCAL_ICMP;
        } else {
            return null;
        }

        System.arraycopy(data,12,result.srcAddress,0,4);
        System.arraycopy(data,16,result.dstAddress,0,4);
        // For TCP and UDP these bytes are the source port; for ICMP they are the type and code.
        System.arraycopy(data,result.headerLength,result.sourcePort,0,2);


        if(result.protocol == Protocol.PROTOCAL_TCP || result.protocol == Protocol.PROTOCAL_UDP){
        }


        return result;
    }





    public class ParsedPacket {
        public int headerLength;
        public int totalLength;
        public Protocol protocol;

        public byte[] packet;


        public byte[] srcAddress = new byte[4];
        public byte[] dstAddress = new byte[4];
        public byte[] sourcePort = new byte[2];

    }


}
