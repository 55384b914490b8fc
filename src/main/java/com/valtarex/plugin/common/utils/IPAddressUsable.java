/*
 * Decides whether an address string can be used. The string must parse as an IPv4 or IPv6 literal
 * through IPAddressValidation, without a DNS lookup. An IPv6 address counts only when IPv6 support
 * is on. That support is passed in as a flag, or read from the unit's "ipv6Support" extended
 * property. Static helpers give one-shot answers for a raw string.
 */
package com.valtarex.plugin.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class IPAddressUsable {
  private boolean usable = false;
  private IPAddressValidation ipAddressValidation = null;

  public IPAddressUsable(String rawAddress, Map unit) {
    // The unit map must be non-null, since checkIPv6Support reads from it directly.
    this(rawAddress, checkIPv6Support(unit));
  }
  
  public IPAddressUsable(String rawAddress, boolean hasIPv6Support) {
    ipAddressValidation = new IPAddressValidation(rawAddress);
    if (ipAddressValidation.isValid()) {
      usable = true;
      // For example, "fe80::1" is a valid IPv6 literal but becomes unusable when hasIPv6Support is
      // false.
      if (ipAddressValidation.isIpv6() && !hasIPv6Support) {
        usable = false;
      }
    } else {
      usable = false;
    }
  }
  
  //WARNING_UNCHECKED due to POJO data access
  @SuppressWarnings("unchecked")
  private static boolean checkIPv6Support(Map unit) {
    boolean hasIPv6Support = false;
    Map configMap = (Map) unit.get("AvctExtendedProperties");
    if (configMap != null) {
      String ipv6Support = (String)configMap.get("ipv6Support");
      if (ipv6Support != null) {
        // The Boolean string constructor yields true only for "true" in any letter case; any other
        // text gives false.
        hasIPv6Support = new Boolean(ipv6Support);
      }
    }
    return hasIPv6Support;
  }
  
  public static boolean isIPAddressUsable(String rawAddress, boolean hasIPv6Support) {
    return new IPAddressUsable(rawAddress, hasIPv6Support).isUsable();
  }
  
  public static boolean isLinkLocal(String rawAddress) {
    try {
      // A literal is parsed directly, while a host name may trigger a DNS lookup; a name that
      // cannot be resolved returns false.
      InetAddress inetAddress = InetAddress.getByName(rawAddress);
      return inetAddress.isLinkLocalAddress();
    } catch (UnknownHostException ex) {
      return false;
    }
  }
  
  /**
   * Checks only that the string is a valid IPv6 literal, whatever the IPv6 support setting.
   */
  public static boolean isIPv6AddressUsable(String rawAddress) {
    IPAddressValidation v = new IPAddressValidation(rawAddress);
    return v.isIpv6();
  }
  
  public boolean isUsable() {
    return usable;
  }

  public IPAddressValidation getIpAddressValidation() {
    return ipAddressValidation;
  }
}
