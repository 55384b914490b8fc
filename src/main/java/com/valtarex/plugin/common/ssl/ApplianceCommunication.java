/*
 * Sends requests from this host to an appliance through a pooled Apache Commons HttpClient: XML
 * documents are posted to one handler path, files are posted to or fetched from another, and plain
 * sockets answer address and reachability questions. Every call reads the appliance address from
 * the map key "AvctAddress" and the port from getCommunicationPort, so both kinds of traffic reach
 * the same host and port. The constructor builds the shared connection pool and starts its
 * idle-connection reaper thread, and shutdown stops both. The client certificate and key come from
 * the CertificateAndKeyProvider picked at construction.
 */
package com.valtarex.plugin.common.ssl;

import com.valtarex.plugin.common.utils.ExtendedPropertiesHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.protocols.socket.IPv6Socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.util.IdleConnectionTimeoutThread;

public final class ApplianceCommunication  implements ApplianceCommunicationInterface
{
    /**
     * Computed once at class load from the os.name property; any name containing "win" in any case
     * counts. It only switches which socket class getLocalIPAddress uses.
     */
    private static boolean isWindowsOs = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;

    /**
     * Handler path for document exchange, appended after host and port by prepareURL.
     */
    private static final String AVTRANS_HANDLER_PATH = "plugin/avtrans";
    /**
     * Handler path used by both sendFile (POST) and downloadFile (GET), which differ by HTTP
     * method.
     */
    private static final String AVTRANS_FILE_HANDLER_PATH = "plugin/fileTransfer";
    private static Logger logger = LoggerUtil.getLogger();
    
    /**
     * Shared by all request methods; shutdown sets it to null, after which the request methods can
     * no longer be used.
     */
    private HttpClient httpClient = null;
    private IdleConnectionTimeoutThread idleTimeoutThread;
     
    
    private CertificateAndKeyProvider certAndKeyProvider;
    /**
     * Scheme used by prepareURL; the constructor switches it to "http" when a system property asks
     * for it.
     */
    private String protocol = "https";
    
    /**
     * Milliseconds; used both as the pool's connect timeout and for the raw socket connects in
     * getRemoteIPAddress and getLocalIPAddress.
     */
    private static int CONNECTION_TIMEOUT = 5000;
    
    /**
     * Package-private, so instances are created within the package, as
     * ApplianceCommunicationFactory does. The provider defaults to DSViewCertificateAndKeyProvider
     * unless the system property named by this class's full name plus ".certAndKeyProvider" names
     * another class, which must have a public no-argument constructor and implement
     * CertificateAndKeyProvider.
     */
    ApplianceCommunication()
    {
        CertificateAndKeyProvider provider = new DSViewCertificateAndKeyProvider();
        String className = System.getProperty(getClass().getName() + ".certAndKeyProvider");
        if (className != null)
        {
            try
            {
                Class cls = Class.forName(className, true, this.getClass().getClassLoader());
                provider = (CertificateAndKeyProvider)cls.newInstance();
            }
            catch(RuntimeException ex)
            {
                // Runtime failures, such as a ClassCastException when the class is not a provider,
                // pass through unchanged; checked reflection failures are wrapped below with the
                // class name.
                throw ex;
            }
            catch(Exception ex)
            {
                throw new RuntimeException("could not create provider " + className, ex);
            }
        }
        
        String useHttp = System.getProperty(getClass().getName() + ".useHttp");
        // Only the exact text "true" after trimming switches to plain HTTP; "TRUE" or "yes" leave
        // https.
        if (useHttp != null && useHttp.trim().equals("true"))
        {
            this.protocol = "http";
        }
           
        certAndKeyProvider = provider;
        
        // Registers this socket factory for the "https" scheme in HttpClient's global protocol
        // registry with 3502 as the default port, so any https use in this JVM after this point
        // gets it. The registration happens even when plain http was selected above.
        ProtocolSocketFactory sockFac = new DSViewSecureProtocolSocketFactory();
        Protocol https = new Protocol("https", sockFac, 3502);
        Protocol.registerProtocol("https", https);
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        // At most 6 pooled connections to any one appliance, with no overall cap; a seventh
        // concurrent request to the same host waits for a free connection.
        params.setDefaultMaxConnectionsPerHost(6);
        params.setMaxTotalConnections(Integer.MAX_VALUE);
        params.setConnectionTimeout(CONNECTION_TIMEOUT);
        connectionManager.setParams(params);
        this.idleTimeoutThread = new IdleConnectionTimeoutThread();
        this.idleTimeoutThread.addConnectionManager(connectionManager);
        // Every 30 seconds the reaper closes pooled connections that have been idle longer than
        // the limit set on the next line.
        this.idleTimeoutThread.setTimeoutInterval(30000l);
        this.idleTimeoutThread.setConnectionTimeout(3 * 60000l);// 3 minutes
        this.idleTimeoutThread.start();
        this.httpClient = new HttpClient(connectionManager);
        
    }
    
  
    /**
     * Stops the reaper thread and closes the pooled connections, then nulls both fields so a
     * second call does nothing.
     */
    public void shutdown()
    {
        if(this.idleTimeoutThread != null)
        {
            this.idleTimeoutThread.shutdown();
            this.idleTimeoutThread = null;
        }
        if (this.httpClient != null)
        {
            ((MultiThreadedHttpConnectionManager)this.httpClient.getHttpConnectionManager()).shutdown();
            this.httpClient = null;
        }
    }
    
    
    private String prepareURL(String ipAddress, int port, String handlerPath)
    {
        //Enclose the IPv6 IP within [ and ]
        if (ipAddress.indexOf(':') >= 0)
        {
            ipAddress = "[" + ipAddress + "]";
        }
        return protocol + "://" + ipAddress +":" + port + "/" + handlerPath;
    }
    
