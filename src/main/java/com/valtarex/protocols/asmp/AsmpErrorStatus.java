/*
 * Lists ASMP error status codes in three separate ranges and maps each code to a message. Codes
 * 0x00 to 0x06 cover variable access. Codes 0x0100 to 0x010F cover requests, sessions, login and
 * files, and 0x1000 and 0x1001 cover request timeout and bad reply. getErrorStatusMessage picks
 * one of 26 strings built at class load by the two private helpers: 25 are tied to specific codes
 * and one serves as the fallback for anything else.
 */
package com.valtarex.protocols.asmp;

public class AsmpErrorStatus {
    public static final int NOERROR = 0x00; /*
                                             * No error occurred.
                                             */

    public static final int TOOBIG = 0x01; /*
                                            * The reply would exceed the
                                            * maximum allowed size.
                                            */

    public static final int NOSUCHNAME = 0x02; /*
                                                * Variable name does not exist.
                                                */

    public static final int BADVALUE = 0x03; /*
                                              * The variable value to be set was
                                              * incorrect in relation to its
                                              * size and/or type. Applies to set
                                              * operations only.
                                              */

    public static final int READONLY = 0x04; /*
                                              * The variable to be set is not
                                              * writeable. Applies to set
                                              * operations only.
                                              */

    public static final int GENERR = 0x05; /*
                                            * An error other than those listed
                                            * here occurred.
                                            */

    public static final int NOACCESS = 0x06; /* The variable is not accessible. */

    /**
     * Starting at 0x0100 (256), this range cannot collide with the 0x00 to 0x06 codes above;
     * within it the values run without gaps up to 0x010F (271).
     */
    public static final int INVALID_REQUEST = 0x0100;
    public static final int APPLIANCE_ERROR = 0x0101;
    public static final int OUT_OF_MEMORY = 0x0102;
    public static final int UNKNOWN_USER_PASSWORD = 0x0103;
    public static final int MAX_SESSIONS_ACTIVE = 0x0104;
    public static final int NO_USER_LOGGED_IN = 0x0105;
    public static final int FILE_ALREADY_OPEN_FOR_WRITE = 0x0106;
    public static final int FILE_NOT_OPEN_FOR_WRITE = 0x0107;
    public static final int FILE_ALREADY_OPEN_FOR_READ = 0x0108;
    public static final int FILE_NOT_OPEN_FOR_READ = 0x0109;
    public static final int FILE_NOT_OPEN = 0x010A;
    public static final int FILE_NOT_FOUND = 0x010B;
    public static final int LOCKED_USER = 0x010C;
    public static final int USER_ACCESS_DENIED = 0x010D;
    public static final int AUTH_SERVER_ERROR = 0x010E;
    public static final int BAD_CA_CERT = 0x010F;

    /**
     * The 0x1000 (4096) range sits well clear of both ranges above.
     */
    public static final int REQUEST_TIMEOUT = 0x1000;
    public static final int BAD_REPLY = 0x1001;

    /**
     * Twenty-six strings are built once at class load; their array order is unrelated to code
     * order, and the switch below is the only mapping between them.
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
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(
                    "")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(
                    "")),
            fromXorChars(toXorChars(""))

    };

    /**
     * Every case returns a fixed index from 0 to 25, each used exactly once, so the result is
     * always one of the array's entries.
     */
    public static String getErrorStatusMessage(int status) {
        // Case labels are compile-time constant fields, so each status value can appear only once
        // and maps to exactly one entry.
        switch (status) {
        case NOERROR:
            // A zero status still gets its own message rather than the fallback.
            return messages[20];
        case TOOBIG:
            return messages[23];
        case NOSUCHNAME:
            return messages[16];
        case BADVALUE:
            return messages[14];
        case READONLY:
            return messages[5];
        case GENERR:
            return messages[0];
        case NOACCESS:
            return messages[25];
        case INVALID_REQUEST:
            return messages[7];
        case APPLIANCE_ERROR:
            return messages[8];
        case OUT_OF_MEMORY:
            return messages[11];
        case UNKNOWN_USER_PASSWORD:
            return messages[19];
        case MAX_SESSIONS_ACTIVE:
            return messages[17];
        case NO_USER_LOGGED_IN:
            return messages[22];
        case FILE_ALREADY_OPEN_FOR_WRITE:
            return messages[15];
        case FILE_NOT_OPEN_FOR_WRITE:
            return messages[3];
        case FILE_ALREADY_OPEN_FOR_READ:
            return messages[9];
        case FILE_NOT_OPEN_FOR_READ:
            return messages[12];
        case FILE_NOT_OPEN:
            return messages[13];
        case FILE_NOT_FOUND:
            return messages[10];
        case LOCKED_USER:
            return messages[2];
        case USER_ACCESS_DENIED:
            return messages[21];
        case AUTH_SERVER_ERROR:
            return messages[18];
        case BAD_CA_CERT:
            return messages[4];
        case REQUEST_TIMEOUT:
            return messages[1];
        case BAD_REPLY:
            return messages[6];
        default:
            // Any other value, such as 0x07, 0x0110, 0x1002 or a negative number, gets the shared
            // fallback at index 24.
            return messages[24];
        }
    }

    // First step of decoding an obfuscated string constant
    private static char[] toXorChars(String key) {
        char p[] = key.toCharArray();
        if (p.length < 2) {
            // An input shorter than two characters has its first character XORed with 0x01 before
            // the masking pass.
            p[0] = (char) (((int) p[0]) ^ 0x01);
        }
        return p;
    }

    // Second step of decoding an obfuscated string constant
    private static String fromXorChars(char[] key) {
        // Masks cycle 0x15, 0x2E, 0x7B, 0x67, 0x01 by index modulo 5, applied in place; index 9
        // has remainder 4 and gets 0x01.
        for (int i = 0, n = key.length; i < n; i++) {
            int mask = 0;
            switch (i % 5) {
            case 0:
                mask = 0x15;
                break;
            case 1:
                mask = 0x2E;
                break;
            case 2:
                mask = 0x7B;
                break;
            case 3:
                mask = 0x67;
                break;
            default:
                mask = 0x01;
                break;
            }
            key[i] ^= mask;
        }

        // Interning returns the canonical pooled instance, so equal results share one object.
        return (new String(key)).intern();
    }
}
