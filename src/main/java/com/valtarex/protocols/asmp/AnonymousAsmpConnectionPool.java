/*
 * Keeps one process-wide keyed pool of ASMP sessions on Apache Commons Pool's
 * GenericKeyedObjectPool, with limits and eviction timings read once from system properties when
 * the class loads. The single instance is built eagerly. Its constructor installs an
 * AsmpSessionFactory, which is also kept in a static field so the static observer methods can
 * reach it. When the pool yields a String rather than a session, borrowObject turns it into a
 * session through the factory. If that fails, it returns null under the same key and rethrows.
 */
package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AnonymousAsmpConnectionPool extends GenericKeyedObjectPool {
    /**
     * Each setting is read once at class load from a system property, with the literal shown as
     * the fallback; a non-numeric property value makes parsing throw and class initialization
     * fail.
     */
    private static final int maxActive = Integer
            .parseInt(System.getProperty(fromXorChars(toXorChars("")), Integer.toString(4)));

    private static final int maxIdle = Integer
            .parseInt(System.getProperty(fromXorChars(toXorChars("")), Integer.toString(1)));

    /**
     * The default of -1 leaves the count across all keys unbounded, while maxActive still caps
     * each key at 4 checked-out objects.
     */
    private static final int maxTotal = Integer
            .parseInt(System.getProperty(fromXorChars(toXorChars("")), Integer.toString(-1)));

    /**
     * Combined with the blocking exhausted action set in the constructor, a borrow on a key that
     * already has 4 active objects waits at most 100 ms.
     */
    private static final long maxWait = Long
            .parseLong(System.getProperty(fromXorChars(toXorChars("")), Long.toString(100)));

    private static final long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperty(
            fromXorChars(toXorChars("")), Long.toString(10000)));

    private static final long minEvictableIdleTimeMillis = Long.parseLong(System.getProperty(
            fromXorChars(toXorChars("")), Long.toString(600000)));

    /**
     * Retry count and delay are not used by this class; they are only exposed through the
     * package-private getters further down.
     */
    private static final int borrowRetries = Integer.parseInt(System.getProperty(
            fromXorChars(toXorChars("")), Integer.toString(0)));

    private static final int borrowRetryDelay = Integer.parseInt(System.getProperty(
            fromXorChars(toXorChars("")), Integer.toString(500)));

    private static AsmpSessionFactory sessionFactory = null;

    /**
     * Must stay below the sessionFactory declaration: static initializers run in textual order, so
     * placing it earlier would let the explicit null there overwrite the factory the constructor
     * assigns.
     */
    private static AnonymousAsmpConnectionPool instance = new AnonymousAsmpConnectionPool();

    private AnonymousAsmpConnectionPool() {
        sessionFactory = new AsmpSessionFactory(null);

        setFactory(sessionFactory);

        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setMaxTotal(maxTotal);
        setMaxWait(maxWait);

        // Validation through the factory runs on borrow, on return and during evictor passes, so
        // an object must pass the factory check at each of these points to stay pooled.
        setTestOnBorrow(true);
        setTestOnReturn(true);
        setTestWhileIdle(true);

        // The evictor wakes every 10,000 ms and may drop objects that have sat idle for 600,000 ms
        // (ten minutes) or longer.
        setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

        setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
    }

    public static AnonymousAsmpConnectionPool getInstance() {
        return instance;
    }

    @Override
    public Object borrowObject(Object key) throws UnknownHostException, IOException, Exception {
        Object object = super.borrowObject(key);

        // The pool hands out the address until a session has been created for it
        if (object instanceof String) {
            try {
                object = sessionFactory.createSession((String) object);
            } catch (UnknownHostException uhe) {
                // Returning null under the same key balances the failed borrow before the original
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

    /**
     * Registration goes to the one static factory, so it applies to every session the pool
     * creates, whatever its key.
     */
    public static void addObserver(Observer o) {
        sessionFactory.addObserver(o);
    }

    public static void deleteObserver(Observer o) {
        sessionFactory.deleteObserver(o);
    }

    static int getBorrowRetries() {
        return borrowRetries;
    }

    static int getBorrowRetryDelay() {
        return borrowRetryDelay;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toXorChars(String key) {
        char p[] = key.toCharArray();
        // An input shorter than two characters has its first character XORed with both constants,
        // which together equal 0x7C, before the masking pass.
        if (p.length < 2) {
            p[0] = (char) (((int) p[0]) ^ 0x31 ^ 0x4D);
        }
        return p;
    }

    // Second step of decoding an obfuscated string constant
    private static String fromXorChars(char[] key) {
        // Each character is XORed in place with one of five masks chosen by index modulo 5, so
        // index 7 uses the remainder-2 mask 0x5A and the caller's array is changed.
        for (int i = 0, n = key.length; i < n; i++) {
            int mask = 0;
            switch (i % 5) {
            case 0:
                mask = 0x70;
                break;
            case 1:
                mask = 0x18;
                break;
            case 2:
                mask = 0x5A;
                break;
            case 3:
                mask = 0x15;
                break;
            default:
                mask = 0x7C;
                break;
            }
            key[i] ^= mask;
        }

        // Interning returns the canonical pooled instance for this content, so equal results share
        // one String object.
        return (new String(key)).intern();
    }
}
