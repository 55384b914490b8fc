/*
 * Parses an address string and records whether it is valid, its family (IPv4 or IPv6), the
 * resolved InetAddress and its textual host address. By default only IPv4 and IPv6 literals are
 * accepted. Any other string is turned away by throwing UnknownHostException inside the
 * constructor, which is caught and marks the address invalid. With executeDNSLookup set, host
 * names are resolved as well.
 */
package com.valtarex.plugin.common.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import sun.net.util.IPAddressUtil;

public class IPAddressValidation {
    private String rawAddress = null;
    private String address = null;
    private InetAddress inetAddress = null;
    
    /**
     * Starts true and is cleared only when parsing fails, so an empty string stays valid.
     */
    private boolean valid = true;
    private boolean ipv6 = false;
    private boolean ipv4 = false;
    
    public IPAddressValidation(String rawAddress) {
      this(rawAddress, false);
    }

    public IPAddressValidation(String rawAddress, boolean executeDNSLookup) {
        this.rawAddress = rawAddress;
        // An empty string skips parsing, leaving valid true, neither family flag set and address
        // null; a null string throws NullPointerException here.
        if (rawAddress.length() > 0) {
            try {
                if (!executeDNSLookup && 
                    !IPAddressUtil.isIPv4LiteralAddress(rawAddress) && 
                    !IPAddressUtil.isIPv6LiteralAddress(rawAddress)) {
                  // Routes a non-literal into the same catch block that a failed lookup uses.
                  throw new UnknownHostException(rawAddress);
                }
                inetAddress = InetAddress.getByName(rawAddress);
                // getHostAddress gives a normalised form; for example, raw "::1" becomes
                // "0:0:0:0:0:0:0:1".
                address = inetAddress.getHostAddress();
                if (inetAddress instanceof Inet4Address) {
                    ipv4 = true;
                } else if (inetAddress instanceof Inet6Address) {
                    ipv6 = true;
                } else {
                    valid = false;
                }
            } catch (UnknownHostException e) {
                valid = false;
            }
        }
    }

    public String getAddress() {
      return address;
    }
  
    public String getRawAddress() {
        return rawAddress;
    }
  
    public InetAddress getInetAddress() {
        return inetAddress;
    }
  
    public boolean isValid() {
        return valid;
    }
  
    public boolean isIpv6() {
        return ipv6;
    }
  
    public boolean isIpv4() {
        return ipv4;
    }
}
