/*
 * Defines the ASMP wire vocabulary as constants: the port, marker bytes, fixed field widths, size
 * and sequence limits, command ids, and the field tags and values each command uses. Each reply id
 * is its request id with bit 0x80 set. Field tags restart at 0x01 inside every command, so a tag
 * means something only together with its command id. ASMP_VERSION is the only value computed at
 * class load, through the two private helpers at the end.
 */
package com.valtarex.protocols.asmp;

public class Asmp {
    public static final int ASMP_PORT = 3211;
    /**
     * Because this value comes from a method call, it is not a compile-time constant; it is
     * computed when the class initializes instead of being inlined where it is read.
     */
    public static final String ASMP_VERSION = fromXorChars(toXorChars(
            ""));

    /**
     * Single-byte marker values; FIELD_TERM has the same value, 0xFF, as BROADCAST further down,
     * so the two cannot be told apart by value alone.
     */
    public static final int SOH = 0x01;
    public static final int TERMINATOR = 0x0D;
    public static final int FIELD_TERM = 0xFF;

    /**
     * MAX_SIZE is 256 * 1024 = 262,144 bytes; MAX_SEQUENCE is 65,535, the largest value that fits
     * in the 2-byte sequence field declared below.
     */
    public static final int MAX_SIZE = (256 * 1024);
    public static final int MAX_SEQUENCE = 0xFFFF;

    /**
     * Together the six fixed fields take 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes, on top of any data
     * whose length goes in the 4-byte data length field.
     */
    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    // Commands

    public static final int LOGIN_REQUEST = 0x01;
    /**
     * Reply id equals request id with 0x80 set: 0x01 | 0x80 = 0x81. Every request and reply pair
     * below, from 0x02/0x82 up to 0x31/0xB1, follows the same rule.
     */
    public static final int LOGIN_REPLY = 0x81;

    /**
     * Tag 0x01 stands for the username here but for the status in LOGIN_REPLY, so field parsing
     * must switch on the command id first.
     */
    public static final int LOGIN_REQUEST_FIELD_USERNAME = 0x01;
    public static final int LOGIN_REQUEST_FIELD_PASSWORD = 0x02;

    public static final int LOGIN_REPLY_FIELD_STATUS = 0x01;

    public static final int LOGOUT_REQUEST = 0x02;
    public static final int LOGOUT_REPLY = 0x82;

    public static final int LOGOUT_REPLY_FIELD_STATUS = 0x01;

    public static final int SNMP_GET_REQUEST = 0x10;
    public static final int SNMP_GET_REPLY = 0x90;

    public static final int SNMP_GETNEXT_REQUEST = 0x11;
    public static final int SNMP_GETNEXT_REPLY = 0x91;

    public static final int SNMP_SET_REQUEST = 0x12;
    public static final int SNMP_SET_REPLY = 0x92;

    /**
     * The varbind tag is 0x01 in requests but 0x03 in replies, and the username tag 0x02 in
     * requests matches the error index tag 0x02 in replies.
     */
    public static final int SNMP_REQUEST_FIELD_VARBIND = 0x01;
    public static final int SNMP_REQUEST_FIELD_USERNAME = 0x02;

    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 0x01;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 0x02;
    public static final int SNMP_REPLY_FIELD_VARBIND = 0x03;

    public static final int OPEN_WRITE_REQUEST = 0x20;
    public static final int OPEN_WRITE_REPLY = 0xA0;

    /**
     * Open-write takes three request fields, name, size and type; its reply carries only a status.
     */
    public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME = 0x01;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE = 0x02;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE = 0x03;

    public static final int OPEN_WRITE_REPLY_FIELD_STATUS = 0x01;

    public static final int WRITE_REQUEST = 0x21;
    public static final int WRITE_REPLY = 0xA1;

    /**
     * The block number uses tag 0x01 in the write request but 0x02 in the write reply, where
     * status takes 0x01.
     */
    public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER = 0x01;
    public static final int WRITE_REQUEST_FIELD_BLOCK_DATA = 0x02;

    public static final int WRITE_REPLY_FIELD_STATUS = 0x01;
    public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER = 0x02;

    /**
     * No request field tags are defined for close-write, close-read or logout; only their replies
     * declare a status field.
     */
    public static final int CLOSE_WRITE_REQUEST = 0x22;
    public static final int CLOSE_WRITE_REPLY = 0xA2;

