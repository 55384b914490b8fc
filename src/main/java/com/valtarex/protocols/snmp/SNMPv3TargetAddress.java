/*
 * Holds the address and request settings for one SNMP target: protocol, IP, port, SNMP version,
 * community, OID list, retry count, timeout and PDU type. Each of the five constructors first
 * assigns the same kind of defaults, with strings from a table, 2 retries, a 4000 ms timeout and
 * PDU type -96. It then overwrites whichever fields it takes as arguments. Getters and setters
 * expose every field afterwards, and toString joins protocol, IP and port with labels from the
 * table.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

public class SNMPv3TargetAddress
{

    /**
     * Package-private like the other string fields below, so classes in this package can read and
     * write them without the accessors.
     */
    String ip;

    String protocol;

    String port;

    ArrayList<String> oid;

    /**
     * The secure subclass keeps its own version field and overrides the accessors, so for that
     * subclass this field only ever holds the constructor default.
     */
    String snmpVersion;
    
    // SNMP public or private community string
    String comunity;

    // Number of times to retry the request
    private int retries;

    // Time to wait for the response (ms)
    private long timeoutMs;

    /**
     * Protected so the secure subclass constructor can set it directly.
     */
    protected int pduType;
    
    /**
     * Filled in array order when the class loads; constructors read different indexes for the same
     * defaults, for example protocol comes from entry 18 in the first constructor and entry 3 in
     * the fourth.
     */
    private static final String[] encodedStrings = new String[] {
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))
    };

    /**
     * Only the IP and OID list come from arguments; protocol, port, version and community come
     * from the string table.
     */
    public SNMPv3TargetAddress(String ipIn, ArrayList<String> oid)
    {
        // Default protocol
        this.protocol = encodedStrings[18];

        this.port = encodedStrings[15];

        this.snmpVersion = encodedStrings[16];

        // Default value
        this.oid = new ArrayList<>();

        // Default
        this.comunity = encodedStrings[17];

        // Every constructor uses 2 retries and a 4000 ms timeout; only the setters change them.
        this.retries = 2;

        this.timeoutMs = 4000;
        
        // Every constructor starts with -96; setPduType or the secure subclass can replace it.
        this.pduType = -96;

        this.ip = ipIn;

        // The passed list is stored by reference in place of the empty default, so addOid later
        // appends to the caller's list, and a null argument leaves oid null.
        this.oid = oid;
    }

    public SNMPv3TargetAddress(String protocolIn, String ipIn,
            ArrayList<String> oid)
    {
        // Default protocol
        this.protocol = encodedStrings[19];

        this.port = encodedStrings[22];

        this.snmpVersion = encodedStrings[20];

        // Default value
        this.oid = new ArrayList<>();

        // Default
        this.comunity = encodedStrings[21];

        this.retries = 2;

        this.timeoutMs = 4000;
        
        this.pduType = -96;

        // Arguments are assigned after the defaults, so they always win; a null argument stores
        // null rather than falling back to a default.
        this.protocol = protocolIn;

        this.ip = ipIn;

        this.oid = oid;
    }

    public SNMPv3TargetAddress(String protocolIn, String ipIn,
            String snmpVersion, ArrayList<String> oid)
    {
        // Default protocol
        this.protocol = encodedStrings[8];

        this.port = encodedStrings[7];

        this.snmpVersion = encodedStrings[9];

        // Default value
        this.oid = new ArrayList<>();

        // Default
        this.comunity = encodedStrings[10];

        this.retries = 2;

        this.timeoutMs = 4000;
        
        this.pduType = -96;

        this.protocol = protocolIn;

        this.ip = ipIn;

        // Unlike the two shorter constructors, this one also takes the SNMP version.
        this.snmpVersion = snmpVersion;

        this.oid = oid;
    }

    public SNMPv3TargetAddress(String protocolIn, String ipIn, String port,
            String snmpVersion, ArrayList<String> oid)
    {
        // Default protocol
        this.protocol = encodedStrings[3];

        this.port = encodedStrings[2];

        this.snmpVersion = encodedStrings[1];

        // Default value
        this.oid = new ArrayList<>();

        // Default
        this.comunity = encodedStrings[0];

        this.retries = 2;

        this.timeoutMs = 4000;
        
        this.pduType = -96;

        this.protocol = protocolIn;

        this.ip = ipIn;

        // The port argument replaces the table default read above; this is the first constructor
        // that lets the caller choose the port.
        this.port = port;

        this.snmpVersion = snmpVersion;

        this.oid = oid;
    }

    public SNMPv3TargetAddress(String protocolIn, String ipIn, String port,
            String snmpVersion, ArrayList<String> oid, String comunityIn)
    {
        // Default protocol
        this.protocol = encodedStrings[13];

        this.port = encodedStrings[11];

        this.snmpVersion = encodedStrings[12];

        // Default value
        this.oid = new ArrayList<>();

        // Default
        this.comunity = encodedStrings[14];

        this.retries = 2;

        this.timeoutMs = 4000;
        
        this.pduType = -96;

        this.protocol = protocolIn;

        this.ip = ipIn;

        this.port = port;

        this.snmpVersion = snmpVersion;

        this.oid = oid;

        // Only this constructor takes a community; all the others keep the table default.
        this.comunity = comunityIn;
    }

    public ArrayList<String> getOid()
    {
        return oid;
    }

    public void setOid(ArrayList<String> oid)
    {
        this.oid = oid;
    }

    /**
     * Appends to whatever list oid holds, which is the caller's own list when one came from a
     * constructor or setOid.
     */
    public void addOid(String oid)
    {
        this.oid.add(oid);
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getSnmpVersion()
    {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion)
    {
        this.snmpVersion = snmpVersion;
    }

    public String getComunity()
    {
        return comunity;
    }

    public void setComunity(String comunity)
    {
        this.comunity = comunity;
    }

    @Override
    public String toString()
    {

        final StringBuilder sb = new StringBuilder();
        // Output order is label, protocol, label, IP, label, port; a null field prints as "null"
        // through string concatenation.
        sb.append(encodedStrings[6]
                + protocol);
        sb.append(encodedStrings[5]
                + ip);
        sb.append(encodedStrings[4]
                + port);
        return sb.toString();
    }

    /**
     * @return the pduType
     */
    public int getPduType()
    {
        return pduType;
    }

    /**
     * @param pduType the pduType to set
     */
    public void setPduType(int pduType)
    {
        this.pduType = pduType;
    }

    /**
     * @return the retries
     */
    public int getRetries()
    {
        return retries;
    }

    /**
     * @param retries the retries to set
     */
    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    /**
     * @return the timeoutMs
     */
    public long getTimeoutMs()
    {
        return timeoutMs;
    }

    /**
     * @param timeoutMs the timeoutMs to set
     */
    public void setTimeoutMs(long timeoutMs)
    {
        this.timeoutMs = timeoutMs;
    }
    
    private static char[] prepareChars(String pdstringIn){
        char[] chars = pdstringIn.toCharArray();
        if(chars.length < 2){
                // Inputs shorter than two chars have their first char XORed with 0x58 before
                // decodeString; longer inputs are returned as they are.
                chars[0] ^= 0x58;
        }
        return chars;
    }

    // Unmasks a string with a repeating five-value XOR key
    private static String decodeString(char[] stringIn){
        int y,z;
        for(z=0, y=stringIn.length; z<y; ++z) {
            int key;
            // Keys repeat every five positions: z = 3 uses 55, and z = 5 wraps back to 42.
            switch (z % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 88;
                    break;
            }
            stringIn[z] = (char)(stringIn[z] ^ key);
        }
        // The array is changed in place, then wrapped and interned so equal entries share one
        // instance.
        return new String(stringIn).intern();
    }


}
