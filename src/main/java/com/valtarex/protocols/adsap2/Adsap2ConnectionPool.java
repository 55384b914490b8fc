/*
 * Holds one process-wide keyed pool of ADSAP2 sessions, configured at class load from system
 * properties with built-in defaults. Borrowers take objects by key through borrowObject, which
 * turns any pooled Adsap2Key into a live session from the shared Adsap2SessionFactory before
 * handing it out. The same factory holds the observers that addObserver and deleteObserver
 * register. Two static maps record which key each client holds and which client keys are marked
 * for clearing, and clearByAddress fills the second from the first by server address.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Singleton keyed pool of ADSAP2 sessions. Pool limits and timings can be
 * overridden through system properties.
 */
public class Adsap2ConnectionPool extends GenericKeyedObjectPool
{
    /**
     * Each limit is read once when the class loads. A property value that does not parse as a
     * number throws NumberFormatException, class initialization fails, and the pool is never
     * built. MAX_ACTIVE bounds the objects lent out per key.
     */
    private static final int MAX_ACTIVE = 
            Integer.parseInt(System.getProperty("Adsap2ConnectionPool.MAX_ACTIVE", Integer.toString(4)));

    private static final int MAX_IDLE = 
        Integer.parseInt(System.getProperty("Adsap2ConnectionPool.MAX_IDLE", Integer.toString(1)));

    /**
     * A negative total, such as the default -1, leaves the pool-wide count unbounded in
     * commons-pool, so only the per-key limit applies.
     */
    private static final int MAX_TOTAL = 
        Integer.parseInt(System.getProperty("Adsap2ConnectionPool.MAX_TOTAL", Integer.toString(-1)));

    /**
     * Works with the blocking exhausted action set in the constructor: a borrower on a full key
     * waits up to this long, 100 ms by default, before the borrow fails.
     */
    private static final long MAX_WAIT_MILLIS = 
        Long.parseLong(System.getProperty("Adsap2ConnectionPool.MAX_WAIT_MILLIS", Long.toString(100L)));

    private static final long TIME_BETWEEN_EVICTION_RUNS_MILLIS = 
        Long.parseLong(System.getProperty("Adsap2ConnectionPool.TIME_BETWEEN_EVICTION_RUNS_MILLIS", Long.toString(10000L)));

    private static final long MIN_EVICTABLE_IDLE_TIME_MILLIS = 
        Long.parseLong(System.getProperty("Adsap2ConnectionPool.MIN_EVICTABLE_IDLE_TIME_MILLIS", Long.toString(60 * 
        1000 * 
        10))); // 10 min, expressed in ms

    private static final int MIN_IDLE = 
        Integer.parseInt(System.getProperty("Adsap2ConnectionPool.MIN_IDLE", Integer.toString(0)));

    private static final int MAX_SESSIONS = 
        Integer.parseInt(System.getProperty("Adsap2ConnectionPool.MAX_SESSIONS", Integer.toString(500)));

    /** Factory that creates the pooled sessions. */
    private static Adsap2SessionFactory sessionFactory = null;

    /** keys are mapped by the connection pool borrower */
    private static HashMap keysByClient = new HashMap();

    /** clients whose keys are to be cleared, mapped to those keys */
    private static HashMap keysToClear = new HashMap();

    /**
     * Declared after every constant and map so that the constructor sees parsed limits and
     * non-null maps, since static initializers run in textual order.
     */
    private static Adsap2ConnectionPool INSTANCE = new Adsap2ConnectionPool();

    private Adsap2ConnectionPool() {
        // The constructor replaces the static factory, so addObserver and deleteObserver act on
        // the factory created here.
        sessionFactory = new Adsap2SessionFactory(null);
        this.setFactory(sessionFactory);
        this.setMaxActive(MAX_ACTIVE); // total per server
        this.setMaxIdle(MAX_IDLE);
        this.setMaxTotal(MAX_TOTAL);
        this.setMaxWait(MAX_WAIT_MILLIS);
        // With all three tests on, the factory validates an object when it is lent, when it comes
        // back, and during each eviction run.
        this.setTestOnBorrow(true);
        this.setTestOnReturn(true);
        this.setTestWhileIdle(true);
        this.setTimeBetweenEvictionRunsMillis(TIME_BETWEEN_EVICTION_RUNS_MILLIS); // 10 seconds

        this.setMinEvictableIdleTimeMillis(MIN_EVICTABLE_IDLE_TIME_MILLIS); // 10 min, expressed in ms

        this.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
    }
    
    public static Adsap2ConnectionPool getInstance()
    {
        return INSTANCE;
    }

    @Override
    public Object borrowObject(final Object key) throws UnknownHostException, IOException, ExceptionRequestFailed,
            Exception
    {
        Object obj = super.borrowObject(key);

        // a pooled key is turned into a live session; on failure the slot is given back
        if (obj instanceof Adsap2Key)
        {
            try {
                obj = sessionFactory.createSession((Adsap2Key)obj);
            } catch (Exception ex) {
                // The exception or error is rethrown unchanged after the slot is released, so
                // callers see the factory's own failure.
                this.returnObject(key, null);
                throw ex;
            } catch (Error er) {
                this.returnObject(key, null);
                throw er;
            }
        }
        
        return obj;
    }

    /**
     * Registers an Observer which will receive a callback when an
     * Adsap2 notification is received.
     * @param obs Observer to register for a callback.
     */
    public static void addObserver(Observer obs)
    {
        sessionFactory.addObserver(obs);
    }
    
    public static void deleteObserver(Observer obs)
    {
        sessionFactory.deleteObserver(obs);
    }

    /**
     * @param server connection hostname or IP address
     */
    public static void clearByAddress(String server)
    {
        // The flag is read once before the loop. If it is nonzero, only the first map entry is
        // examined before the loop stops.
        int abort = Adsap2Message.abortFlag;
        // Iterating under the keysByClient lock keeps other code that holds the same lock from
        // altering the entry set mid-loop.
        synchronized (keysByClient)
        {
            Set<Map.Entry> entrySet = keysByClient.entrySet();
            for (Map.Entry entry : entrySet)
            {
                Adsap2Client client = (Adsap2Client)entry.getKey();
                Adsap2Key key = (Adsap2Key)entry.getValue();
                // Matching uses exact String equality, so a hostname and its IP address count as
                // different servers. A key with a null address would throw NullPointerException
                // here.
                if (key.getAddress().equals(server))
                {
                    keysToClear.put(client, key);
                }
                if (abort != 0)
                {
                    break;
                }
            }
        }
    }

    /**
     * Returns the live map itself, not a copy, so changes the caller makes are seen by
     * clearByAddress.
     */
    static HashMap getKeysByClient()
    {
        return keysByClient;
    }

    static HashMap getKeysToClear()
    {
        return keysToClear;
    }


    // obfuscation methods
    private static char[] toXorChars(final String in)
    {
        char[] inChars = in.toCharArray();
        if (inChars.length == 1)
        {
            inChars[0] ^= 0x03;
        }
        return inChars;
    }

    private static String decodeString(final char[] in)
    {
        char[] out = in;
        int length = in.length;
        int i = 0;
        while (length > i)
        {
            switch (i % 5)
            {
                case 0 :
                    out[i] ^= 55;
                    break;
                case 1 :
                    out[i] ^= 21;
                    break;
                case 2 :
                    out[i] ^= 36;
                    break;
                case 3 :
                    out[i] ^= 24;
                    break;
                default : //case 4
                    out[i] ^= 3;
            }
            i++;
        }
        return new String(out).intern();
    }
    
}
