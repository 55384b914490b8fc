package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 *Factory for creating ASMP sessions
 */
class AsmpSessionFactory extends Observable implements KeyedPoolableObjectFactory 
{

	private static final String[] strings = {
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars(""))
    };

    /**
	 * Create a new session factory
	 */
	private AsmpSessionFactory() {		
	}
	
    /**
     * Return the key passed in
     * @param key the host requesting the new session
     * @return the key passed in
     */
    public Object makeObject(Object key)
    {
        return key;
    }
    
    /**
     * Creates a new asmp session to the specified host.
     * @param hostName the ip address or hostname of the target to connect
     * @return the new session
     * @throws IOException when there is an error connecting
     * @throws UnknownHostException when the host cannot be found
     */
    public ThreadAsmpSession createSession(String hostName) throws UnknownHostException, IOException
    {
        final ThreadAsmpSession ret = null;
        
        //do it
        Trace.logInfo(strings[4], strings[5]+hostName+"");
        
        InetAddress target = InetAddress.getByName(hostName);
        
        //create the device session
        ThreadAsmpSession session = new ThreadAsmpSession(
            target, 
            false, 
            30000,                                         
            AnonymousAsmpConnectionPool.getBorrowRetries(),           
            AnonymousAsmpConnectionPool.getBorrowRetryDelay());               
        
        //close it on failure
        try
        {
            //start the thread
            if(!session.startSession())
                throw new IOException(strings[6]);
        }
        catch(IOException x)
        {
            closeSession(session);
            throw x;
        }
        
        return session;
    }

    /**
     * Implement destroyObject();
     * @param key the host the session is bound to
     * @param obj the session to destroy
     */
    public void destroyObject(Object key, Object obj)
    {
    	if(obj == null || obj instanceof String)
    		return;
        final ThreadAsmpSession session = (ThreadAsmpSession)obj;
        Trace.logInfo(strings[10],strings[9]+(String)key+"");
        //stop the session
        closeSession(session);
    }

    /**
     * Implement validateObject
     * @param key the host the session is bound to
     * @param obj the session to validate
     * @return true if the session is valid
     */
    public boolean validateObject(Object key, Object obj)
    {
    	if(obj == null || obj instanceof String)
    		return (obj != null);
    	
        //get the session
        final ThreadAsmpSession session = (ThreadAsmpSession)obj;
        
        if(session==null||key==null)
        {
            Trace.logInfo(strings[1],strings[0]);
            return false;
        }//end if
        
        //check the session status
        boolean connected = 2==session.getSessionStatus();
        
        if (!connected)
        {
            Trace.logInfo(strings[2], strings[3]+session.getTargetAddress().getHostAddress()+"");
            
            //notify that the device has disconnected
            notifyObservers(session);
        }//end if
    	
        return connected;
    }

    /**
     * Does not do anything
     * @param key the key to activate the object with
     * @param obj the object to activate
     */
    public void activateObject(Object key, Object obj)
    {
        //nothing to do
    }
    
    /**
     * Clears the username of the session
     * @param key the key the to passivate the object with
     * @param obj the object to passivate
     */
    public void passivateObject(Object key, Object obj)
    {
    	if(obj == null || obj instanceof String)
    		return;
        //get rid of the username
        final ThreadAsmpSession s = (ThreadAsmpSession)obj;
        s.setUsername(null);
    }
    
    /**
     * Encapsulates the observers changed
     * @param obj the object changed
     */
    @Override
    public void notifyObservers(Object obj)
    {
        setChanged();
        super.notifyObservers(obj);
    }

    /**
     * Closes the session
     * @param session the session to close
     */
    private static void closeSession(ThreadAsmpSession session)
    {
        //close the session
        if(session!=null)
            try
            {
                session.logout();
            }
            catch(ExceptionRequestFailed x)
            {
                Trace.logInfo(strings[8],strings[7]);
            }
            finally
            {
                session.stopThread();
            }
    }
    
    private static char[] toScrambledChars(String s) {
        char[] ac = s.toCharArray();

        if(ac.length < 2) {
            ac[0] ^= 0x1;
        }
        return ac; 
    }

    private static String unscrambleString(char[] ac) {
       for (int i = 0, n = ac.length; i < n; i++) {
       switch (i % 5) {
       case 0: ac[i] ^= 0x7e; break;
       case 1: ac[i] ^= 0x58; break;
       case 2: ac[i] ^= 0x2e; break;
       case 3: ac[i] ^= 0x6; break;
       default: ac[i] ^= 0x1; 
       }
       }
       return new String(ac).intern();
    }

}//end class
