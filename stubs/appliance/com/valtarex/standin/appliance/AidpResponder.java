/* Part of the ACS8000 appliance stand-in (not the appliance's code): answers AIDP (UDP 3211):
 * discovery, and the test and setting of its IP configuration. */
package com.valtarex.standin.appliance;

import com.valtarex.protocols.aidp.AidpFrame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Frames are read and written by the plug-in's AidpFrame. The appliance's AIDP settings (model
 * code, MAC, IPv4 and IPv6 configuration, supported modes, the addresses in use on its network)
 * come from the &lt;aidp&gt; element of the data file; its addresses, to begin with, are the ones
 * the stand-in serves.
 */
public class AidpResponder
{
    private static final int ADDRESS_IN_USE = 8;
    private static final int INVALID_REQUEST = 6;

    private final Element m_settings;
    private final List<String> m_inUse;

    /**
     * @param settings the &lt;aidp&gt; element of the data file; it holds the current configuration
     * @param address the IPv4 address served
     * @param address6 the IPv6 address served, empty for none
     */
    public AidpResponder(Element settings, String address, String address6)
    {
        m_settings = settings.setAttribute("address", address).setAttribute("address6", address6);
        m_inUse = Arrays.asList(settings.getAttributeValue("inUse").split(","));
    }

    /** @return the appliance's AIDP setting of that name (address, mask, gateway, address6, prefix, ...) */
    public synchronized String get(String name)
    {
        return m_settings.getAttributeValue(name);
    }

    /** Sets one of its AIDP settings; an appliance that has no address yet answers 0.0.0.0. */
    public synchronized void set(String name, String value)
    {
        m_settings.setAttribute(name, value);
    }

    /** Answers on the address and port until the socket is closed. */
    public DatagramSocket listen(InetSocketAddress address) throws IOException
    {
        final DatagramSocket socket = new DatagramSocket(address);
        Thread thread = new Thread("AIDP stand-in " + address)
        {
            public void run()
            {
                byte[] buffer = new byte[8192];
                while (!socket.isClosed())
                {
                    try
                    {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        AidpFrame request = AidpFrame.read(packet.getData(), packet.getLength());
                        byte[] reply = request == null ? null : answer(request);
                        if (reply != null)
                        {
                            socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        }
                    }
                    catch (IOException ex)
                    {
                        // closed, or a bad frame
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private synchronized byte[] answer(AidpFrame request) throws IOException
    {
        Map<Integer, byte[]> fields = request.getFields();
        int command = request.getCommand();
        Map<Integer, byte[]> reply = new LinkedHashMap<Integer, byte[]>();
        if (command == 0x01)
        {
            if (!discover(fields, reply))
            {
                return null;
            }
        }
        else if (command == 0x02 || command == 0x03)
        {
            if (!Arrays.equals(fields.get(0x01), mac()))
            {
                return null; // for another appliance
            }
            int status = check(fields);
            reply.put(0x01, new byte[] { (byte) (status >> 8), (byte) status });
            if (command == 0x03 && status == 0)
            {
                configure(fields);
                reply.put(0x02, InetAddress.getByName(get("address")).getAddress());
            }
        }
        else
        {
            return null;
        }
        return new AidpFrame(request.getSequence(), command | 0x80, reply).toBytes();
    }

    /** @return whether the appliance answers a discovery with these fields */
    private boolean discover(Map<Integer, byte[]> fields, Map<Integer, byte[]> reply) throws IOException
    {
        boolean ipv6 = fields.get(0x01) != null && fields.get(0x01)[0] == 6;
        if (ipv6 && get("address6").isEmpty())
        {
            return false;
        }
        InetAddress address = InetAddress.getByName(get(ipv6 ? "address6" : "address"));
        if (ipv6 && fields.get(0x02) != null && !inNetwork(address.getAddress(), fields.get(0x02), fields.get(0x03)[0] & 0xff))
        {
            return false;
        }
        int model = Integer.parseInt(get("model"));
        int modes = Integer.parseInt(get("modes"));
        reply.put(0x01, new byte[] { (byte) (model >> 8), (byte) model });
        reply.put(0x02, mac());
        reply.put(0x03, address.getAddress());
        reply.put(0x04, ipv6 ? new byte[] { (byte) Integer.parseInt(get("prefix")) } : InetAddress.getByName(get("mask")).getAddress());
        reply.put(0x05, InetAddress.getByName(get(ipv6 ? "gateway6" : "gateway")).getAddress());
        reply.put(0x06, get("hostname").getBytes("UTF-8"));
        reply.put(0x07, new byte[] { (byte) (modes >> 8), (byte) modes });
        return true;
    }

    private static boolean inNetwork(byte[] address, byte[] network, int prefixLength)
    {
        for (int bit = 0; bit < prefixLength; bit++)
        {
            int mask = 0x80 >> (bit % 8);
            if ((address[bit / 8] & mask) != (network[bit / 8] & mask))
            {
                return false;
            }
        }
        return true;
    }

    /** @return 0 when the configuration can be taken, else the status that refuses it */
    private int check(Map<Integer, byte[]> fields) throws IOException
    {
        int mode = ((fields.get(0x05)[0] & 0xff) << 8) | (fields.get(0x05)[1] & 0xff);
        if ((mode & Integer.parseInt(get("modes"))) == 0)
        {
            return INVALID_REQUEST;
        }
        String address = InetAddress.getByAddress(fields.get(0x02)).getHostAddress();
        if ((mode == 1 || mode == 4) && m_inUse.contains(address))
        {
            return ADDRESS_IN_USE;
        }
        return 0;
    }

    private void configure(Map<Integer, byte[]> fields) throws IOException
    {
        int mode = ((fields.get(0x05)[0] & 0xff) << 8) | (fields.get(0x05)[1] & 0xff);
        if (mode == 1)
        {
            m_settings.setAttribute("address", InetAddress.getByAddress(fields.get(0x02)).getHostAddress());
            m_settings.setAttribute("mask", InetAddress.getByAddress(fields.get(0x03)).getHostAddress());
            m_settings.setAttribute("gateway", InetAddress.getByAddress(fields.get(0x04)).getHostAddress());
        }
        else if (mode == 4)
        {
            m_settings.setAttribute("address6", InetAddress.getByAddress(fields.get(0x02)).getHostAddress());
            m_settings.setAttribute("prefix", Integer.toString(fields.get(0x03)[0] & 0xff));
            m_settings.setAttribute("gateway6", InetAddress.getByAddress(fields.get(0x04)).getHostAddress());
        }
        else
        {
            // DHCP: the appliance takes the address its network's server leases it
            m_settings.setAttribute(mode == 2 ? "address" : "address6", get(mode == 2 ? "dhcpAddress" : "dhcpAddress6"));
        }
    }

    private byte[] mac()
    {
        String[] parts = get("mac").split(":");
        byte[] mac = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }
}
