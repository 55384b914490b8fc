/*
 * Holds what discovery reports about one device: model, MAC address, IP address, subnet mask,
 * gateway, hostname, a bit mask of supported address modes and an IPv6 prefix length. The
 * five-argument constructor leaves hostname empty, modes at static IPv4 only and prefix length at
 * 64, while the eight-argument one sets every field. After construction, only the prefix length
 * has a setter, and the is...Supported methods each test one bit of the mode mask.
 */
package com.valtarex.protocols.aidp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

public class AidpDiscoverInfo
{
	private int model;
	MacAddress macAddress;
	IpAddress ipAddress;
	IpAddress subnetMask;
	IpAddress gateway;
	String hostname = "";
	/**
	 * Defaults to static IPv4 only, which is what the five-argument constructor leaves in place.
	 */
	int supportedModes = MODE_STATIC_IPV4;
	int networkPrefixLength = 64;

	/**
	 * Each mode is a separate bit, so modes combine with OR; for example 0x0005 means static IPv4
	 * plus static IPv6.
	 */
	public static final int MODE_STATIC_IPV4 = 0x0001;
	public static final int MODE_DYNAMIC_IPV4 = 0x0002;
	public static final int MODE_STATIC_IPV6 = 0x0004;
	public static final int MODE_DYNAMIC_IPV6 = 0x0008;

	public AidpDiscoverInfo(int model, MacAddress macAddress, 
			IpAddress ipAddress, IpAddress subnetMask, IpAddress gateway)
	{
		this.model = model;
		this.macAddress = macAddress;
		this.ipAddress = ipAddress;
		this.subnetMask = subnetMask;
		this.gateway = gateway;
	}
	public AidpDiscoverInfo(int model, MacAddress macAddress, 
			IpAddress ipAddress, IpAddress subnetMask, IpAddress gateway, 
			String hostname, int networkPrefixLength, int supportedModes)
	{
		this.model = model;
		this.macAddress = macAddress;
		this.ipAddress = ipAddress;
		this.subnetMask = subnetMask;
		this.gateway = gateway;
		this.hostname = hostname;
		this.supportedModes = supportedModes;
		this.networkPrefixLength = networkPrefixLength;
    }
	
	public int getModel()
	{
		return model;
	}
	
	public MacAddress getMacAddress()
	{
		return macAddress;
	}

	public IpAddress getIpAddress()
	{
		return ipAddress;
	}

	public IpAddress getSubnetMask()
	{
		return subnetMask;
	}

	public IpAddress getGateway()
	{
		return gateway;
	}
	
	public String getHostname() {
		return hostname;
	}
		
	public int getSupportedModes() {
		return supportedModes;
	}
	
	public boolean isStaticIpv4Supported() {
		// For example supportedModes 0x0006 gives 0x0006 & 0x0001 = 0, so this returns false while
		// both dynamic IPv4 and static IPv6 checks return true.
		return((supportedModes & MODE_STATIC_IPV4) == MODE_STATIC_IPV4);
	}
	
	public boolean isDyanmicIpv4Supported() {
		return((supportedModes & MODE_DYNAMIC_IPV4) == MODE_DYNAMIC_IPV4);
	}

	public boolean isStaticIpv6Supported() {
		return((supportedModes & MODE_STATIC_IPV6) == MODE_STATIC_IPV6);
	}
	
	public boolean isDyanmicIpv6Supported() {
		return((supportedModes & MODE_DYNAMIC_IPV6) == MODE_DYNAMIC_IPV6);
	}
	
	public void setNetworkPrefixLength(int networkPrefixLength) {
		this.networkPrefixLength = networkPrefixLength;
	}
	
	public int getNetworkPrefixLength() {
		return networkPrefixLength;
	}

}
