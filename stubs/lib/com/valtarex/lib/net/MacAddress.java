/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/** A 48-bit MAC address, written as six hex bytes separated by colons. */
public class MacAddress
{
    private byte[] m_bytes = new byte[6];

    public MacAddress(String text) throws ExceptionInvalidArgument
    {
        String[] parts = text == null ? new String[0] : text.trim().split("[:-]");
        if (parts.length != 6)
        {
            throw new ExceptionInvalidArgument("not a MAC address: " + text);
        }
        for (int i = 0; i < 6; i++)
        {
            if (!parts[i].matches("[0-9A-Fa-f]{1,2}"))
            {
                throw new ExceptionInvalidArgument("not a MAC address: " + text);
            }
            m_bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    public MacAddress(byte[] bytes)
    {
        m_bytes = bytes.clone();
    }

    public byte[] getBytes()
    {
        return m_bytes.clone();
    }

    public String getString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m_bytes.length; i++)
        {
            sb.append(i == 0 ? "" : ":").append(String.format("%02x", m_bytes[i] & 0xff));
        }
        return sb.toString();
    }

    public String toString()
    {
        return getString();
    }
}
