package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS sockets that present one certificate chain and trust given certificates.
 */
public class SSLHelper
{
    /**
     * @param key the private key of the chain
     * @param chain the certificate chain to present
     * @param trusted the certificates a peer may present (exactly these), or null for the default trust
     * @return a factory of TLS sockets
     */
    public static SSLSocketFactory getSSLSocketFactory(PrivateKey key, X509Certificate[] chain,
            X509Certificate[] trusted) throws IOException
    {
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            TrustManager[] trust = trusted == null ? null : new TrustManager[] { new TrustedCertificates(trusted) };
            context.init(new KeyManager[] { new SingleCertKeyManager(key, chain) }, trust, null);
            return context.getSocketFactory();
        }
        catch (GeneralSecurityException ex)
        {
            throw new IOException("cannot set up TLS", ex);
        }
    }

    /**
     * Connects a TLS client socket and completes its handshake.
     * @param localAddress the local address to bind, or null
     * @param timeout connect timeout in ms
     * @param ciphers the cipher suites to offer, or null for the defaults
     */
    public static SSLSocket createSSLSocket(InetAddress localAddress, String host, int port, int timeout,
            String[] ciphers, SSLSocketFactory factory) throws ExceptionRequestFailed, IOException
    {
        Socket plain = new Socket();
        if (localAddress != null)
        {
            plain.bind(new InetSocketAddress(localAddress, 0));
        }
        plain.connect(new InetSocketAddress(host, port), timeout);
        SSLSocket socket = (SSLSocket) factory.createSocket(plain, host, port, true);
        if (ciphers != null)
        {
            try
            {
                socket.setEnabledCipherSuites(ciphers);
            }
            catch (IllegalArgumentException ex)
            {
                Trace.logError("SSLHelper", "unsupported cipher suite in " + Arrays.toString(ciphers), ex);
                socket.close();
                throw new ExceptionRequestFailed();
            }
        }
        socket.setUseClientMode(true);
        socket.startHandshake();
        return socket;
    }

    /** Trusts a peer whose certificate is one of the given ones. */
    private static class TrustedCertificates implements X509TrustManager
    {
        private final X509Certificate[] trusted;

        TrustedCertificates(X509Certificate[] trusted)
        {
            this.trusted = trusted;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            check(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            check(chain);
        }

        private void check(X509Certificate[] chain) throws CertificateException
        {
            if (chain == null || chain.length == 0 || !Arrays.asList(trusted).contains(chain[0]))
            {
                throw new CertificateException("certificate not trusted: "
                        + (chain == null || chain.length == 0 ? "none" : chain[0].getSubjectX500Principal()));
            }
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return trusted.clone();
        }
    }
}
