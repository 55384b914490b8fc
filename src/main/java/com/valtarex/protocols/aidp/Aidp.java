/*
 * Holds the constants of a discovery protocol: the port, three IPv6 multicast groups, the framing
 * bytes and field widths of a message, and the command and field ids. Each reply id is its request
 * id with 0x80 added, so DISCOVER_REQUEST 0x01 pairs with DISCOVER_REPLY 0x81. Field ids are
 * numbered separately for each command, so the same number names different fields in different
 * commands.
 */
package com.valtarex.protocols.aidp;

public class Aidp
{
	public static final int AIDP_PORT = 3211;
	/**
	 * The three groups share one group id and differ only in the IPv6 scope nibble (2, 8, e), so a
	 * sender picks how far a message reaches by choosing the group.
	 */
	public static final String AIDP_MULTICAST_GROUP_LL = "ff02::1:aa1d"; // link-local group
	public static final String AIDP_MULTICAST_GROUP_OL = "ff08::1:aa1d"; // organization-local group
	public static final String AIDP_MULTICAST_GROUP_GL = "ff0e::1:aa1d"; // global group

	// Protocol Constants
	public static final int READ_TIMEOUT = 10000;
	public static final int SOH = 0x01;
	public static final int TERMINATOR = 0x0D;
	public static final int FIELD_TERM = 0xFF;
	public static final int MAX_SIZE = 8192;
	/**
	 * 65535 is the largest value that fits the 2-byte sequence field (2^16 − 1).
	 */
	public static final int MAX_SEQUENCE = 65535;
	/**
	 * Field widths in bytes, in declaration order: SOH 1, signature 4, sequence 2, command 1, data
	 * length 4 and terminator 1, which is 13 bytes of framing around the data.
	 */
	public static final int SOH_FIELD_LENGTH = 1;
	public static final int SIGNATURE_FIELD_LENGTH = 4;
	public static final int SEQUENCE_FIELD_LENGTH = 2;
	public static final int COMMAND_ID_FIELD_LENGTH = 1;
	public static final int DATA_LENGTH_FIELD_LENGTH = 4;
	public static final int TERMINATOR_FIELD_LENGTH = 1;
	/**
	 * Request commands use ids below 0x80; the matching reply sets the 0x80 bit.
	 */
	public static final int DISCOVER_REQUEST = 0x01;	
	public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 0x01;
	public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 0x02;
	public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 0x03;
	public static final int DISCOVER_REPLY = 0x81;
	public static final int DISCOVER_REPLY_FIELD_MODEL = 0x01;
	public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 0x02;
	public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS = 0x03;
	public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 0x04;
	public static final int DISCOVER_REPLY_FIELD_GATEWAY = 0x05;
	public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 0x06;
	public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 0x07;
	public static final int TEST_IP_REQUEST = 0x02;
	public static final int TEST_IP_REPLY = 0x82;
	public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 0x01;
	public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS = 0x02;
	public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 0x03;
	public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 0x04;
	public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 0x05;
	public static final int TEST_IP_REPLY_FIELD_STATUS = 0x01;
	public static final int SET_IP_REQUEST = 0x03;
	public static final int SET_IP_REPLY = 0x83;
	public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 0x01;
	public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS = 0x02;
	public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 0x03;
	public static final int SET_IP_REQUEST_FIELD_GATEWAY = 0x04;
	public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 0x05;
	public static final int SET_IP_REPLY_FIELD_STATUS = 0x01;
	public static final int SET_IP_REPLY_FIELD_IPADDRESS = 0x02;
	public static final int SET_IP_REPLY_FIELD_HOSTNAME = 0x02;
	/**
	 * The SNMP pair follows the same rule: 0x10 pairs with 0x90 and 0x11 with 0x91.
	 */
	public static final int SNMP_GET_REQUEST = 0x10;
	public static final int SNMP_GET_REPLY = 0x90;
	public static final int SNMP_GETNEXT_REQUEST = 0x11;
	public static final int SNMP_GETNEXT_REPLY = 0x91;
	public static final int SNMP_REQUEST_FIELD_VARBIND = 0x01;
	public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 0x01;
	public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 0x02;
	public static final int SNMP_REPLY_FIELD_VARBIND = 0x03;

	private static char[] decodeToChars(String s){
		  char[] enc = s.toCharArray();
		  if (enc.length == 1) { // -- short strings get an extra XOR on the first character
		   enc[0] = (char)(((int)enc[0]) ^ 3);
		  }
		  return enc;
	}
	/**
	 * XOR is its own inverse, so running a char array through this loop twice with the same keys
	 * gives back the original characters.
	 */
	private static String decodeToString(char[] a) {
		  // -- XOR with a repeating five-value key
		  for (int i = 0, len = a.length; i < len; ++i) { // -- decode
		   int key;
		   // The key cycles 61, 81, 70, 97, 3 by index; for example index 7 gives 7 % 5 = 2, so
		   // key 70.
		   switch (i % 5) {
		   case 0:
			   key = 61;
			   break;
		   case 1:
			   key = 81;
			   break;
		   case 2:
			   key = 70;
			   break;
		   case 3:
			   key = 97;
			   break;
		   default:
			   key = 3;
			   break;
		   }
		   a[i] =
		   (char)(a[i] ^ key);
		  }
		  return
		  (new String(a)).intern();
	}
	
}
