/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.ssh2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SSH2KeyFingerprint
{
    private static final String VOWELS = "aeiouy";
    private static final String CONSONANTS = "bcdfghklmnprstvzx";

    /** @return the Bubble Babble encoding of the SHA-1 digest of the key blob, as ssh-keygen -B prints it */
    public static String bubbleBabble(byte[] blob)
    {
        byte[] d;
        try
        {
            d = MessageDigest.getInstance("SHA-1").digest(blob);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException(ex);
        }
        StringBuilder out = new StringBuilder("x");
        int seed = 1;
        int rounds = d.length / 2 + 1;
        for (int i = 0; i < rounds; i++)
        {
            if (i + 1 < rounds || d.length % 2 != 0)
            {
                int b1 = d[2 * i] & 0xff;
                out.append(VOWELS.charAt((((b1 >> 6) & 3) + seed) % 6));
                out.append(CONSONANTS.charAt((b1 >> 2) & 15));
                out.append(VOWELS.charAt(((b1 & 3) + seed / 6) % 6));
                if (i + 1 < rounds)
                {
                    int b2 = d[2 * i + 1] & 0xff;
                    out.append(CONSONANTS.charAt((b2 >> 4) & 15));
                    out.append('-');
                    out.append(CONSONANTS.charAt(b2 & 15));
                    seed = (seed * 5 + b1 * 7 + b2) % 36;
                }
            }
            else
            {
                out.append(VOWELS.charAt(seed % 6));
                out.append(CONSONANTS.charAt(16));
                out.append(VOWELS.charAt(seed / 6));
            }
        }
        return out.append('x').toString();
    }
}
