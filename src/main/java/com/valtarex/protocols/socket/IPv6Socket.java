/*
 * Opens a client socket to a given address and port as soon as it is constructed. A dotted
 * IPv4-style address is connected directly. An address whose text contains ':' takes the IPv6
 * path: the network interfaces are scanned for a routable local address, the one that best fits
 * the target is chosen, and the socket is bound to it on a random high port before connecting.
 * Connection failures are logged or printed rather than thrown, so callers must check
 * isConnected() themselves. In IPv6 mode getLocalAddress reports the chosen bound address instead
 * of asking the underlying socket.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

/**
 * This class helps to create IPv6 socket
 * 
 * @see java.net.Socket
 */
public class IPv6Socket extends Socket
{
    /**
     * Set to true only after an IPv6 bind and connect succeed; the interface scan also stops once
     * it is true.
     */
    public boolean m_bExit = false;
    IPv6Socket proxySocket = null; 
    InetAddress localAddress=null;
    InetAddress remoteAddress=null;
    /**
     * Local address picked by chooseInterfaceAddress; it stays null when no interface offers a
     * usable candidate.
     */
    InetAddress boundAddress=null;
    int port=22;
    
    /**
     * True once the target address text contains ':'; it selects which branch getLocalAddress
     * uses.
     */
    boolean ipv6Mode = false;
    
    /**
     * Passed to Socket.connect, where 0 means wait without a time limit.
     */
    int connectTimeout = 0;

    /**
     * Leaves the socket unconnected with ipv6Mode false, so getLocalAddress defers to Socket.
     */
    public IPv6Socket() throws IOException{}
    
	public IPv6Socket(InetAddress address, int port, int timeout)
	{
		Trace.logInfo( encodedStrings[4], encodedStrings[2] + address.getHostAddress() + encodedStrings[0]  + port );
        // remoteAddress and port must be set before bindAndConnect, because it and
        // pickClosestAddress read them from the fields.
        this.remoteAddress = address;
        this.port = port;
        this.connectTimeout = timeout;
        SocketAddress socketAddress = new InetSocketAddress(address, port);

        if(address.getHostAddress().indexOf(":" /* IPv6 separator */) != -1){
		    Trace.logInfo( encodedStrings[3], encodedStrings[6] );
		    ipv6Mode = true;
		    bindAndConnect(socketAddress);
		    return;
        }        
        try
        {
            Trace.logInfo( encodedStrings[1], encodedStrings[5] );
            // On failure the exception is only printed and the constructor returns normally with
            // an unconnected socket.
            super.connect(socketAddress, connectTimeout);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }        
	}

	private void bindAndConnect( SocketAddress socketAddress )
	{
	    Trace.logInfo( encodedStrings[21], encodedStrings[19] );
		try {
			//-- Looking through the network interfaces
			for (NetworkInterface netInterface :  Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				try {
					//-- Look for a local address in the current interface
					chooseInterfaceAddress(netInterface);
					
					// The first interface that yields a candidate ends the scan; a later interface
					// with no candidates would not clear boundAddress, since
					// chooseInterfaceAddress assigns it only when it finds addresses.
					if(m_bExit || boundAddress != null)break;
				} catch (IOException e) {throw e;}			
			}

			//-- If address found then attempt to bind and connect
			if(boundAddress!=null){
				try {
					//-- The local port to bind
					int clientPort = randomPort(49152, 51152);
					
					Trace.logInfo( encodedStrings[10], encodedStrings[16] + boundAddress.getHostAddress() + encodedStrings[11] + clientPort );
					
					//-- Binding the local address
					super.bind(new InetSocketAddress(boundAddress, clientPort));
					
					Trace.logInfo(  encodedStrings[18], encodedStrings[9] + boundAddress.getHostAddress() );
					
					InetSocketAddress remoteSocketAddress = new InetSocketAddress(remoteAddress, port);
					
					try {
						//-- Connecting to the remote address
						super.connect(remoteSocketAddress, connectTimeout);
						Trace.logInfo( encodedStrings[20], encodedStrings[13] + remoteAddress.getHostAddress() );
						
						if(isConnected()){
							Trace.logInfo( encodedStrings[15], encodedStrings[17] );
							m_bExit = true;
							
							//-- Assigning the local address
							this.localAddress = boundAddress;
						}
					} catch (IOException e) {throw e;}
				} catch (IOException e) {
					// A bind or connect failure is logged and swallowed, leaving the socket
					// unconnected and localAddress null.
					Trace.logError( encodedStrings[14], encodedStrings[8] + e );
				}
			}			
		} catch (IOException e) {
            Trace.logError( encodedStrings[12], encodedStrings[7] + e );
		}
	}
	
	public IPv6Socket getIPv6Socket()
	{
	    return this;
	}
	
	/**
     * Returns the local address of the socket
     *
     * @return the local address to which the socket is connected
     *
     * @see java.net.Socket#getLocalAddress()
     */
    @Override
    public InetAddress getLocalAddress()
    {
        if ( !ipv6Mode ) 
        {
            Trace.logInfo( encodedStrings[29], encodedStrings[27] );
            return super.getLocalAddress();
        }
        else
        {
            // When no bound address was recorded, for example after a failed connect, an address
            // is resolved from a stored string with port 0 and cached in localAddress for later
            // calls.
            if ( null == localAddress)
            {            
                InetSocketAddress socketAddress = 
                   new InetSocketAddress(encodedStrings[25], 0);
                localAddress =  socketAddress.getAddress();
                Trace.logInfo( encodedStrings[30], encodedStrings[28] );
            }
            Trace.logInfo( encodedStrings[26], encodedStrings[24] + localAddress.getHostAddress() );
            return localAddress;
        }
    }
	
