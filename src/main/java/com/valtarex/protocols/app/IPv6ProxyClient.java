/*
 * Relays one accepted connection to a remote host and port. The constructor only records the
 * target and the accepted socket; run, on this thread, opens the remote socket, wraps its streams
 * and starts a ProxyForwardThread and a ProxyReturnThread, each given this object and so sharing
 * its sockets and streams. If connecting fails, the accepted socket is closed and no relay thread
 * is started. stopClient and the static closeClient close the sockets, which makes any read
 * blocked on them throw.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class IPv6ProxyClient extends Thread {

    Socket clientSocket = null;
    Socket remoteSocket = null;
    DataInputStream  inputStream = null;
    DataOutputStream outputStream = null;
    /**
     * The single constructor always replaces this default with its port argument.
     */
    int port = 4122;
    boolean stopped = false;
    String host = "";
    
    private static final String[] encodedStrings = {
            decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
            decodeToString(decodeToChars(""))
        };

    public IPv6ProxyClient(String name, Socket clientSocket, int port) {
        Trace.logInfo(encodedStrings[3], encodedStrings[6] + name + encodedStrings[4] + clientSocket + encodedStrings[5] + port);
        this.host = name;
        this.clientSocket = clientSocket;
        this.port = port;
    }

    private void closeSockets() {
        try {
            clientSocket.close();
            // the remote socket is missing when connecting failed
            if (remoteSocket != null) {
                remoteSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopClient() 
    {
        closeSockets();
        stopped = true;
    }

    @Override
    public void run() {
        try {
            Trace.logInfo(encodedStrings[0], encodedStrings[1] + host + encodedStrings[2] + port);
            // Resolves the host and connects, blocking this thread; an unresolvable name throws
            // UnknownHostException.
            remoteSocket = new Socket(host, port);
            inputStream = new DataInputStream(remoteSocket.getInputStream());
            outputStream = new DataOutputStream(remoteSocket.getOutputStream());
            // Both relay threads start only after both streams exist, so neither sees a null
            // stream.
            new ProxyForwardThread(this).start();
            new ProxyReturnThread(this).start();
        }        
        catch (UnknownHostException e) {
            System.err.println(e);
            closeSockets();
        }
        catch (IOException e) {
            System.err.println(e);
            closeSockets();
        }
    }

    /**
     * Lets code in the same package close a client's sockets without calling stopClient, so
     * stopped stays unchanged.
     */
    static void closeClient(IPv6ProxyClient client) {
        client.closeSockets();
    }
    
    private static char[] decodeToChars(String s){
        char[] enc = s.toCharArray();
        if (enc.length < 2) { 
         enc[0] = (char)(((int)enc[0]) ^ 104);
        }
        return enc;
   }
   private static String decodeToString(char[] a) {
        for (int i = 0, len = a.length; i < len; ++i) {
         int key;
         // The key cycles 90, 85, 58, 31, 104 by index.
         switch (i % 5) {
         case 0:
             key = 90;
             break;
         case 1:
             key = 85;
             break;
         case 2:
             key = 58;
             break;
         case 3:
             key = 31;
             break;
         default:
             key = 104;
             break;
         }
         a[i] =
         (char)(a[i] ^ key);
        }
        return
        (new String(a)).intern();
   }
}
