/*
 * Serves one accepted client socket on its own thread: the constructor registers the connection
 * with the server and starts the thread. The thread wraps the socket in a server-mode SSLSocket
 * that requires client authentication, then starts an Adsap2Session and processes requests,
 * recording the time of each. The thread field works as the stop signal: stopConnection clears it,
 * interrupts the thread, closes whichever socket is current and unregisters from the server. Every
 * failure path ends in stopConnection, including exceptions that escape run.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class SslConnectionThread implements Runnable
{
    final Adsap2Server server;
    /**
     * Plain accepted socket; set to null once the SSL socket wraps it, so only one of the two is
     * closed.
     */
    private Socket socket;
    private SSLSocket sslSocket;
    /**
     * Worker thread; run keeps going only while this still refers to the current thread, and
     * stopConnection sets it to null.
     */
    private Thread thread;
    /**
     * Milliseconds since the epoch; starts at construction time and is refreshed after each
     * successful request.
     */
    private long lastActivityTime;
    
    public SslConnectionThread(final Adsap2Server server, final Socket socket) {
        this.server = server;
        this.sslSocket = null;
        this.socket = null;
        this.thread = null;
        this.lastActivityTime = System.currentTimeMillis();
        this.socket = socket;
        // Registered before the thread starts, so even a connection whose handshake setup fails
        // gets the matching removeConnection in stopConnection.
        server.addConnection(this);
        this.startThread();
    }
    
    public synchronized long getLastActivityTime() {
        return this.lastActivityTime;
    }
    
    private synchronized void touchLastActivity() {
        this.lastActivityTime = System.currentTimeMillis();
    }
    
    private void startThread() {
        // A second start would launch a second worker on the same socket, so it is refused.
        if (this.thread != null) {
            Trace.logError(SslConnectionThread.encodedStrings[7], SslConnectionThread.encodedStrings[6]);
            return;
        }
        this.thread = new Thread(this, SslConnectionThread.encodedStrings[8] + this.socket.getInetAddress().getHostAddress() + "" + this.socket.getPort() + "");
        // an unexpected error still closes the connection and unregisters it
        this.thread.setUncaughtExceptionHandler((t, e) -> {
            Trace.logError(SslConnectionThread.encodedStrings[12], SslConnectionThread.encodedStrings[41], e);
            this.stopConnection();
        });
        this.thread.start();
    }
    
    public void stopConnection() {
        // A repeated call finds the thread already cleared, logs and returns without closing or
        // unregistering again.
        if (this.thread == null) {
            Trace.logInfo(SslConnectionThread.encodedStrings[5], SslConnectionThread.encodedStrings[0]);
            return;
        }
        final Thread oldThread = this.thread;
        // Clearing the field first makes the run loop's identity check fail, so the worker stops
        // after its current request even if the interrupt does not unblock it.
        this.thread = null;
        if (oldThread != null) {
            oldThread.interrupt();
        }
        // The SSL socket was created with autoClose true, so closing it also closes the underlying
        // socket.
        if (this.sslSocket != null) {
            try {
                this.sslSocket.close();
            }
            catch (IOException e) {
                Trace.logError(SslConnectionThread.encodedStrings[2], SslConnectionThread.encodedStrings[1], e);
            }
        }
        else if (this.socket != null) {
            try {
                this.socket.close();
            }
            catch (IOException e) {
                Trace.logError(SslConnectionThread.encodedStrings[3], SslConnectionThread.encodedStrings[4], e);
            }
        }
        this.sslSocket = null;
        this.socket = null;
        this.server.removeConnection(this);
    }
    
    @Override
    public void run() {
        Adsap2Session session = null;
        // Setup happens only on the registered worker thread; on any other thread the request loop
        // below does not run either, so such a call only updates the activity time.
        if (this.thread == Thread.currentThread()) {
            final String peerIp = this.socket.getInetAddress().getHostAddress();
            final X509Certificate[] peerCerts = this.server.requestHandler.getCertificates(peerIp);
            // The property is read again for every connection and stored on the server, so a
            // changed value applies to connections made after the change.
            Adsap2Server.setSslProtocols(System.getProperty(SslConnectionThread.encodedStrings[25], "").toString());
            // no setting keeps the JSSE's protocols
            final char protocolSetting = Adsap2Server.getSslProtocols().isEmpty() ? '3' : Adsap2Server.getSslProtocols().charAt(0);
            Trace.logInfo(SslConnectionThread.encodedStrings[31], SslConnectionThread.encodedStrings[16] + Adsap2Server.getSslProtocols());
            int j = 0;
            // try each configured key and certificate chain until the SSL socket can be created
            while (j < Adsap2Server.getPrivateKeys(this.server).size()) {
                try {
                    // The certificates looked up for the peer's IP are passed to SSLHelper
                    // together with each key and chain.
                    final SSLSocketFactory serverFactory = SSLHelper.getSSLSocketFactory((PrivateKey)Adsap2Server.getPrivateKeys(this.server).get(j), (X509Certificate[])Adsap2Server.getCertificateChains(this.server).get(j), peerCerts);
                    this.sslSocket = (SSLSocket)serverFactory.createSocket(this.socket, peerIp, this.socket.getPort(), true);
                    // the first character of the cached property selects the enabled protocols
                    switch (protocolSetting) {
                        case '0': {
                            this.sslSocket.setEnabledProtocols(new String[] { SslConnectionThread.encodedStrings[21], SslConnectionThread.encodedStrings[33], SslConnectionThread.encodedStrings[19] });
                            break;
                        }
                        case '1': {
                            this.sslSocket.setEnabledProtocols(new String[] { SslConnectionThread.encodedStrings[9], SslConnectionThread.encodedStrings[37] });
                            break;
                        }
                        case '2': {
                            this.sslSocket.setEnabledProtocols(new String[] { SslConnectionThread.encodedStrings[34], SslConnectionThread.encodedStrings[38], SslConnectionThread.encodedStrings[24], SslConnectionThread.encodedStrings[17] });
                            break;
                        }
                        case '3': {
                            break;
                        }
                        case '4': {
                            this.sslSocket.setEnabledProtocols(new String[] { SslConnectionThread.encodedStrings[23], SslConnectionThread.encodedStrings[26], SslConnectionThread.encodedStrings[27], SslConnectionThread.encodedStrings[40] });
                            break;
                        }
                        case '5': {
                            this.sslSocket.setEnabledProtocols(new String[] { SslConnectionThread.encodedStrings[15], SslConnectionThread.encodedStrings[44], SslConnectionThread.encodedStrings[45] });
                            break;
                        }
                        case '6': {
                            break;
                        }
                        default: {
                            this.sslSocket.setEnabledProtocols(new String[] { SslConnectionThread.encodedStrings[28], SslConnectionThread.encodedStrings[46], SslConnectionThread.encodedStrings[35] });
                            break;
                        }
                    }
                    // The first key that works ends the loop; only an IOException moves on to the
                    // next key, while other exceptions leave run and reach the uncaught-exception
                    // handler.
                    break;
                }
                catch (IOException e) {
                    Trace.logError(SslConnectionThread.encodedStrings[10], SslConnectionThread.encodedStrings[30] + j, e);
                    ++j;
                }
            }
            if (this.sslSocket == null) {
                Trace.logError(SslConnectionThread.encodedStrings[11], SslConnectionThread.encodedStrings[20]);
                this.stopConnection();
                return;
            }
            // From here stopConnection closes only the SSL socket, which also closes the accepted
            // one.
            this.socket = null;
            this.sslSocket.setEnabledCipherSuites(Adsap2Server.getCiphers(this.server));
            this.sslSocket.setEnableSessionCreation(true);
            // The settings are applied before the session is started, so the handshake runs in
            // server mode and requires a client certificate.
            this.sslSocket.setNeedClientAuth(true);
            this.sslSocket.setUseClientMode(false);
            try {
                Trace.logInfo(SslConnectionThread.encodedStrings[14], SslConnectionThread.encodedStrings[36]);
                session = new Adsap2Session(this.sslSocket);
                session.startSession();
            }
            catch (Exception ex) {
                Trace.logError(SslConnectionThread.encodedStrings[12], SslConnectionThread.encodedStrings[41], ex);
                this.stopConnection();
                return;
            }
        }
        this.touchLastActivity();
        // Runs until stopConnection clears the thread field or a request fails; each of the three
        // failure kinds is logged and stops the connection.
        while (this.thread == Thread.currentThread()) {
            Trace.logInfo(SslConnectionThread.encodedStrings[22], SslConnectionThread.encodedStrings[32]);
            try {
                session.processRequest(this.server.requestHandler);
                this.touchLastActivity();
            }
            catch (ExceptionRequestFailed ex) {
                Trace.logError(SslConnectionThread.encodedStrings[13], SslConnectionThread.encodedStrings[42], ex);
                this.stopConnection();
                return;
            }
            catch (ExceptionNotSupported notSp) {
                Trace.logError(SslConnectionThread.encodedStrings[39], SslConnectionThread.encodedStrings[43], notSp);
                this.stopConnection();
                return;
            }
            catch (IOException ex) {
                Trace.logError(SslConnectionThread.encodedStrings[18], SslConnectionThread.encodedStrings[29], ex);
                this.stopConnection();
                return;
            }
        }
    }
    
    /**
     * Same in-place positional XOR as in CompletionMonitor but with a different five-entry key
     * cycle; for example, index 3 gives key 58.
     */
    private static String decodeString(final char[] chars) {
        final int l = chars.length;
        for (int i = 0; i < l; ++i) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] ^= (char)key;
        }
        return new String(chars).intern();
    }
    
    /**
     * A one-char string gets an extra XOR with 0x6e before decodeString applies the positional
     * key.
     */
    private static char[] xorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final int n = 0;
            chars[n] = (char)(chars[n] ^ 0x6e);
        }
        return chars;
    }
    
    /**
     * Read by fixed index throughout the class; entry 25 is a plain literal holding the system
     * property name that run reads.
     */
    private static final String[] encodedStrings = new String[] { decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), "Adsap2Server.SSL_PROTOCOLS", decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")) };
}
