/*
 * Runs one process-wide keyed pool of ASMP sessions, keyed by AsmpKey, on Apache Commons Pool's
 * GenericKeyedObjectPool. The eager singleton reads its limits from system properties, logs each
 * one, and installs an AsmpSessionFactory2 shared with the static observer methods. borrowObject
 * turns any AsmpKey the pool yields into a session through that factory. Two static maps from
 * ThreadAsmpSession to AsmpKey are shared across the package: sessions, locked on itself, and
 * sessionsToClear, which clearByAddress fills with the entries whose address matches.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AsmpConnectionPool extends GenericKeyedObjectPool {
    /**
     * Twelve strings are built once at class load. The constructor's log calls use each one, in
     * pairs at indices that do not follow array order.
     */
    private static final String messages[] = {

            fromXorChars(toXorChars(
                    "")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(
                    "")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(
                    "")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(
                    "")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(
                    "")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(
                    "")),
            fromXorChars(toXorChars(""))

    };

    /**
     * Each setting comes from a system property with the literal as fallback; a non-numeric value
     * makes parsing throw and class initialization fail.
     */
    private static final int maxActive = Integer
            .parseInt(System.getProperty(fromXorChars(toXorChars("")), Integer.toString(4)));

    private static final int maxIdle = Integer
            .parseInt(System.getProperty(fromXorChars(toXorChars("")), Integer.toString(1)));

    /**
     * With at most 4 active per key and 50 in total, no more than twelve keys can each hold all
     * four at once (12 × 4 = 48).
     */
    private static final int maxTotal = Integer
            .parseInt(System.getProperty(fromXorChars(toXorChars("")), Integer.toString(50)));

    /**
     * Under the blocking exhausted action a borrow waits up to 5000 ms for a free object before
     * the pool gives up.
     */
    private static final long maxWait = Long
            .parseLong(System.getProperty(fromXorChars(toXorChars("")), Long.toString(5000)));

    /**
     * The evictor runs every 5000 ms and may drop objects idle for 60,000 ms or longer.
     */
    private static final long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperty(
            fromXorChars(toXorChars("")), Long.toString(5000)));

    private static final long minEvictableIdleTimeMillis = Long.parseLong(System.getProperty(
            fromXorChars(toXorChars("")), Long.toString(60000)));

    /**
     * Retry count and delay are not used here; they are only exposed through the package-private
     * getters.
     */
    private static final int borrowRetries = Integer.parseInt(System.getProperty(
            fromXorChars(toXorChars("")), Integer.toString(0)));

    private static final int borrowRetryDelay = Integer.parseInt(System.getProperty(
            fromXorChars(toXorChars("")), Integer.toString(500)));

    private static AsmpSessionFactory2 sessionFactory = null;

    /**
     * Maps each ThreadAsmpSession to the AsmpKey it was made for; clearByAddress reads it while
     * holding the map's own lock, so package code reaching it through getSessions should lock the
     * same object.
     */
    private static HashMap sessions = new HashMap();

    /**
     * Has the same shape as sessions and is filled by clearByAddress with the entries whose
     * address matched.
     */
    private static HashMap sessionsToClear = new HashMap();

    /**
     * Declared after the null factory field, both maps, messages and every limit, so all of them
     * are already set when the constructor runs; moving it earlier would let later initializers
     * overwrite or miss values.
     */
    private static AsmpConnectionPool instance = new AsmpConnectionPool();

    private AsmpConnectionPool() {
        sessionFactory = new AsmpSessionFactory2(null);

        setFactory(sessionFactory);

        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setMaxTotal(maxTotal);
        setMaxWait(maxWait);

        // Each current limit is logged as a pair of message entries with the value appended; the
        // borrow retry settings are not logged.
        Trace.logInfo(messages[7], messages[4] + maxActive);
        Trace.logInfo(messages[10], messages[11] + maxIdle);
        Trace.logInfo(messages[8], messages[6] + maxTotal);
        Trace.logInfo(messages[5], messages[2] + maxWait);
        Trace.logInfo(messages[0], messages[9] + timeBetweenEvictionRunsMillis);
        Trace.logInfo(messages[1], messages[3] + minEvictableIdleTimeMillis);

        // The factory validates objects on borrow, on return and during evictor passes.
        setTestOnBorrow(true);
        setTestOnReturn(true);
        setTestWhileIdle(true);

        setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

        setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
    }

    public static AsmpConnectionPool getInstance() {
        return instance;
    }

    @Override
    public Object borrowObject(Object key) throws UnknownHostException, IOException, Exception {
        Object object = super.borrowObject(key);

        // The pool hands out the key until a session has been created for it
        if (object instanceof AsmpKey) {
            try {
                // The factory receives the AsmpKey the pool yielded, not the key passed by the
                // caller.
                object = sessionFactory.createSession((AsmpKey) object);
            } catch (UnknownHostException uhe) {
                // Returning null under the key balances the failed borrow before the original
                // exception is rethrown with its own type.
                returnObject(key, null);
                throw uhe;
            } catch (IOException ioe) {
                returnObject(key, null);
                throw ioe;
            } catch (RuntimeException re) {
                returnObject(key, null);
                throw re;
            } catch (Error e) {
                returnObject(key, null);
                throw e;
            }
        }

        return object;
    }

    public static void addObserver(Observer o) {
        sessionFactory.addObserver(o);
    }

    public static void deleteObserver(Observer o) {
        sessionFactory.deleteObserver(o);
    }

    // Marks every session connected to the given address for clearing
    public static void clearByAddress(String address) {
        // Iterating under the map's lock keeps other holders of that lock from changing it
        // mid-loop, which would otherwise risk a ConcurrentModificationException.
        synchronized (sessions) {
            for (Iterator i = sessions.entrySet().iterator(); i.hasNext();) {
                Map.Entry m = (Map.Entry) i.next();
                ThreadAsmpSession session = (ThreadAsmpSession) m.getKey();
                AsmpKey key = (AsmpKey) m.getValue();

                // Matching entries are only copied into sessionsToClear and stay in sessions.
                // Because put replaces by session, repeating the call for the same address adds no
                // duplicates.
                if (key.getAddress().equals(address)) {
                    sessionsToClear.put(session, key);
                }
            }
        }
    }

    static int getBorrowRetries() {
        return borrowRetries;
    }

    static int getBorrowRetryDelay() {
        return borrowRetryDelay;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers are seen by
     * clearByAddress.
     */
    static HashMap getSessions() {
        return sessions;
    }

    static HashMap getSessionsToClear() {
        return sessionsToClear;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toXorChars(String key) {
        char p[] = key.toCharArray();
        if (p.length < 2) {
            // An input shorter than two characters has its first character XORed with 0x0A and
            // 0x65, which combine to 0x6F.
            p[0] = (char) (((int) p[0]) ^ 0x0A ^ 0x65);
        }
        return p;
    }

    // Second step of decoding an obfuscated string constant
    private static String fromXorChars(char[] key) {
        // Masks cycle 0x25, 0x2C, 0x07, 0x69, 0x6F by index modulo 5, applied in place; index 3
        // gets 0x69.
        for (int i = 0, n = key.length; i < n; i++) {
            int mask = 0;
            switch (i % 5) {
            case 0:
                mask = 0x25;
                break;
            case 1:
                mask = 0x2C;
                break;
            case 2:
                mask = 0x07;
                break;
            case 3:
                mask = 0x69;
                break;
            default:
                mask = 0x6F;
                break;
            }
            key[i] ^= mask;
        }

        // Interning makes equal results share one canonical String instance.
        return (new String(key)).intern();
    }
}
