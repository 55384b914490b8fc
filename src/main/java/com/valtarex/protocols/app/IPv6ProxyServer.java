/*
 * Listens at the first free port at or above a requested one, accepts a single connection and
 * hands it to an IPv6ProxyClient that relays it to the configured host and port. The constructor
 * starts this work on a new thread at once, so callers use getPort, which blocks until run has
 * bound the listener or failed and then returns the port or -1. The ready flag, guarded by this
 * object's monitor with wait and notifyAll, is the handshake between the two threads. stop closes
 * the listener, stops any client and interrupts the worker.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class IPv6ProxyServer implements Runnable
{
    /**
     * Zero until run binds, the bound port afterwards, and -1 once a bind or accept fails.
     */
    int boundPort = 0;
    /**
     * Passed to setSoTimeout in milliseconds; accept then throws after that long without a
     * connection, and 0 means wait with no limit.
     */
    int timeout = 0;
    int port = 0;
    String host = "";
    ServerSocket serverSocket = null;
    IPv6ProxyClient client = null;
    private Thread thread = null;
    private boolean ready = false;
    
    private static final String[] encodedStrings = {
        decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")), decodeToString(decodeToChars(""))
    };


    public IPv6ProxyServer(String name, int port, int timeout)
    {
        Trace.logInfo(encodedStrings[15], encodedStrings[16] + name + encodedStrings[14] + port + encodedStrings[17] + timeout);
        this.host = name;
        this.port = port;
        this.timeout = timeout;
        // The thread starts inside the constructor, so host, port and timeout are assigned first
        // to be visible to run.
        thread = new Thread(this, encodedStrings[13] + port);
        thread.start();
    }
    
    @Override
    public void run() {
        Socket accepted = null;
        try {
            // For example, with 5000 busy and 5001 free, findFreePort returns 5001 and that
            // becomes boundPort.
            boundPort = findFreePort(port);
            Trace.logInfo(encodedStrings[9], encodedStrings[7] + boundPort);
            serverSocket = new ServerSocket(boundPort);
            serverSocket.setSoTimeout(timeout);
            // Publishing ready only after the listener exists means getPort never returns a port
            // that is not yet being listened on.
            synchronized (this) 
            {
                ready = true;
                this.notifyAll();
            }
            try {
                // Only one accept is made, so the listener takes a single connection.
                accepted = serverSocket.accept();
                Trace.logInfo(encodedStrings[8], encodedStrings[2] + accepted.getInetAddress().getHostAddress() + encodedStrings[10] + port);
                // The client connects to the requested port, not boundPort, which is only the
                // local listening port.
                client = new IPv6ProxyClient(host, accepted, port);
                client.start();
            }
            catch (IOException e)
            {
                Trace.logError(encodedStrings[6], encodedStrings[3], e);
                // ready is already true here, so a getPort call that has returned already saw the
                // bound port rather than -1.
                boundPort = -1;
                if (accepted != null) accepted.close();
            }
        } catch (IOException e) {
            Trace.logError(encodedStrings[4], encodedStrings[5], e);
            boundPort = -1;
            e.printStackTrace();
            // The failure path also sets ready, so getPort returns -1 instead of waiting forever.
            synchronized (this)
            {
                ready = true;
                this.notifyAll();
            }
        }
    }
    
    public boolean isRunning()
    {
        // True until stop clears the field, whether or not run is still executing.
        return (thread != null);
    }
    
    public int getPort() 
    {
        synchronized(this)
        {
            try {
                // A loop rather than a single wait, so a wakeup that arrives before ready is set
                // waits again.
                while (!ready) {
                    this.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Trace.logInfo(encodedStrings[11], encodedStrings[12] + boundPort);
        return boundPort;        
    }
    
    public void stop() {
        try {
            // Closing the listener makes a blocked accept throw, which lands in the inner catch of
            // run.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            Trace.logError(encodedStrings[0], encodedStrings[1], e);
            e.printStackTrace();
        }
        if (client != null) client.stopClient();
        // The field is cleared before the interrupt, so isRunning already reports false when the
        // worker wakes.
        Thread th = thread;
        thread = null;
        if (th != null) th.interrupt();
    }
    
    private int findFreePort(int port)
    {
        // Each failed bind moves to the next port; the first port that binds and closes is
        // returned.
        while(true) 
        {
            try
            {
                ServerSocket s = new ServerSocket(port);
                s.close();
                break;
            }
            catch(IOException e)
            {
                port++;
            }
        }
        return port;
    }
    
    private static char[] decodeToChars(String s){
        char[] enc = s.toCharArray();
        if (enc.length < 2) { 
         enc[0] = (char)(((int)enc[0]) ^ 1);
        }
        return enc;
   }
   private static String decodeToString(char[] a) {
        for (int i = 0, len = a.length; i < len; ++i) {
         int key;
         // The key cycles 48, 14, 26, 70, 1 by index.
         switch (i % 5) {
         case 0:
             key = 48;
             break;
         case 1:
             key = 14;
             break;
         case 2:
             key = 26;
             break;
         case 3:
             key = 70;
             break;
         default:
             key = 1;
             break;
         }
         a[i] =
         (char)(a[i] ^ key);
        }
        return
        (new String(a)).intern();
   }
}