    /**
     * Delegates to the provider chosen in the constructor; ApplianceCommunicationInvocationHandler
     * calls it to fill the per-thread certificate and key before each communication call.
     */
    CertificatesAndKey getCertificatesAndKey(Map applianceMap)
    {
        return certAndKeyProvider.getCertificatesAndKey(applianceMap);
    }
    
    @Override
    public X509Certificate getDSViewCertificateForAppliance(Map applianceMap)
    {
        CertificatesAndKey cnk = getCertificatesAndKey(applianceMap);
        return cnk.getDSViewCert();    
    }
    
    @Override
    public PrivateKey getDSViewPrivateKeyForAppliance(Map applianceMap)
    {
        CertificatesAndKey cnk = getCertificatesAndKey(applianceMap);
        return cnk.getDSViewKey();  
    }

    @Override
    public String exchangeDocument(Map applianceMap, String document, int timeout)
        throws IOException, TimeoutException
    {        
        // The document is sent as UTF-8 bytes, and the timeout is used both as the socket read
        // timeout and as a requestTimeout header for the appliance. Any status other than 200
        // becomes an IOException carrying the status line, and a socket read timeout becomes
        // TimeoutException.
        String ipAddress = (String)applianceMap.get("AvctAddress");
        int port = getCommunicationPort(applianceMap);
        
        PostMethod httpPost = new PostMethod(this.prepareURL(ipAddress, port, AVTRANS_HANDLER_PATH));
        httpPost.getParams().setSoTimeout(timeout);
        byte[] body = document.getBytes("UTF-8");
        httpPost.setRequestEntity(new ByteArrayRequestEntity(body));
        httpPost.setRequestHeader("Content-type", "text/xml; charset=UTF-8");
        httpPost.setRequestHeader("requestTimeout", Integer.toString(timeout));
        
        // The host configuration names the same address and port as the URL, and the request is
        // executed against it.
        HostConfiguration hc = new HostConfiguration();
        HostParams hp = new HostParams();
        hp.setParameter("dsview.param", null);
        hc.setParams(hp);
        hc.setHost(ipAddress, port);
        
        try
        {
            httpClient.executeMethod(hc, httpPost);
            if (httpPost.getStatusCode() != 200)
            {
                throw new IOException("http request failure: " + httpPost.getStatusLine());
            }
            // The body is read into a string before the finally block gives the connection back to
            // the pool.
            return httpPost.getResponseBodyAsString();
        } 
        catch(SocketTimeoutException ex)
        {
            throw new TimeoutException("timeout exchanging document with appliance " + ipAddress, ex);
        }
        finally
        {
            // Runs on success and failure alike so the pooled connection is returned; otherwise
            // the per-host limit of 6 would be used up.
            httpPost.releaseConnection();
        }
    }
    

    /**
     * Upload when the length is unknown; entity.cleanUp runs in finally even if the port lookup or
     * the send fails.
     */
    @Override
    public void uploadFile(Map applianceMap, String sid, String fileName, ApplianceCommunicationInterface.FileType type, InputStream in, int timeout)
        throws IOException, TimeoutException
    {
        InputStreamRequestEntity entity = new InputStreamRequestEntity(in);
        try
        {           
            int port = getCommunicationPort(applianceMap);
            sendFile(applianceMap, sid, fileName, port, entity, timeout, type);
        }
        finally
        {
            entity.cleanUp();
        }
    }
    
