package com.valtarex.protocols.aidp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AIDP client: discovers appliances and sets their IP configuration over UDP.
 * <p>
 * Frames are AidpFrames. A reply carries the command of its request with 0x80 set and the
 * request's sequence number.
 * <p>
 * Addresses are sent as 4 or 16 bytes; an IPv6 configuration gives its prefix length as a
 * 1-byte subnet mask field. The system property "AidpSession.ADDRESS", when set, is where
 * the requests are sent instead of the session's address.
 */
public class AidpSession
{
    /**
     * Shared by every session; only nextSequence changes it, under the class lock.
     */
    private static int sequence = 0;

    private InetAddress address;
    private int readTimeout = Aidp.READ_TIMEOUT;

    /**
     * @param address a multicast group or an appliance
     */
    public AidpSession(InetAddress address)
    {
        this.address = address;
    }

    /**
     * A session with the broadcast address of an IPv4 network.
     */
    public AidpSession(long ipAddress, long netMask)
    {
        long broadcast = (ipAddress | ~netMask) & 0xffffffffL;
        byte[] bytes = { (byte) (broadcast >> 24), (byte) (broadcast >> 16), (byte) (broadcast >> 8), (byte) broadcast };
        try
        {
            this.address = InetAddress.getByAddress(bytes);
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException("invalid IPv4 network", ex);
        }
    }

    public void setReadTimeout(int millis)
    {
        this.readTimeout = millis;
    }

    /** @return the appliances that answer on IPv4 */
    public AidpDiscoverInfo[] discover() throws IOException
    {
        return discover(4, null, 0);
    }

    /** @return the appliances that answer on IPv6 */
    public AidpDiscoverInfo[] discoverIPV6() throws IOException
    {
        return discover(6, null, 0);
    }

    /** @return the appliances of an IPv6 network that answer */
    public AidpDiscoverInfo[] discoverIPV6(InetAddress networkPrefix, int prefixLength) throws IOException
    {
        return discover(6, networkPrefix, prefixLength);
    }

    /**
     * The protocol goes as one byte (4 or 6). The prefix and its length are sent only when a
     * network is given.
     */
    private AidpDiscoverInfo[] discover(int protocol, InetAddress networkPrefix, int prefixLength) throws IOException
    {
        // Insertion order is kept, so the fields go out in the order they are put.
        Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();
        fields.put(Aidp.DISCOVER_REQUEST_FIELD_PROTOCOL, new byte[] { (byte) protocol });
        if (networkPrefix != null)
        {
            fields.put(Aidp.DISCOVER_REQUEST_FIELD_NETWORK_PREFIX, networkPrefix.getAddress());
            fields.put(Aidp.DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH, new byte[] { (byte) prefixLength });
        }
        // Several appliances may answer one discovery, so replies are gathered until the timeout.
        List<Map<Integer, byte[]>> replies = exchange(Aidp.DISCOVER_REQUEST, fields, false);
        List<AidpDiscoverInfo> infos = new ArrayList<AidpDiscoverInfo>();
        for (Map<Integer, byte[]> reply : replies)
        {
            // A reply with a missing field (a null in a lookup) or malformed bytes is dropped and
            // the rest are kept.
            try
            {
                infos.add(toDiscoverInfo(reply));
            }
            catch (ExceptionInvalidArgument | IOException | RuntimeException ex)
            {
                // an incomplete reply is skipped
            }
        }
        return infos.toArray(new AidpDiscoverInfo[infos.size()]);
    }

    private AidpDiscoverInfo toDiscoverInfo(Map<Integer, byte[]> reply) throws ExceptionInvalidArgument, IOException
    {
        // Model is the first two bytes, big-endian unsigned; fewer than two raise EOFException.
        int model = new DataInputStream(new ByteArrayInputStream(reply.get(Aidp.DISCOVER_REPLY_FIELD_MODEL))).readUnsignedShort();
        byte[] mask = reply.get(Aidp.DISCOVER_REPLY_FIELD_SUBNET_MASK);
        // A 1-byte mask field is an IPv6 prefix length. The mask is then reported as "::" with
        // that length; otherwise the length is 64.
        boolean prefix = mask.length == 1;
        byte[] modes = reply.get(Aidp.DISCOVER_REPLY_FIELD_SUPPORTED_MODES);
        byte[] hostname = reply.get(Aidp.DISCOVER_REPLY_FIELD_HOSTNAME);
        // A missing hostname gives "". Missing modes mean static IPv4; otherwise two bytes
        // big-endian, e.g. {0x00, 0x05} gives 5.
        return new AidpDiscoverInfo(model, new MacAddress(reply.get(Aidp.DISCOVER_REPLY_FIELD_MAC_ADDRESS)),
                ip(reply.get(Aidp.DISCOVER_REPLY_FIELD_IP_ADDRESS)), prefix ? new IpAddress("::") : ip(mask),
                ip(reply.get(Aidp.DISCOVER_REPLY_FIELD_GATEWAY)), hostname == null ? "" : new String(hostname, "UTF-8"),
                prefix ? mask[0] & 0xff : 64, modes == null ? AidpDiscoverInfo.MODE_STATIC_IPV4 : ((modes[0] & 0xff) << 8) | (modes[1] & 0xff));
    }

    private static IpAddress ip(byte[] bytes) throws ExceptionInvalidArgument, IOException
    {
        // Only 4 or 16 bytes are accepted; another length throws, and discover skips that reply.
        return new IpAddress(InetAddress.getByAddress(bytes).getHostAddress());
    }

