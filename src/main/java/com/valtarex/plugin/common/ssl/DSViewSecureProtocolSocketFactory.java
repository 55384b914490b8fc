/*
 * Opens TLS sockets for Commons HttpClient, each wrapped with the certificate and key the calling
 * thread has set in CertificatesAndKeyThreadLocal. The two shorter forms delegate to the params
 * form, which connects a plain socket within the connection timeout. Every path ends in the
 * layering form, so the thread-local must be set on the same thread before any connection.
 */
package com.valtarex.plugin.common.ssl;

import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets to the appliance: DSView presents the certificate and key set for the
 * current thread (CertificatesAndKeyThreadLocal) and trusts only the appliance
 * certificate given with them.
 */
class DSViewSecureProtocolSocketFactory implements SecureProtocolSocketFactory
{
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        // A fresh HttpConnectionParams has no timeout set, so getConnectionTimeout gives 0 and
        // connect waits without limit; a null local address with port 0 lets the system choose
        // both.
        return createSocket(host, port, null, 0, new HttpConnectionParams());
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException, UnknownHostException
    {
        return createSocket(host, port, localAddress, localPort, new HttpConnectionParams());
    }

    /**
     * @throws ConnectionTimeoutException if the appliance could not be reached within the connection timeout
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException, UnknownHostException
    {
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        try
        {
            socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        }
        catch (SocketTimeoutException ex)
        {
            // The unconnected socket is closed before the timeout is rethrown, so it is not left
            // open.
            socket.close();
            throw new ConnectionTimeoutException("timeout connecting to " + host + ":" + port, ex);
        }
        // autoClose is true, so closing the TLS socket also closes this plain one.
        return createSocket(socket, host, port, true);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        CertificatesAndKey cnk = CertificatesAndKeyThreadLocal.getCertificatesAndKey();
        if (cnk == null)
        {
            throw new IOException("no DSView certificate set for the connection to " + host);
        }
        // A new SSL socket factory is made for each socket: the DSView key and certificate
        // identify this side, and the appliance certificate is passed as the sole trusted
        // certificate.
        return SSLHelper.getSSLSocketFactory(cnk.getDSViewKey(), new X509Certificate[] { cnk.getDSViewCert() },
                new X509Certificate[] { cnk.getApplianceCert() }).createSocket(socket, host, port, autoClose);
    }
}
