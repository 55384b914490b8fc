/*
 * Lets threads block until a startup signal and an execution signal arrive, using two one-way
 * flags guarded by this object's monitor. Waiters loop on wait() until their flag is set, and the
 * two completion methods set a flag and call notifyAll. Signalling execution also marks startup
 * done, so a startup waiter is released even when startup was never reported. Interrupts are
 * logged and swallowed, so only a completion call ends a wait.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

class CompletionMonitor
{
    final Adsap2Server server;
    /**
     * Set to true by startupComplete or executionComplete and never cleared.
     */
    private boolean startupDone;
    /**
     * Set to true only by executionComplete and never cleared.
     */
    private boolean executionDone;
    
    public CompletionMonitor(final Adsap2Server server) {
        this.server = server;
        this.startupDone = false;
        this.executionDone = false;
    }
    
    public synchronized void waitUntilStartupComplete() {
        Trace.logInfo(CompletionMonitor.encodedStrings[16], CompletionMonitor.encodedStrings[17]);
        // The flag is re-checked after every wakeup because notifyAll wakes waiters of both kinds,
        // and a wakeup can happen with no notify at all.
        while (!this.startupDone) {
            try {
                Trace.logInfo(CompletionMonitor.encodedStrings[10], CompletionMonitor.encodedStrings[14]);
                this.wait();
            }
            catch (InterruptedException e) {
                // The interrupt is not passed on, so the loop goes back to waiting.
                Trace.logInfo(CompletionMonitor.encodedStrings[15], CompletionMonitor.encodedStrings[12]);
            }
        }
        Trace.logInfo(CompletionMonitor.encodedStrings[11], CompletionMonitor.encodedStrings[13]);
    }
    
    public synchronized void waitUntilExcecutionComplete() {
        Trace.logInfo(CompletionMonitor.encodedStrings[6], CompletionMonitor.encodedStrings[2]);
        // Same pattern as the startup wait: only executionComplete can end this loop.
        while (!this.executionDone) {
            try {
                Trace.logInfo(CompletionMonitor.encodedStrings[5], CompletionMonitor.encodedStrings[7]);
                this.wait();
            }
            catch (InterruptedException e) {
                Trace.logInfo(CompletionMonitor.encodedStrings[3], CompletionMonitor.encodedStrings[9]);
            }
        }
        Trace.logInfo(CompletionMonitor.encodedStrings[4], CompletionMonitor.encodedStrings[8]);
    }
    
    public synchronized void startupComplete() {
        Trace.logInfo(CompletionMonitor.encodedStrings[1], CompletionMonitor.encodedStrings[0]);
        this.startupDone = true;
        // Wakes every waiting thread; each one re-checks its own flag, so execution waiters go
        // back to waiting.
        this.notifyAll();
    }
    
    public synchronized void executionComplete() {
        Trace.logInfo(CompletionMonitor.encodedStrings[21], CompletionMonitor.encodedStrings[20]);
        // Reaching execution completion before startup is logged as an error, then startup is
        // forced so startup waiters do not block forever.
        if (!this.startupDone) {
            Trace.logError(CompletionMonitor.encodedStrings[18], CompletionMonitor.encodedStrings[19]);
            this.startupDone = true;
        }
        this.executionDone = true;
        this.notifyAll();
    }
    
    /**
     * XORs each char in place with a key that repeats every five positions and returns the
     * interned result; the argument array is changed. For example, index 7 gives 7 % 5 = 2, so key
     * 49 is used.
     */
    private static String decodeString(final char[] chars) {
        final int l = chars.length;
        for (int i = 0; i < l; ++i) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] ^= (char)key;
        }
        return new String(chars).intern();
    }
    
    /**
     * toCharArray gives a new array, so decodeString can change it freely; a one-char string gets
     * an extra XOR with '6' on top of the positional key.
     */
    private static char[] xorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final int n = 0;
            chars[n] = (char)(chars[n] ^ '6');
        }
        return chars;
    }
    
    /**
     * Filled once when the class loads; the methods above read it by fixed index for their Trace
     * arguments, so the order of entries must not change.
     */
    private static final String[] encodedStrings = new String[] { decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")) };
}
