/*
 * Connects to an SSH server, runs the transport through key exchange, and issues an X.509
 * certificate for the server's RSA public key paired with the local private key from PKIHelper.
 * getSshServerPubKeyCertificate builds preferences with buildSshProperties, prepares the shared
 * random source with seedRandom, then boots an SSH2Transport whose event adapter captures the
 * server key. The two static fields m_randomSeed and m_secureRandom are created lazily and reused
 * across calls without locking, which is why callers must serialize access. Failures are logged
 * rather than thrown, so the caller sees only a null result.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

public class SSHHelper
{
    /**
     * Created on first use by getRandomSeed and then kept for the life of the class; every call to
     * seedRandom reads from this same instance.
     */
    public static RandomSeed m_randomSeed = null;
    /**
     * Built from blocking seed bytes on the first seedRandom call, reseeded on every later call,
     * and handed to each new SSH2Transport.
     */
    public static SecureRandomAndPad m_secureRandom = null;

    /**
     * Connect to the server via SSH and extract the server's public key certificate. This
     * method must be accessed with synchronized() if there is a risk of concurrent access.
     *
     * @param userCertCommonName name used for the generated certificate
     * @param host server hostname
     * @param port server port number
     * @return certificate
     */
    public static X509Certificate getSshServerPubKeyCertificate(String userCertCommonName,
            String host, int port)
    {
        // Declared outside the try so the finally block can disconnect even when boot or key
        // exchange fails part way.
        SSH2Transport ssh2Transport = null;
        Socket socket = null;
        // Stays null unless every step succeeds; this null is what the caller receives on any
        // failure.
        X509Certificate certificate = null;
        try
        {
            // Preferences are rebuilt for each call because the host name is one of their entries.
            SSH2Preferences prefs = new SSH2Preferences(buildSshProperties(host));

            // Must run before the transport is constructed, since on the first call m_secureRandom
            // is still null until seedRandom creates it.
            seedRandom();

            NetworkConnection networkConnection = null;
            Trace.logFine(strings[85], strings[72] + userCertCommonName + strings[77] + host + ""
                    + port);
            networkConnection = NetworkConnection.open(host, port);

            ssh2Transport = new SSH2Transport(networkConnection, prefs, m_secureRandom);
            Trace.logFine(strings[87], strings[81] + userCertCommonName);
            // The adapter receives the transport's events; once key exchange is done its
            // getPublicKey supplies the server key used below.
            HelperSSH2TransportEventAdapter eventAdapter = new HelperSSH2TransportEventAdapter();
            ssh2Transport.setEventHandler(eventAdapter);
            try
            {
                Trace.logFine(strings[97], strings[88]);
                // boot starts the protocol exchange, and waitForKEXComplete blocks until key
                // exchange finishes, so the adapter holds the server key before it is read.
                ssh2Transport.boot();

                Trace.logFine(strings[94], strings[91]);
                ssh2Transport.waitForKEXComplete();

                // combine the server's RSA public key with the local private key
                RSAPublicKey rsaPublicKey = (RSAPublicKey) eventAdapter.getPublicKey();
                // The cast above throws ClassCastException for a non-RSA server key; that, like
                // any other failure here, lands in the inner catch. Rebuilding from modulus and
                // exponent gives a KeyFactory-produced key with the same values.
                RSAPublicKeySpec myPublicKeySpec = new RSAPublicKeySpec(
                        rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
                PublicKey publicKey = KeyFactory.getInstance(strings[75]).generatePublic(
                        myPublicKeySpec);
                KeyPair keyPair = PKIHelper.getKeyPair();
                // The resulting pair holds the server's public key but the locally held private
                // key; both halves go to generateCertificate together with the subject name.
                keyPair = new KeyPair(publicKey, keyPair.getPrivate());
                certificate = PKIHelper.generateCertificate(strings[92] + userCertCommonName,
                        keyPair);
                Trace.logFine(strings[80], strings[93]);
            }
            catch (Exception e)
            {
                // Every exception from boot, key exchange or certificate creation is logged here
                // and swallowed, leaving certificate null.
                Trace.logError(strings[71], strings[82] + userCertCommonName + strings[83]
                        + e.getMessage(), e);
            }
        }
        catch (IOException e1)
        {
            // An IOException from opening the connection ends the method with a logged error and a
            // null result.
            Trace.logError(strings[89], strings[73] + e1.getMessage(), e1);
        }
        finally
        {
            if (ssh2Transport != null)
            {
                // Runs whether or not the certificate was produced, so each transport that was
                // created is shut down before returning.
                ssh2Transport.normalDisconnect(strings[90]);
            }
            else
            {
                try
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                catch (IOException e)
                {
                    Trace.logError(strings[96], strings[95] + e.getMessage(), e);
                }
            }
        }

        return certificate;
    }

    /**
     * Returns a fresh preference table for SSH2Preferences whose keys and values come from the
     * strings table; the server address and the SSH2 package version are the only values computed
     * at run time.
     */
    private static Properties buildSshProperties(String serverAddress)
    {
        Properties prefs = new Properties();

        prefs.put(strings[60], strings[21]);
        prefs.put(strings[6], strings[64]);
        prefs.put(strings[56], strings[42]);
        prefs.put(strings[23], strings[29]);
        prefs.put(strings[33], strings[57]);
        prefs.put(strings[32], strings[62]);
        prefs.put(strings[17], strings[61]);
        prefs.put(strings[50], strings[8]);
        prefs.put(strings[12], "");
        prefs.put(strings[2], "");
        prefs.put(strings[30], SSH2.getPackageVersion(strings[65], 1, 0, strings[53]));
        prefs.put(strings[18], strings[63]);
        prefs.put(strings[48], serverAddress);
        prefs.put(strings[66], strings[67]);
        prefs.put(strings[27], strings[44]);
        prefs.put(strings[41], strings[45]);
        prefs.put(strings[37], strings[31]);
        prefs.put(strings[38], strings[7]);
        prefs.put(strings[15], strings[51]);
        prefs.put(strings[11], strings[25]);
        prefs.put(strings[68], strings[10]);
        prefs.put(strings[26], "");
        prefs.put(strings[52], strings[22]);
        prefs.put(strings[58], strings[39]);
        prefs.put(strings[47], strings[36]);
        prefs.put(strings[14], "");
        prefs.put(strings[54], "");
        prefs.put(strings[9], "");
        prefs.put(strings[40], strings[69]);
        prefs.put(strings[70], strings[35]);
        prefs.put(strings[28], strings[24]);
        prefs.put(strings[4], strings[49]);
        prefs.put(strings[55], strings[5]);
        prefs.put(strings[19], strings[43]);
        prefs.put(strings[16], "");
        prefs.put(strings[59], "");
        prefs.put(strings[46], strings[20]);
        prefs.put(strings[13], strings[34]);

        // One more entry is added only while tracing is enabled, so preferences differ between
        // traced and untraced runs.
        if (Trace.isTraceEnabled())
        {
            prefs.put(strings[3], "");
        }

        return prefs;
    }

    /**
     * On the first call the generator is seeded with 20 blocking bytes. Later calls mix in only as
     * many whole bytes as the seed currently has bits for, capped at 20, and the pad seed is
     * refreshed with 20 bytes every time.
     */
    private static void seedRandom()
    {
        int length = 20;
        byte[] legacySeed;
        RandomSeed randomSeed = getRandomSeed();
        if (m_secureRandom == null)
        {
            legacySeed = randomSeed.getBytesBlocking(length, false);
            m_secureRandom = new SecureRandomAndPad(new SecureRandom(legacySeed));
        }
        else
        {
            // Available bits become whole bytes by integer division: 100 bits give 12 bytes, while
            // 400 bits give 50, which the cap below cuts to 20.
            int len = randomSeed.getAvailableBits() / 8;
            if (len > length)
            {
                len = length;
            }
            m_secureRandom.setSeed(randomSeed.getBytesBlocking(len));
        }
        m_secureRandom.setPadSeed(randomSeed.getBytes(length));
    }

    /**
     * Lazily creates the shared seed source with no locking; concurrent first calls are covered
     * only by the caller-side synchronization the public method asks for.
     */
    private static RandomSeed getRandomSeed()
    {
        if (m_randomSeed == null)
        {
            m_randomSeed = new RandomSeed(strings[1], strings[0]);
        }
        return m_randomSeed;
    }

    /**
     * Rewrites the array in place, XORing each char with a key chosen by its index mod 5: index 0
     * uses 108, 1 uses 101, 2 uses 20, 3 uses 119 and 4 uses 91, so index 7 gets 20. The interned
     * result lets equal entries share one String.
     */
    private static String decode(char chars[])
    {
        // xor each char with a position-dependent key
        for (int i = 0, l = chars.length; i < l; i++)
            switch (i % 5)
            {
            default:
                chars[i] ^= 91;
                break;

            case 3:
                chars[i] ^= 119;
                break;

            case 0:
                chars[i] ^= 108;
                break;

            case 1:
                chars[i] ^= 101;
                break;

            case 2:
                chars[i] ^= 20;
                break;

            }

        return new String(chars).intern();
    }

    /**
     * A string shorter than two chars gets an extra XOR with 0x5B on its first char before decode
     * runs; longer strings pass through unchanged.
     */
    private static char[] decodeChars(String s)
    {
        // convert string to char array
        char chars[] = s.toCharArray();
        // if have only a single char
        if (chars.length < 2)
        {
            // then xor the char with 0x5B
            chars[0] ^= 0x5B;
        }

        return chars;
    }

    /**
     * Filled once during class initialization; every log message, algorithm name and preference
     * key in this class is read from it by index.
     */
    private static final String strings[] = {

    decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars(""))

    };
}
