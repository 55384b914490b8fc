/*
 * A periodic task that asks its Adsap2Server to run an idle check on each tick of the
 * ThreadContinuous base, skipping the check while suspended. suspendThread and resumeThread log a
 * message and flip a flag, so the thread keeps ticking but does no work while suspended. The log
 * texts come from a static table built at class load by two private helpers that XOR characters
 * with fixed keys.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

class Adsap2ServerTask extends ThreadContinuous {
   final Adsap2Server server;

   /**
    * Volatile so that a change made by the thread calling suspendThread or resumeThread is seen by
    * the task thread on its next tick.
    */
   private volatile boolean suspended = false;
   private static final String[] encodedStrings = {
      decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
      decodeToString(decodeToChars("")), decodeToString(decodeToChars(""))
   };

   Adsap2ServerTask(Adsap2Server server, long interval) {
      super(interval);
      this.server = server;
   }

   protected void performTask() {
      // The flag is read only at the start of a tick, so a check already under way still finishes
      // after suspendThread returns.
      if (!suspended) {
         Adsap2Server.runIdleCheck(this.server);
      }
   }

   public void suspendThread() {
      Trace.logInfo(encodedStrings[3], encodedStrings[2]);
      suspended = true;
   }

   public void resumeThread() {
      Trace.logInfo(encodedStrings[0], encodedStrings[1]);
      suspended = false;
   }

   /**
    * Only a one-character input has its character XORed with 109 here; longer inputs pass through
    * unchanged to decodeToString.
    */
   private static char[] decodeToChars(String s) {
      char[] enc = s.toCharArray();
      if (enc.length == 1) {
         enc[0] = (char) (((int) enc[0]) ^ 109);
      }
      return enc;
   }

   private static String decodeToString(char[] a) {
      for (int i = 0, len = a.length; i < len; i++) {
         int key;
         // The key repeats every five positions: index 0 uses 77, index 1 uses 61, and index 5
         // uses 77 again.
         switch (i % 5) {
            case 0:
               key = 77;
               break;
            case 1:
               key = 61;
               break;
            case 2:
               key = 124;
               break;
            case 3:
               key = 113;
               break;
            default:
               key = 109;
               break;
         }
         a[i] = (char) (a[i] ^ key);
      }
      return (new String(a)).intern();
   }
}