    /**
     * @param mode 1 static IPv4, 2 dynamic IPv4, 4 static IPv6, 8 dynamic IPv6
     * @return the appliance's status: 0 when the configuration can be set, or an error code
     *         (REQUEST_TIMEOUT 4096 when no answer came, APPLIANCE_ERROR 7 when the answer has no status)
     */
    public int testIpConfiguration(int mode, AidpDiscoverInfo info)
    {
        return configure(Aidp.TEST_IP_REQUEST, mode, info);
    }

    /**
     * @return the appliance's status: 0 when the configuration was set, or an error code
     *         (REQUEST_TIMEOUT 4096 when no answer came, APPLIANCE_ERROR 7 when the answer has no status)
     */
    public int setIpConfiguration(int mode, AidpDiscoverInfo info)
    {
        return configure(Aidp.SET_IP_REQUEST, mode, info);
    }

    /**
     * Any IOException, including one resolving an address, is reported like no answer: 4096.
     */
    private int configure(int command, int mode, AidpDiscoverInfo info)
    {
        try
        {
            Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();
            fields.put(Aidp.SET_IP_REQUEST_FIELD_MAC_ADDRESS, info.getMacAddress().getBytes());
            fields.put(Aidp.SET_IP_REQUEST_FIELD_IP_ADDRESS, bytes(info.getIpAddress()));
            // IPv6 modes send the prefix length as one byte where IPv4 sends the 4-byte mask.
            boolean ipv6 = mode == AidpDiscoverInfo.MODE_STATIC_IPV6 || mode == AidpDiscoverInfo.MODE_DYNAMIC_IPV6;
            fields.put(Aidp.SET_IP_REQUEST_FIELD_SUBNET_MASK,
                    ipv6 ? new byte[] { (byte) info.getNetworkPrefixLength() } : bytes(info.getSubnetMask()));
            fields.put(Aidp.SET_IP_REQUEST_FIELD_GATEWAY, bytes(info.getGateway()));
            // Two bytes big-endian, e.g. mode 8 gives {0x00, 0x08}.
            fields.put(Aidp.SET_IP_REQUEST_FIELD_ASSIGN_MODES, new byte[] { (byte) (mode >> 8), (byte) mode });
            // One appliance is addressed, so the first matching reply ends the wait.
            List<Map<Integer, byte[]>> replies = exchange(command, fields, true);
            if (replies.isEmpty())
            {
                return 4096;
            }
            byte[] status = replies.get(0).get(Aidp.SET_IP_REPLY_FIELD_STATUS);
            if (status == null || status.length < 2)
            {
                return 7; // an appliance error
            }
            // Big-endian 16 bits: {0x01, 0x02} gives 258. Further bytes are ignored.
            return ((status[0] & 0xff) << 8) | (status[1] & 0xff);
        }
        catch (IOException ex)
        {
            return 4096;
        }
    }

    private static byte[] bytes(IpAddress ip) throws IOException
    {
        return InetAddress.getByName(ip.toString()).getAddress();
    }

    private static synchronized int nextSequence()
    {
        // Runs 1, 2, … MAX_SEQUENCE, then wraps to 0.
        sequence = (sequence + 1) % (Aidp.MAX_SEQUENCE + 1);
        return sequence;
    }

    /**
     * Sends a request and gathers the replies to it until the read timeout, or until the
     * first one when only one is wanted.
     */
    private List<Map<Integer, byte[]>> exchange(int command, Map<Integer, byte[]> fields, boolean firstOnly) throws IOException
    {
        int seq = nextSequence();
        byte[] request = new AidpFrame(seq, command, fields).toBytes();

        InetAddress destination = address;
        // Read on every exchange and overrides the session's address.
        String setting = System.getProperty("AidpSession.ADDRESS");
        if (setting != null)
        {
            destination = InetAddress.getByName(setting);
        }
        List<Map<Integer, byte[]>> replies = new ArrayList<Map<Integer, byte[]>>();
        // Only a MulticastSocket can set the time to live of multicast packets.
        try (DatagramSocket socket = destination.isMulticastAddress() ? new MulticastSocket() : new DatagramSocket())
        {
            // TTL 32 lets the request pass routers. IPv4 needs the broadcast flag for sending to a
            // broadcast address.
            if (destination.isMulticastAddress())
            {
                ((MulticastSocket) socket).setTimeToLive(32);
            }
            else if (destination instanceof Inet4Address)
            {
                socket.setBroadcast(true);
            }
            socket.send(new DatagramPacket(request, request.length, destination, Aidp.AIDP_PORT));
            // One deadline for all replies, not a fresh timeout per packet.
            long end = System.currentTimeMillis() + readTimeout;
            // A datagram longer than the buffer is cut to MAX_SIZE bytes.
            byte[] buffer = new byte[Aidp.MAX_SIZE];
            while (System.currentTimeMillis() < end)
            {
                // The remaining time, at least 1 ms, because a timeout of 0 would block forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException ex)
                {
                    // The timeout ends the collection; replies gathered so far are returned.
                    break;
                }
                AidpFrame reply = AidpFrame.read(packet.getData(), packet.getLength());
                // Stray datagrams and answers to other requests are ignored. E.g. command 0x01
                // expects 0x81 with the same sequence.
                if (reply != null && reply.getSequence() == seq && reply.getCommand() == (command | 0x80))
                {
                    replies.add(reply.getFields());
                    if (firstOnly)
                    {
                        break;
                    }
                }
            }
        }
        return replies;
    }
}
