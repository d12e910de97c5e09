/*
 * Parses IPv4 packets into a Packet record and computes Internet checksums for them. parsePacket
 * validates the header, classifies the packet as TCP, UDP or ICMP, and copies the addresses and
 * the first two transport bytes. computeTransportChecksum places a segment after an IPv4 pseudo
 * header and sums the result with checksum. Packet is an inner class, so instances come from a
 * PacketUtil object.
 */
package app.util;

public class PacketUtil {

  public class Packet {
    public int headerLength;
    public int length;
    public byte[] data;

    public Protocol protocol;

    public byte[] srcAddr = new byte[4];
    public byte[] dstAddr = new byte[4];

    /**
     * First two bytes after the IP header: the source port for TCP and UDP, or the type and code
     * for ICMP.
     */
    public byte[] ports = new byte[2];


  }

  public enum Protocol {
    PROTOCAL_UNKNOW,
    PROTOCAL_TCP,
    PROTOCAL_UDP,
    PROTOCAL_ICMP,
  }

  // One's-complement sum over big-endian 16-bit words
  public long checksum (byte[] buf, int len) {

    long sum = 0;
    int index = 0;


    while (len > 0) {
      // An odd trailing byte counts as a high byte padded with zero. For example, bytes 12 34 56
      // sum to 0x1234 + 0x5600 = 0x6834, which is returned as 0x97CB.
      sum += (buf[index++] & 0xFF) << 8;
      if (--len == 0) break;
      sum += (buf[index++] & 0xFF);
      len--;
    }

    // Two folds add the carries above bit 16 back in, since the first fold can itself produce one
    // more carry.
    long result = (sum & 0xFFFF) + (sum >> 16);
    result = (result & 0xFFFF) + (result >> 16);

    result = (~result &0xFFFF);

    return result;


  }

  // Checksum over the IPv4 pseudo header followed by the transport segment
  public short computeTransportChecksum(byte[] srcAddr, byte[] dstAddr, byte[] segment,
                                        short transportLength, int type) {




    // The buffer has room for 20 header bytes, but only the 12-byte pseudo header plus the segment
    // is summed.
    int bufferLength = 20 + transportLength;

    byte[] pseudoHeaderBytes = new byte[bufferLength];

    byte[] reservedBytes = new byte[1];
    byte[] protocolBytes = new byte[1];

    // Type 0 selects TCP (6) and type 1 selects UDP (17); any other value leaves the protocol byte
    // at 0.
    if (type == 0) {
      protocolBytes[0] = 6;
    }
    if (type == 1) {
      protocolBytes[0] = 17;
    }



    System.arraycopy(srcAddr, 0, pseudoHeaderBytes, 0, 4);
    System.arraycopy(dstAddr, 0, pseudoHeaderBytes, 4, 4);
    System.arraycopy(reservedBytes, 0, pseudoHeaderBytes, 8, 1);
    System.arraycopy(protocolBytes, 0, pseudoHeaderBytes, 9, 1);
    System.arraycopy(AppUtils.shortToBytesBE(transportLength), 0, pseudoHeaderBytes, 10, 2);
    // segment must hold at least transportLength bytes.
    System.arraycopy(segment, 0, pseudoHeaderBytes, 12, transportLength);

    return (short)checksum(pseudoHeaderBytes, transportLength + 12);

  }



  public Packet parsePacket(byte[] packet, int length) {
    if (length < 20) {
      return null;
    }

    // The shift is sign-extending: for the usual first byte 0x45 it gives 4. Only version 6 is
    // rejected here.
    int version = packet[0] >> 4;

    if (version == 6) {
      return null;
    }

    Packet packetObject = new Packet();

    // Shifting left, then masking and shifting back keeps the low nibble, the header length in
    // 32-bit words. For example, 0x45 gives 5, and 5 times 4 is 20 bytes.
    byte headerLength = (byte)(packet[0] << 4);

    packetObject.headerLength = (byte)((headerLength & 0xFF) >> 4);

    packetObject.headerLength *= 4;

    if (packetObject.headerLength < 20) {
      return null;
    }

    // Requires the stated length to fit in the array and to leave at least two bytes after the
    // header, so the port copy below stays in range.
    if (length > packet.length || packetObject.headerLength + 2 > length) {
      return null;
    }

    packetObject.length = length;

    // The caller's array is stored by reference, so later writes to it show through the Packet.
    packetObject.data = packet;

    if (packet[9] == 6) {
      packetObject.protocol = Protocol.PROTOCAL_TCP;
    }
    else if (packet[9] == 17) {
      packetObject.protocol = Protocol.PROTOCAL_UDP;
    }
    else if (packet[9] == 1) {
      packetObject.protocol = Protocol.PROTOCAL_ICMP;
    }
    else {
      return null;
    }

    //src address
    System.arraycopy(packet, 12, packetObject.srcAddr, 0, 4);
    //dst address
    System.arraycopy(packet, 16, packetObject.dstAddr, 0, 4);
    //ports
    System.arraycopy(packet, packetObject.headerLength, packetObject.ports, 0, 2);

    if (packetObject.protocol == Protocol.PROTOCAL_TCP) {
    }
    else if (packetObject.protocol == Protocol.PROTOCAL_UDP) {
    }

    return packetObject;
  }


}
