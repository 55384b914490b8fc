package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * This class is used to collect and return the information about the Managed
 * Device: the community string, address, SNMP version, SNMPv3 User name etc.
 * 
 */

public class SnmpPeer
{
    public static final String DEFAULT_COMMUNITY = System.getProperty(
            unmaskString(toMaskedChars("")), unmaskString(toMaskedChars("")));
    public static final int DEFAULT_RETRIES = Integer.parseInt(System.getProperty(
            unmaskString(toMaskedChars("")), Integer.toString(2)));
    private static final int defaultTimeout = Integer.parseInt(System.getProperty(
            unmaskString(toMaskedChars("")), Integer.toString(8000)));
    /** Request timeout in milliseconds */
    private int timeout = defaultTimeout;

    /** Request retry count */
    private int retryCount = DEFAULT_RETRIES;

    /** Community String for SNMP v1, v2c */
    private String community = DEFAULT_COMMUNITY;

    private String writeCommunity = null;

    /** Managed Device IP address **/
    private InetAddress address;

    private SnmpPeer$enumSNMPversion snmpVersion = SnmpPeer$enumSNMPversion.v1;

    /** SNMP v3 Security Level **/
    private SnmpPeer$enumSNMPv3SecurityLevel v3SecurityLevel;

    /** SNMP v3 User Name **/
    private String v3UserName;

    private String v3SecurityName;

    /**
     * SNMP v3 Authentication Password: This password will be used in SNMP v3 if
     * the security level is going to use authentication
     **/
    private String v3AuthPassword;

    /**
     * SNMP v3 Privacy Password: This password will be used in SNMP v3 if the
     * security level is going to use privacy
     **/
    private String v3PrivPassword;

    /**
     * SNMP v3 Authentication Type: This will decide the security algorithm
     * which the SNMP v3 will use for authentication
     **/
    private SnmpPeer$enumSNMPv3AuthType v3AuthType;

    /**
     * SNMP v3 Privacy Type: This specifies the privacy algorithm to be used
     * when sending PDUs over the network
     **/
    private SnmpPeer$enumSNMPv3PrivType v3PrivType;

    /**
     * Create a Peer object.
     */
    public SnmpPeer(InetAddress address)
    {
        this.address = address;
    }

    /**
     * Gets the request timeout, in milliseconds.
     * 
     * @return Request timeout value for requests created by this peer.
     */
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Sets the request timeout, in milliseconds.
     * 
     * @param timeout Request timeout value for requests created by this peer.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Retrieves the retry count for this peer object.
     * 
     * @return Current retry count.
     */
    public int getRetryCount()
    {
        return retryCount;
    }

    /**
     * Set the number of times that a request will be resent. Default is 2.
     * 
     * @param retryCount The number of retransmissions that will be attempted.
     */
    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    /**
     * Gets the SNMP community string used for accessing the peer SNMP Agent.
     * 
     * @return Community string name used in the SNMP packets sent to the peer.
     */
    public String getCommunity()
    {
        return community;
    }

    /**
     * Set the SNMP community. This method allows you to set the community name
     * that is used in outgoing SNMP request packets for this peer.
     * 
     * @param community Community name
     */
    public void setCommunity(String community)
    {
        this.community = community;
    }

    /**
     * Gets the SNMP community string used for write accessing the peer SNMP
     * Agent. Falls back to the read community if none is set.
     * 
     * @return Community string name used in the SNMP packets sent to the peer.
     */
    public String getWriteCommunity()
    {
        if (writeCommunity != null) return writeCommunity;
        return community;
    }

    /**
     * Set the SNMP write community. This method allows you to set the community
     * name that is used for write access to this peer.
     * 
     * @param writeCommunity Write community name
     */
    public void setWriteCommunity(String writeCommunity)
    {
        this.writeCommunity = writeCommunity;
    }

    /**
     * Gets the InetAddress of the peer.
     * 
     * @return Address of peer.
     */
    public InetAddress getAddress()
    {
        return address;
    }

    /**
     * Sets the InetAddress of the peer.
     * 
     * @param address Address of peer.
     */
    public void setAddress(InetAddress address)
    {
        this.address = address;
    }

    /**
     * Gets the SNMPv3 agent's security level.
     * 
     * @return the SNMPv3 security level
     */
    public SnmpPeer$enumSNMPv3SecurityLevel getV3SecurityLevel()
    {
        return v3SecurityLevel;
    }

    /**
     * Specifies the security level of the SNMPv3 agent
     * 
     * @param v3SecurityLevel V3 Security level
     */
    public void setV3SecurityLevel(SnmpPeer$enumSNMPv3SecurityLevel v3SecurityLevel)
    {
        this.v3SecurityLevel = v3SecurityLevel;
    }

    public String getV3UserName()
    {
        return v3UserName;
    }

    public void setV3UserName(String v3UserName)
    {
        this.v3UserName = v3UserName;
    }

    public String getV3SecurityName()
    {
        return v3SecurityName;
    }

    public void setV3SecurityName(String v3SecurityName)
    {
        this.v3SecurityName = v3SecurityName;
    }

    public String getV3AuthPassword()
    {
        return v3AuthPassword;
    }

    public void setV3AuthPassword(String v3AuthPassword)
    {
        this.v3AuthPassword = v3AuthPassword;
    }

    public String getV3PrivPassword()
    {
        return v3PrivPassword;
    }

    public void setV3PrivPassword(String v3PrivPassword)
    {
        this.v3PrivPassword = v3PrivPassword;
    }

    public SnmpPeer$enumSNMPv3AuthType getV3AuthType()
    {
        return v3AuthType;
    }

    public void setV3AuthType(SnmpPeer$enumSNMPv3AuthType v3AuthType)
    {
        this.v3AuthType = v3AuthType;
    }

    public SnmpPeer$enumSNMPversion getSnmpVersion()
    {
        return snmpVersion;
    }

    public void setSnmpVersion(SnmpPeer$enumSNMPversion snmpVersion)
    {
        this.snmpVersion = snmpVersion;
    }

    public SnmpPeer$enumSNMPv3PrivType getV3PrivType()
    {
        return v3PrivType;
    }

    public void setV3PrivType(SnmpPeer$enumSNMPv3PrivType v3PrivType)
    {
        this.v3PrivType = v3PrivType;
    }

    private static char[] toMaskedChars(String s)
    {
        char[] cc = s.toCharArray();
        if (cc.length < 2)
        {
            cc[0] = (char) (cc[0] ^ 99);
        }
        return cc;
    }

    private static String unmaskString(char[] cc)
    {
        int len = cc.length;
        for (int i = 0; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    cc[i] = (char) (cc[i] ^ 41);
                    break;
                case 1:
                    cc[i] = (char) (cc[i] ^ 68);
                    break;
                case 2:
                    cc[i] = (char) (cc[i] ^ 116);
                    break;
                case 3:
                    cc[i] = (char) (cc[i] ^ 119);
                    break;
                default:
                    cc[i] = (char) (cc[i] ^ 99);
                    break;
            }
        }
        return new String(cc).intern();
    }
}