	/**
	 * With this function we choose valid local interface address within in given interface
	 * @param networkInterface
	 * @throws SocketException
	 */
	private void chooseInterfaceAddress(NetworkInterface networkInterface) throws SocketException
	{
        Trace.logInfo( encodedStrings[23], encodedStrings[22] );

        Vector interfaceAddresses = new Vector();
		
		//-- Adding the address to the collection
		for (InetAddress netAddress : Collections.list(networkInterface.getInetAddresses()))
		{
			// Loopback, wildcard and link-local addresses are never candidates.
			if(!netAddress.isLoopbackAddress() &&
			   !netAddress.isAnyLocalAddress() &&
			   !netAddress.isLinkLocalAddress())
			{
			    byte[] ba = netAddress.getAddress();
				//-- unicast address
			    if( ( ba[0] >= 0x20 && ba[0] <= 0x40 )
			        || ( ba[0] == -0x04 ) || ( ba[0] == -0x03 ) )
			    {    
					//-- Adding the address to the collection
                    interfaceAddresses.add( netAddress );
			    }
			}
		}
		
		int length = interfaceAddresses.size();
		if (  length > 0)
		{                                    
		    boundAddress = pickClosestAddress( interfaceAddresses, remoteAddress, networkInterface );
		}   		
	}
    
    private InetAddress pickClosestAddress( Vector addresses, InetAddress targetAddress, NetworkInterface networkInterface)
    {
        // With any null argument it returns an address resolved from a stored string instead of
        // choosing from the list.
        if ( addresses == null || targetAddress == null || networkInterface == null )
        {
            Trace.logInfo( encodedStrings[32], encodedStrings[31] );
            InetSocketAddress socketAddress = 
               new InetSocketAddress(encodedStrings[33], 0);
            return socketAddress.getAddress();
        }
        
        int nMatchChars = 0;
        // Ties and a list with no better match keep index 0, so the first candidate is returned
        // even when every entry was skipped by the hardware check.
        int nMatchedAddress = 0; /* default 0 index */
        
        String strTargetAddr = targetAddress.getHostAddress();
        byte[] baIfaceHardwareAddr = getLastTwoHardwareBytes(networkInterface);
        
        for ( int i=0 ; i < addresses.size() ; ++i)
        {
            int nMatchCount = 0;
            
            InetAddress interfaceInetAddress = (InetAddress)addresses.elementAt( i );
            byte[] ba = interfaceInetAddress.getAddress();
            String strAddress = interfaceInetAddress.getHostAddress();
            
            //we assume the last two bytes are equal
            if ( baIfaceHardwareAddr != null && ( ba[ba.length - 2] != baIfaceHardwareAddr[0] || 
                 ba[ba.length - 1] != baIfaceHardwareAddr[1] ) )
                continue;
            
            // Counts the leading characters that the candidate's text shares with the target's
            // text. For example, with target 2001:db8::1, the candidate 2001:db8::5 shares 10
            // characters and 2001:abc::5 shares 5, so the first wins.
            for ( int j=0; j < strAddress.length() && j < strTargetAddr.length(); ++j )
            {
                if ( strAddress.charAt(j) == strTargetAddr.charAt(j) )
                {
                    nMatchCount++;
                }
                else
                {
                    break;
                }
            }
            
            // A strictly greater count is needed to replace the current best, so among equal
            // counts the earlier candidate wins.
            if ( nMatchCount > nMatchChars )
            {
                nMatchChars = nMatchCount;
                nMatchedAddress = i;
            }                
        }
        
        return (InetAddress)addresses.elementAt( nMatchedAddress );
    }
    
    private byte[] getLastTwoHardwareBytes(NetworkInterface networkInterface)
    {
        byte[] hardwareAddr=null;
        try
        {
            // Returns null if the lookup throws or the interface has no hardware address.
            hardwareAddr = networkInterface.getHardwareAddress();
        }
        catch ( SocketException e )
        {
            e.printStackTrace();
            return null;
        }
        
        int last = hardwareAddr == null ? 0 : hardwareAddr.length;
        
        // With two or more bytes, a new two-byte array holding the last two is returned; otherwise
        // the array from the interface is returned as it is.
        if ( last > 1 )
        {
            byte[] ba = new byte[2];
            ba[0] = hardwareAddr[last-2];
            ba[1] = hardwareAddr[last-1];
            return ba;            
        }
        
        return hardwareAddr;
    }
	
	private int randomPort(int minPort, int maxPort){
		// nextDouble is in [0, 1), so after truncation the result lies in [minPort, maxPort]. For
		// example, 2001 * 0.5 + 49152 = 50152.5, which becomes 50152.
		double dPort = ((maxPort - minPort) + 1) * (new Random().nextDouble()) + minPort;
		return (int)(dPort);
	}

	/**
	 * Code for decoding strings
	 * @param strKey
	 * @return
	 */
    private static char[] toKeyChars(String strKey)
    {
        char[] key = strKey.toCharArray();
        int keySize = key.length;
        if (keySize == 1)
        {
            key[0] ^= 21;
        }
        return key;
    }
	
    private static String decodeString(char[] chars)
    {
        int length = chars.length;
        for (int i = 0; length > i; i++)
        {
            chars[i] = (char) (((int) chars[i])
                            ^ (i % 5 == 0 ? 28
                                            : i % 5 == 1 ? 79
                                                   : i % 5 == 2 ? 34
                                                          : i % 5 == 3 ? 20
                                                                  : 21));
        }
        return new String(chars).intern();
    }

    private static final String[] encodedStrings = {
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars(""))
    };
}