    public static final int CLOSE_WRITE_REPLY_FIELD_STATUS = 0x01;

    public static final int OPEN_READ_REQUEST = 0x23;
    public static final int OPEN_READ_REPLY = 0xA3;

    public static final int OPEN_READ_REQUEST_FIELD_FILENAME = 0x01;

    public static final int OPEN_READ_REPLY_FIELD_STATUS = 0x01;
    public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE = 0x02;

    public static final int READ_REQUEST = 0x24;
    public static final int READ_REPLY = 0xA4;

    /**
     * Read replies echo the block number at tag 0x02 and carry the data at 0x03, after the status
     * at 0x01.
     */
    public static final int READ_REQUEST_FIELD_BLOCK_NUMBER = 0x01;

    public static final int READ_REPLY_FIELD_STATUS = 0x01;
    public static final int READ_REPLY_FIELD_BLOCK_NUMBER = 0x02;
    public static final int READ_REPLY_FIELD_BLOCK_DATA = 0x03;

    public static final int CLOSE_READ_REQUEST = 0x25;
    public static final int CLOSE_READ_REPLY = 0xA5;

    public static final int CLOSE_READ_REPLY_FIELD_STATUS = 0x01;

    public static final int KEEP_ALIVE_REQUEST = 0x26;
    public static final int KEEP_ALIVE_REPLY = 0xA6;

    /**
     * Keep-alive requests carry two fields, interval and timeout, and the reply only a status.
     */
    public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL = 0x01;
    public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT = 0x02;

    public static final int KEEP_ALIVE_REPLY_FIELD_STATUS = 0x01;

    public static final int SESSION_SETUP_REQUEST = 0x30;
    public static final int SESSION_SETUP_REPLY = 0xB0;

    public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE = 0x01;

    public static final int SESSION_SETUP_REPLY_FIELD_STATUS = 0x01;

    /**
     * These are values placed in the connection-type field, not tags, even though they reuse the
     * numbers 0x01 and 0x02.
     */
    public static final int SESSION_SETUP_SSL_CONNECTION = 0x01;
    public static final int SESSION_SETUP_TCP_CONNECTION = 0x02;

    public static final int VERSION_REQUEST = 0x31;
    public static final int VERSION_REPLY = 0xB1;

    public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION = 0x01;

    public static final int VERSION_REPLY_FIELD_STATUS = 0x01;
    public static final int VERSION_REPLY_FIELD_MA_VERSION = 0x02;

    /**
     * BROADCAST has no request partner and does not follow the 0x80 reply rule; it shares the
     * value 0xFF with FIELD_TERM.
     */
    public static final int BROADCAST = 0xFF;

    public static final int BROADCAST_FIELD_TYPE = 0x01;
    public static final int BROADCAST_FIELD_MESSAGE = 0x02;
    public static final int BROADCAST_FIELD_MESSAGE_CODE = 0x03;

    /**
     * A value for the broadcast type field (tag 0x01), not a tag itself.
     */
    public static final int BROADCAST_TYPE_CONN_TERMINATED = 0x01;

    // First step of decoding an obfuscated string constant
    private static char[] toXorChars(String key) {
        char p[] = key.toCharArray();
        if (p.length < 2) {
            // An input shorter than two characters has its first character XORed with 0x56 before
            // the masking pass.
            p[0] = (char) (((int) p[0]) ^ 0x56);
        }
        return p;
    }

    // Second step of decoding an obfuscated string constant
    private static String fromXorChars(char[] key) {
        // Masks cycle 0x2D, 0x5D, 0x30, 0x18, 0x56 by index modulo 5, applied in place; index 6
        // has remainder 1 and gets 0x5D.
        for (int i = 0, n = key.length; i < n; i++) {
            int mask = 0;
            switch (i % 5) {
            case 0:
                mask = 0x2D;
                break;
            case 1:
                mask = 0x5D;
                break;
            case 2:
                mask = 0x30;
                break;
            case 3:
                mask = 0x18;
                break;
            default:
                mask = 0x56;
                break;
            }
            key[i] ^= mask;
        }

        // Interning makes the result the canonical pooled instance for its content.
        return (new String(key)).intern();
    }
}
