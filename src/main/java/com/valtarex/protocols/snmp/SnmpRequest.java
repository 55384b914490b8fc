/*
 * Holds one SNMP request (address, community, timeout, retries and variable bindings) together
 * with the result state filled in later. The constructor and setNewVarBindList each take a fresh
 * id from a counter shared by all instances. setResponse replaces the bindings with those of the
 * GetResponse and marks a response as available. getErrorStatusMessage turns the status and index
 * into text, and ThreadSnmpService sets status 101 on requests it cannot pass to a running service
 * thread.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * Describes a request for an SNMP operation.
 * 
 */
public class SnmpRequest
{
    protected InetAddress m_addr;

    protected String m_szCommunity;

    protected int m_nTimeout;

    protected int m_nRetries;

    /**
     * Holds the outgoing bindings until setResponse swaps in the response's list.
     */
    protected VarBindList m_vblist;

    protected int m_nRequestType;

    protected int m_nRequestId;

    protected int m_nErrorStatus;

    protected int m_nErrorIndex;

    /**
     * False until setResponse runs; reset by setNewVarBindList.
     */
    protected boolean m_bResponse;

    protected String m_szUsername = null;
    
    /**
     * Nine messages built at class load by unmaskString; getErrorStatusMessage picks one per
     * status code.
     */
    private static final String[] errorMessages = {unmaskString(toMaskedChars("")),
		unmaskString(toMaskedChars("")),unmaskString(toMaskedChars("")),
		unmaskString(toMaskedChars("")),unmaskString(toMaskedChars("")),
			unmaskString(toMaskedChars("")),unmaskString(toMaskedChars("")),
				unmaskString(toMaskedChars("")),unmaskString(toMaskedChars(""))
    };

    public SnmpRequest(VarBindList vblist, InetAddress addr, String sCommunity,
            int nRequestType, int timeout, int retries)
    {
        m_addr          = addr;
        m_vblist        = vblist;
        m_szCommunity   = sCommunity;
        m_nTimeout      = timeout;
        m_nRetries      = retries;
        m_nRequestType  = nRequestType;
        // Every new request takes the next id, so no two instances created by this class share
        // one.
        m_nRequestId    = allocateRequestId();
        m_nErrorStatus  = 0;
        m_nErrorIndex   = 0;
        m_bResponse     = false;

    }

    public int getErrorStatus()
    {
        return m_nErrorStatus;
    }

    /**
     * Codes 0 to 5 are the SNMPv1 error-status range; codes 2 to 5 and any unknown code have the
     * error index appended, so status 3 with index 2 yields errorMessages[4] followed by "2".
     * Codes 100 and 101 are this library's own values.
     */
    public String getErrorStatusMessage()
    {
        switch (m_nErrorStatus)
        {
        case 0:
            return errorMessages[2];
        case 1:
            return errorMessages[6];
        case 2:
            return errorMessages[0] + m_nErrorIndex;
        case 3:
            return errorMessages[4] + m_nErrorIndex;
        case 4:
            return errorMessages[7] + m_nErrorIndex;
        case 5:
            return errorMessages[8] + m_nErrorIndex;
        case 100:
            return errorMessages[5];
        case 101:
            return errorMessages[3];
        default:
            return errorMessages[1] + m_nErrorIndex;
        }
    }

    public void setErrorStatus(int nErrorStatus)
    {
        m_nErrorStatus = nErrorStatus;
    }

    public int getErrorIndex()
    {
        return m_nErrorIndex;
    }

    public void setErrorIndex(int nErrorIndex)
    {
        m_nErrorIndex = nErrorIndex;
    }

    public VarBindList getVarBindList()
    {
        return m_vblist;
    }

    public String getCommunity()
    {
        return m_szCommunity;
    }

    public InetAddress getAddress()
    {
        return m_addr;
    }

    public int getRequestId()
    {
        return m_nRequestId;
    }

    public int getRequestType()
    {
        return m_nRequestType;
    }

    public void setRequestType(int nRequestType)
    {
        m_nRequestType = nRequestType;
    }

    public int getTimeout()
    {
        return m_nTimeout;
    }

    public int getRetries()
    {
        return m_nRetries;
    }

    /**
     * Prepares the same object for resending: a new id, cleared error status and index, and no
     * response.
     */
    public void setNewVarBindList(VarBindList varBindList)
    {
        m_nRequestId   = allocateRequestId();
        m_nErrorStatus = 0;
        m_nErrorIndex  = 0;
        m_bResponse    = false;
        m_vblist       = varBindList;  
    }
    
    /**
     * Overwrites the request's bindings, so the original list is no longer reachable from this
     * object.
     */
    public void setResponse(GetResponse response)
    {
        m_nErrorStatus = response.getErrorStatus();
        m_nErrorIndex  = response.getErrorIndex();
        m_vblist       = response.getVarBindList();
        m_bResponse    = true;
    }
    
    public boolean isResponseAvailable()
    {
        return m_bResponse;
    }

    public String getUsername()
    {
		return m_szUsername;
	}

	public void setUsername(String username)
	{
		m_szUsername = username;
	}

	/**
	 * Synchronized on the class so concurrent constructors never receive the same id; ids start at
	 * 0 and rise by one per call.
	 */
	private static synchronized int allocateRequestId()
    {
        return nextRequestId++;
    }
	
	private static int nextRequestId = 0;
	
    /**
     * Single-character input has its first char XORed with 77; longer input is returned as its
     * char array unchanged.
     */
    private static char[] toMaskedChars(String s)
    {
        char[] cc = s.toCharArray();
        if (cc.length < 2)
        {
            cc[0] = (char) (cc[0] ^ 77);
        }
        return cc;
    }

    /**
     * XORs each char in place with a key picked by its index mod 5, then returns the interned
     * string.
     */
    private static String unmaskString(char[] cc)
    {
        int len = cc.length;
        for (int i = 0; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    cc[i] = (char) (cc[i] ^ 70);
                    break;
                case 1:
                    cc[i] = (char) (cc[i] ^ 43);
                    break;
                case 2:
                    cc[i] = (char) (cc[i] ^ 32);
                    break;
                case 3:
                    cc[i] = (char) (cc[i] ^ 61);
                    break;
                default:
                    cc[i] = (char) (cc[i] ^ 77);
                    break;
            }
        }
        return new String(cc).intern();
    }
}
