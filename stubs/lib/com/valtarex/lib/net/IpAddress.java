/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** An IPv4 or IPv6 address given as a literal. */
public class IpAddress
{
    private InetAddress m_address;

    public IpAddress(String literal) throws ExceptionInvalidArgument
    {
        if (literal == null || !literal.matches("[0-9A-Fa-f:.%]+") || literal.indexOf(':') < 0 && !literal.matches("(\\d{1,3}\\.){3}\\d{1,3}"))
        {
            throw new ExceptionInvalidArgument("not an IP address: " + literal);
        }
        try
        {
            m_address = InetAddress.getByName(literal);
        }
        catch (UnknownHostException ex)
        {
            throw new ExceptionInvalidArgument("not an IP address: " + literal);
        }
    }

    /** @return the IPv4 address as an unsigned 32-bit number */
    public static long getLong(String literal) throws ExceptionInvalidArgument
    {
        IpAddress ip = new IpAddress(literal);
        if (!(ip.m_address instanceof Inet4Address))
        {
            throw new ExceptionInvalidArgument("not an IPv4 address: " + literal);
        }
        long value = 0;
        for (byte b : ip.m_address.getAddress())
        {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public boolean equals(Object o)
    {
        return o instanceof IpAddress && ((IpAddress) o).m_address.equals(m_address);
    }

    public int hashCode()
    {
        return m_address.hashCode();
    }

    public String toString()
    {
        return m_address.getHostAddress();
    }
}
