package com.valtarex.protocols.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Provides an easy-to-use SNMP interface. This is a singleton class.
 * 
 */
public class ThreadSnmpService
{
    public static final int SNMP_REQUEST_PORT = 161;
    public static final int SNMP_TRAP_PORT = 162;
    public static final int MAX_DATAGRAM = 8192;

    private static DatagramSocket socket;
    private static volatile SnmpRequestManager thread;

    private static final String timeoutProperty = System.getProperty(unmaskString(toMaskedChars("")));
    private static final long timeoutMillis = (timeoutProperty != null) ? Long.parseLong(timeoutProperty) : 1000;
    private static ThreadSnmpService instance = new ThreadSnmpService();

    public static ThreadSnmpService getInstance()
    {
        return instance;
    }

    /**
     * Starts the snmp service. Only one service thread can exist for this
     * class at a time. If the service is already started, this method will do
     * nothing.
     * 
     * @exception SocketException if an error occurs with the socket layer.
     */
    public static synchronized void startup() throws SocketException
    {
        if (getInstance().thread == null)
        {
            getInstance().thread = new SnmpRequestManager(null);
        }
    }

    /**
     * Stops the snmp service. Only one service thread can exist for this class
     * at a time. If the service is already stopped, this method will do
     * nothing.
     */
    public static synchronized void shutdown()
    {
        if (getInstance().thread != null)
        {
            SnmpRequestManager kptmp = getInstance().thread;
            getInstance().thread = null;
            try
            {
                kptmp.stopThreadAndWait(8000L);
            }
            catch (Exception e)
            {

            }
        }
        return;
    }

    /**
     * Hands the SNMP request to the service thread. This request object is not
     * allowed to be modified up until this request fails or succeeds.
     * 
     * @param snmpRequest SnmpRequest object associated with the specified
     *            address, community, and variable bindings.
     * @return boolean Returns the result of the request. If the service is
     *         stopped, the error status of the request is set and false is
     *         returned.
     */
    public boolean request(SnmpRequest snmpRequest)
    {
        SnmpRequestManager manager = getInstance().thread;
        if (manager == null)
        {
            snmpRequest.setErrorStatus(101);
            return false;
        }
        return manager.request(snmpRequest);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Access method
    // //////////////////////////////////////////////////////////////////////////
    static DatagramSocket setSocket(DatagramSocket socket1)
    {
        socket = socket1;
        return socket1;
    }

    static DatagramSocket getSocket()
    {
        return socket;
    }

    static long getTimeoutMillis()
    {
        return timeoutMillis;
    }

    private static char[] toMaskedChars(String s)
    {
        char[] cc = s.toCharArray();
        if (cc.length < 2)
        {
            cc[0] = (char) (cc[0] ^ 18);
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
                    cc[i] = (char) (cc[i] ^ 109);
                    break;
                case 1:
                    cc[i] = (char) (cc[i] ^ 30);
                    break;
                case 2:
                    cc[i] = (char) (cc[i] ^ 50);
                    break;
                case 3:
                    cc[i] = (char) (cc[i] ^ 114);
                    break;
                default:
                    cc[i] = (char) (cc[i] ^ 18);
                    break;
            }
        }
        return new String(cc).intern();
    }

    /**
     * Create a new ThreadSnmpService object. For internal use only. Use
     * getInstance() instead.
     */
    private ThreadSnmpService()
    {
    }

}