    /**
     * Upload with a known length passed to the entity; unlike the overload above, it does not call
     * cleanUp here.
     */
    @Override
    public void uploadFile(Map applianceMap, String sid, String fileName, ApplianceCommunicationInterface.FileType type, InputStream in, long size, int timeout)
        throws IOException, TimeoutException
    {
        InputStreamRequestEntity entity = new InputStreamRequestEntity(in, size);
        int port = getCommunicationPort(applianceMap);
        sendFile(applianceMap, sid, fileName, port, entity, timeout, type);
    }

    /**
     * Type, timeout, SID and filename go in request headers, with FIRMWARE sent as "0" and
     * CONFIGURATION_BACKUP as "1". The host comes from the URL alone, and a non-200 status or read
     * timeout is reported as in exchangeDocument.
     */
    private void sendFile(Map applianceMap, String sid, String fileName, int port, RequestEntity entity
                          , int timeout, ApplianceCommunicationInterface.FileType type)
        throws IOException, TimeoutException
    {       
        String ipAddress = (String)applianceMap.get("AvctAddress");
       
        PostMethod httpPost = new PostMethod(this.prepareURL(ipAddress, port, AVTRANS_FILE_HANDLER_PATH));
        
        httpPost.getParams().setSoTimeout(timeout);
        
        httpPost.setRequestHeader("fileType", Integer.toString(type.getValue()));
        httpPost.setRequestHeader("requestTimeout", Integer.toString(timeout));
        httpPost.setRequestHeader("SID", sid);
        httpPost.setRequestHeader("filename", fileName);
        httpPost.setRequestEntity(entity);
        try
        {
            httpClient.executeMethod(httpPost);
            
            if (httpPost.getStatusCode() != 200)
            {
                throw new IOException("http request failure: " + httpPost.getStatusLine());
            }
        } 
        catch(SocketTimeoutException ex)
        {
            throw new TimeoutException("timeout uploading file to appliance " + ipAddress, ex);
        }
        finally
        {
            httpPost.releaseConnection();
        }
    }
    
    /**
     * Unlike the upload path, the connection is not released here on success, because the returned
     * HttpClientResponseBodyInputStream reads the body from httpGet after this method returns.
     */
    @Override
    public InputStream downloadFile(Map applianceMap, String sid, String fileName, ApplianceCommunicationInterface.FileType type, int timeout)
        throws IOException, TimeoutException
    {
        String ipAddress = (String)applianceMap.get("AvctAddress");
        
        int port = getCommunicationPort(applianceMap);
                
        GetMethod httpGet = new GetMethod(this.prepareURL(ipAddress, port, AVTRANS_FILE_HANDLER_PATH));
        
        httpGet.getParams().setSoTimeout(timeout);
        
        httpGet.setRequestHeader("fileType", Integer.toString(type.getValue()));
        httpGet.setRequestHeader("requestTimeout", Integer.toString(timeout));
        httpGet.setRequestHeader("SID", sid);        
        httpGet.setRequestHeader("filename", fileName);
        // Stays true unless every step up to building the stream and logging succeeds, so any
        // exception, including a non-200 status, releases the connection in finally.
        boolean problem = true;
        InputStream inputStream;
        try 
        {
            httpClient.executeMethod(httpGet);
            if (httpGet.getStatusCode() != 200)
            {
                throw new IOException("http request failure: " + httpGet.getStatusLine());
            }
            inputStream = new HttpClientResponseBodyInputStream(httpGet);
            logger.fine("content length = [" + httpGet.getResponseContentLength() + "]");
            logger.fine("status code = " + httpGet.getStatusCode());
            logger.fine("is aborted = " + httpGet.isAborted());
            Header[] headers =  httpGet.getResponseHeaders();
            for (int i = 0; i < headers.length; ++ i)
            {
                logger.fine("headers[" + i + "]=" + headers[i]);
            }
            problem = false;
        } 
        catch(SocketTimeoutException ex)
        {
            throw new TimeoutException("timeout downloading file from appliance " + ipAddress, ex);
        }
        finally
        {
            if (problem)
            {
                httpGet.releaseConnection();
            }
        }
        
        // Reached only when no exception was thrown, so inputStream is always assigned here.
        return inputStream;
    }
    
