package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

/**
 * Mib access that works through a SnmpPeer.
 * 
 * @see SnmpPeer
 */
public class SnmpMibAccess extends AbstractMibAccess
{
 private SnmpPeer peer;

 /**
  * Starts the snmp service once for the class.
  */
 static
 {
   try
   {
     ThreadSnmpService.startup();
   }
   catch (final SocketException e)
   {
     Trace.logError(unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), e);
   }
 }

 /**
  * Creates the mib access using the specified peer.
  * 
  * @param peer Snmp peer.
  * @see SnmpPeer
  */
 public SnmpMibAccess(SnmpPeer peer)
 {
   this.peer = peer;
 }

 /**
  * (non-Javadoc).
  * 
  * @see AbstractMibAccess#get(VarBindList)
  */
 @Override
 protected SnmpResponse get(VarBindList varBindList)
 {
   return SnmpHelper.get(varBindList, peer);
 }

 /**
  * (non-Javadoc).
  * 
  * @see AbstractMibAccess#getNext(VarBindList)
  */
 @Override
 protected SnmpResponse getNext(VarBindList varBindList)
 {
   return SnmpHelper.getNext(varBindList, peer);
 }

 /**
  * (non-Javadoc).
  * 
  * @see AbstractMibAccess#set(VarBindList)
  */
 @Override
 protected SnmpResponse set(VarBindList varBindList)
 {
   return SnmpHelper.set(varBindList, peer);
 }

 private static char[] unmaskChars(String pdstringIn)
 {
   char[] chars = pdstringIn.toCharArray();
   if (chars.length < 2)
   {
     chars[0] ^= 0x2F;
   }
   return chars;
 }

 /**
  * Unmask a string based on a given pattern of
  * XOR values
  * @param stringIn
  * @return the unmasked string
  */
 private static String unmaskString(char[] stringIn)
 {
   int y, z;
   for (z = 0, y = stringIn.length; z < y; ++z)
   {
     int key;
     switch (z % 5)
     {
       case 0:
         key = 33;
         break;
       case 1:
         key = 84;
         break;
       case 2:
         key = 68;
         break;
       case 3:
         key = 90;
         break;
       default:
         key = 47;
         break;
     }
     stringIn[z] = (char) (stringIn[z] ^ key);
   }
   return new String(stringIn).intern();
 }
}