    public CertificateAndKeyProvider getCertAndKeyProvider()
    {
        return certAndKeyProvider;
    }
  
    /**
     * Returns 3502 unless the appliance's extended properties give a unit configuration port; a
     * non-numeric value throws NumberFormatException.
     */
    private int getCommunicationPort(Map map )
    {
        int port = 3502;        
        String val = ExtendedPropertiesHelper.getInstance().getProperty(map, ExtendedPropertiesHelper.UNIT_CONFIGURATION_PORT);
        if (val != null)
        {
            port =  Integer.parseInt(val);
       }
        return port;
    }

    /**
     * Opens and closes a plain TCP connection to the appliance port within 5 seconds and returns
     * the numeric address actually connected to, so a host name comes back as IP text. Connect
     * failures become RuntimeException; close failures are only logged.
     */
    @Override
    public String getRemoteIPAddress(Map map)
    {
        String ipAddress = (String)map.get("AvctAddress");
        Socket s = null;
        try
        {
            s = new Socket();
            SocketAddress sa = new InetSocketAddress(ipAddress, getCommunicationPort(map));
            s.connect(sa, CONNECTION_TIMEOUT );
            InetSocketAddress rsa = (InetSocketAddress)s.getRemoteSocketAddress();
            return rsa.getAddress().getHostAddress();     
        }
        catch(UnknownHostException ex)
        {
            throw new RuntimeException("unable to connect to " + ipAddress, ex);
        }
        catch(IOException ex)
        {
            throw new RuntimeException("unable to connect to " + ipAddress, ex);
        }
        finally
        {
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch (IOException ex)
                {
                    logger.log(Level.WARNING, "error closing socket (no propagated)" , ex);
                }
            }
        }
    }
    
    @Override
    public String getLocalIPAddress(Map map)
    {
        String ipAddress = (String)map.get("AvctAddress");
        Socket s = null;
        try
        {
            InetSocketAddress sa = new InetSocketAddress(ipAddress, getCommunicationPort(map));
            // On Windows the IPv6Socket constructor receives the address, port and timeout, and
            // the isConnected check below skips a second connect if it is already connected;
            // elsewhere an unconnected Socket is made.
            if(isWindowsOs)
            {
              //the IPv6 address
            	s = new IPv6Socket(sa.getAddress(), sa.getPort(), CONNECTION_TIMEOUT);
            }
            else
            {
            	s = new Socket();
            }
            
            if(!s.isConnected())
            {
            	s.connect(sa, CONNECTION_TIMEOUT );
            }
            
            // The local address of the connected socket is the interface the OS chose to reach the
            // appliance.
            return s.getLocalAddress().getHostAddress();
        }
        catch(UnknownHostException ex)
        {
            throw new RuntimeException("unable to connect to " + ipAddress, ex);
        }
        catch(IOException ex)
        {
            throw new RuntimeException("unable to connect to " + ipAddress, ex);
        }
        finally
        {
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch (IOException ex)
                {
                    logger.log(Level.WARNING, "error closing socket (no propagated)" , ex);
                }
            }
        }
    }
    
    
    /**
     * Reachability check with a 10-second connect timeout; any exception yields false rather than
     * propagating, and the stack trace is logged only when FINE is enabled.
     */
    @Override
    public boolean isPrimaryNetworkUp(Map map)
    {
        boolean isPrimaryNetworkUp = false;
        try
        {
            testSocket(map, 10000);
            isPrimaryNetworkUp = true;
        }
        catch(Exception ex)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, "error checking primary network connection", ex);
            }
            else
            {
                logger.log(Level.WARNING, "error checking primary network connection");        
            }
        }
        
        return isPrimaryNetworkUp;
    }
   
    /**
     * Connects to the appliance port and logs at INFO which local address the connection used; the
     * finally closes the socket once connect has succeeded.
     */
    private void testSocket(Map map, int timeout) throws Exception
    {
        String ipAddress = (String)map.get("AvctAddress");
        Socket socket = new Socket();
        int port = getCommunicationPort(map);
        socket.connect(new InetSocketAddress(ipAddress, port), timeout);
        try
        {
            String address = socket.getLocalAddress().getHostAddress();                
            if (logger.isLoggable(Level.INFO))
            {
                logger.info("connection to " + ipAddress + " established thru " + address);
            }
        }
        finally
        {
            socket.close();
        }
    }
}
