package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.lib.util.OS;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

/**
 * This class contains common discovery utilities.
 */
public class DiscoveryHelper {
  private final static Logger logger = LoggerUtil.getLogger();
  /**
   * Milliseconds, read from the system property named exactly "DiscoverHelper.PRESCAN_TIMEOUT",
   * with 2000 as the default.
   */
  private final static int PRESCAN_TIMEOUT = Integer.getInteger(
      "DiscoverHelper.PRESCAN_TIMEOUT", 2000);

  private static final String NNM_ALTERPATH_PRODUCT_DOMAIN = "com.valtarex.alterpath.product.nmm.common.discoveryinfoMap";
  private static final String ALTERPATH_BOARD_INFO = "alterpathBoardInfo";
  private static final String GSP_MODEL = "com.valtarex.gsp.model";
  public static final String GSP_APPLIANCE_IP = "com.valtarex.gsp.model.ip";
  private static final String GSP_MODEL_ERROR = "MODEL_ERROR";
  
  private Throwable preDiscoveryFailedException = null;  
  
  
  /**
   * If the alterpath board is detected to be of old appliance then return true.
   * 
   * @param info the discovery info from the DSView
   */
  public boolean isOldAppliance(Map info) {
    // The info map must not be null. Any non-blank board info marks an old appliance.
    Map alterpathMap = (Map)info.get(NNM_ALTERPATH_PRODUCT_DOMAIN);
    if (alterpathMap != null) {
      String boardInfo = (String)alterpathMap.get(ALTERPATH_BOARD_INFO);
      if (boardInfo != null) {
        boardInfo = boardInfo.trim();
        if (boardInfo.length() > 0) {
          return true;
        }
      }
    }
    return false;
  }
  
  /*
  Returns true if discovery of the entity should be skipped: old appliances,
  units not answering on the ADSAP2 or HTTPS ports, and units whose model
  cannot be read or is not one of the supported models.
  */
  public boolean preDiscovery(Map entityMap, String[] supportedModels, Map info) {
    // Only configured discoveries are filtered, and every other classification returns false.
    boolean skipDiscovery = false;
    String szClassification = (String)entityMap.get("AvctClassification");
    if ("avctConfiguredDiscovery".equals(szClassification)) { //configured discover
      boolean oldAppliance = isOldAppliance(info);
      if (oldAppliance) {
        skipDiscovery = true; //old appliance
      } else {
        boolean connectionFailed = checkADSAP2andHTTPSPorts(entityMap, info);
        if (connectionFailed) {
          skipDiscovery = true; //connection to HTTPS, ADSAP2 failed
        } else {
          Long oid = (Long)entityMap.get("AvctOid");
          if (oid == null) {
            oid = new Long(0L);
            entityMap.put("AvctOid", oid);
          }
          //get model from discovery info
          String model = (String)info.get(GSP_MODEL);
          // A model already in info skips contacting the unit. A looked-up model, including
          // MODEL_ERROR, is stored back at the put below for later calls with the same map.
          if (model == null) {
            //lookup the model by accessing unit
            AvTransFacade avtf = AvTransFacade.getInstance();
            try {
              Map rspMap = avtf.exchangeDocument(entityMap, "dsview.preDiscovery",
                                                 "get", 60000);
              model = (String)rspMap.get("model");
              if (model == null) {
                model = GSP_MODEL_ERROR;
              }

              // This call is inside the try, so a failure while pushing the certificate turns the
              // model into MODEL_ERROR unless the retry path applies.
              pushCertificateIfRequired(entityMap);

            } catch (Throwable ex) {
              //handshake failed on a replaced unit: retry after adding the certificate
              if ((ex.getCause() instanceof SSLHandshakeException) && 
                  "avctFilePushReasonReplacement".
                  equals(entityMap.get("AvctDiscoverReason"))) {
                // The retry only happens for a replaced unit whose failure cause is an SSL
                // handshake error. Exceptions other than DSViewException thrown here leave
                // preDiscovery.
                try {
                  DSViewHelper.getInstance().addCertificateAndOid(entityMap, null);
                  Map rspMap = avtf.exchangeDocument(entityMap, "dsview.preDiscovery",
                                                     "get", 60000);
                  model = (String)rspMap.get("model");
                  if (model == null) {
                    model = GSP_MODEL_ERROR;
                  }
                } catch (DSViewException e) {
                  // Stores the original failure, not the retry's, so isApplianceHandShakeError
                  // still sees the handshake cause.
                  preDiscoveryFailedException = ex;
                  model = GSP_MODEL_ERROR;
                  if (!logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.SEVERE, "find cause not working... could not read appliance model " + entityMap.get("AvctAddress"));
                  } else {
                    logger.log(Level.WARNING, "find cause not working... could not read appliance model " + entityMap.get("AvctAddress"), ex);
                  }
                }
              } else {
                // Kept for isApplianceHandShakeError. MODEL_ERROR makes the entity skipped below.
                preDiscoveryFailedException = ex;
                model = GSP_MODEL_ERROR;
                if (!logger.isLoggable(Level.WARNING)) {
                  logger.log(Level.SEVERE, "could not read appliance model " + entityMap.get("AvctAddress"));
                } else {
                  logger.log(Level.WARNING, "could not read appliance model " + entityMap.get("AvctAddress"), ex);
                }
              }
            }
            info.put(GSP_MODEL, model);
          }
          // Models are matched exactly and case-sensitively. An empty supportedModels array skips
          // every model.
          if (!GSP_MODEL_ERROR.equals(model)) {
            boolean supportedModel = false;
            for (int i = 0; i < supportedModels.length; i++) {
              if (model.equals(supportedModels[i])) {
                supportedModel = true;
                break;
              }
            }
            if (!supportedModel) {
              skipDiscovery = true; //unsupported model
            }
          } else {
            skipDiscovery = true; //model error
          }
        }
      }
    } //else not a configured discovery
    return skipDiscovery;
  }
  
  //WARNING_UNCHECKED due to private POJO data access
  @SuppressWarnings("unchecked")
  private void pushCertificateIfRequired(Map entityMap) throws DSViewException {
    if ("avctFilePushReasonReplacement".
        equals(entityMap.get("AvctDiscoverReason"))) {
      DSViewHelper dsvh = DSViewHelper.getInstance();
      Map replacedUnitMap = dsvh.getDatabaseUnitMap(entityMap);
      if (replacedUnitMap != null) {
        X509Certificate cert = (X509Certificate)replacedUnitMap.get("AvctUnitCertificate");
        // Certificate and key are only pushed when the replaced unit's stored certificate differs
        // from the global appliance certificate.
        if (!dsvh.getApplianceGlobalCertificate().equals(cert)) {
          //push the certificate and private key from existing database configuration
          PrivateKey key = (PrivateKey)replacedUnitMap.get("AvctUnitCertificatePrivateKey");
          //add certificate and oid to new unit POJO
          dsvh.addCertificateAndOid(entityMap, replacedUnitMap);
          //install the certificate and key in the appliance
          dsvh.setCertificatesInAppliance(entityMap, cert, key);
          //short delay after pushing the certificates
          try {
            Thread.sleep(5000L);
          } catch (InterruptedException iex) {
            logger.log(Level.FINEST, "error in sleep", iex);
          }
        }
      }
    }
  }
  
  /**
   * Reflects the last failure recorded by preDiscovery on this instance, and nothing in this class
   * clears it.
   */
  public boolean isApplianceHandShakeError() {
    boolean result = false;
    if (preDiscoveryFailedException != null) {
      return (preDiscoveryFailedException.getCause() instanceof SSLHandshakeException);
    }
    return result;
  }
  
  /**
   * This method is used to determine whether the address is an appliance address by 
   * cheking whether ports 3502 and 3871 are available.
   * @return true if either port does not answer
   */
  public static boolean checkADSAP2andHTTPSPorts(Map entityMap, Map info) {
    boolean connectionFailed = false;
    String address = (String)entityMap.get("AvctAddress");
    logger.info("testing address " + address);
    // ADSAP2 on 3871 is tested first, and 3502 is only tested if 3871 answers.
    if (!isPortAvailable(address, "TCP/3871", info)) {
      logger.info(address + " does not answer to ADSAP2 (3871)");
      connectionFailed = true; //ADSAP2 port not answering
    } else if (!isPortAvailable(address, "TCP/3502", info)) {
      logger.info(address + " does not answer to HTTPS (port 3502)");
      connectionFailed = true; //could not access HTTPS
    }    
    return connectionFailed;
  }  
  
  public static boolean isPortAvailable(String szHost, String szPort, Map results) {
    prescan(szHost, results, szPort);
    // The result key is "Avct" plus the port text with only its first letter upper case, so
    // "TCP/3871" becomes "AvctTcp/3871". A missing key or a null value counts as available.
    Boolean ret
        = (Boolean)results.get("Avct"
                                   + Character.toUpperCase(szPort.charAt(0))
                                   + szPort.substring(1).toLowerCase());
    return (ret == null) ? true : ret.booleanValue();
  }

    
  
  private static void prescan(String szHost, Map results, String szPort) {
    // return either null or a list of portTesters
    List<PortTester> portTesters = null;
    if (portTesters == null) {
      // Each port is tested at most once per results map. A stored null also counts as tested, so
      // it is never retried for the same map.
      if (!results.containsKey("Avct"
                                   + Character.toUpperCase(szPort.charAt(0))
                                   + szPort.substring(1).toLowerCase())) {
        // single threaded, check this port now
        PortTester pt = new PortTester(szPort, false);
        pt.checkHost(szHost);
        updateResults(pt, results);
      }
      return;
    }
    if (results.containsKey("AvctPrescanComplete")) {
      return;
    }
    // prevent parallel prescans for same host
    results.put("AvctPrescanComplete", null);
    for (PortTester pt : portTesters) {
      pt.checkHost(szHost);
    }
    for (PortTester pt : portTesters) {
      updateResults(pt, results);
    }
  }
  private static void updateResults(PortTester pt, Map results) {
    Boolean val = null;
    if (pt.isOpen()) {
      val = Boolean.TRUE;
      // Only an open port records the remote IP, and a later open port overwrites it.
      results.put(DiscoveryHelper.GSP_APPLIANCE_IP, pt.m_remoteIpAddress);
    } else if (pt.isClosed()) {
      // When neither flag is set, the stored value stays null, which isPortAvailable reads as
      // available.
      val = Boolean.FALSE;
    }
    String szPort = pt.getPort();
    results.put("Avct" + Character.toUpperCase(szPort.charAt(0))
                    + szPort.substring(1).toLowerCase(), val);
  }


  private static class PortTester implements Runnable {

    private final String m_szPort;
    private final Thread m_thread;

    private boolean m_open;
    private boolean m_closed;
    private boolean m_waiting;
    private boolean m_kill;
    private String m_szHost;
    private String m_remoteIpAddress;

    /**
     * An async tester starts a daemon thread at minimum priority, so it never keeps the JVM alive.
     */
    public PortTester(String szPort, boolean async) {
      m_szPort = szPort;
      if (async) {
        // start a thread
        m_thread
            = new Thread(this);
        m_thread.setDaemon(true);
        m_thread.setName("PortTester[" + m_szPort + "]");
        m_thread.setPriority(Thread.MIN_PRIORITY);
        m_thread.start();
      } else {
        // just call checkHost(...) to use this class
        m_thread = null;
      }
    }

    public String getPort() {
      return m_szPort;
    }

    /**
     * Connects twice to a loopback server on an ephemeral port. Holding the class lock lets only
     * one tester run this at a time. An accept timeout of 10 s is swallowed, but other
     * IOExceptions reach the caller.
     */
    private void verifyTcpOutgoingConnectionsUnblocked()
        throws IOException {
      synchronized (DiscoveryHelper.class) {
        ServerSocket ss = null;
        SocketChannel s1 = null, s2 = null;
        try {
          InetAddress lh = InetAddress.getByName("127.0.0.1");
          ss = new ServerSocket(0, 10, lh);
          ss.setSoTimeout(10000);

          s1 = SocketChannel.open();
          s1.configureBlocking(false);
          if (!s1.connect(new InetSocketAddress(lh, ss.getLocalPort()))) {
            ss.accept().close();
            s1.finishConnect();
          }

          s2 = SocketChannel.open();
          s2.configureBlocking(false);
          if (!s2.connect(new InetSocketAddress(lh, ss.getLocalPort()))) {
            ss.accept().close();
            s2.finishConnect();
          }
        } catch (SocketTimeoutException ste) {
          // ignore
        } finally {
          try {
            ss.close();
          } catch (Exception e) { /* ignore */
          }
          try {
            s1.close();
          } catch (Exception e) { /* ignore */
          }
          try {
            s2.close();
          } catch (Exception e) { /* ignore */
          }
        }
      }
    }

    private void internalCheckHost(String szHost) {
      // Windows requires outgoing TCP connections for this to work...
      if (m_szPort.toUpperCase().startsWith("TCP/")) {
        Socket socket = new Socket();
        try {
          // we need to check the TCP stack is not blocked on Windows platform
          if (OS.isWindows()){
            // An IOException from the loopback check lands in the catch below, so the port is
            // marked closed without ever being contacted.
            this.verifyTcpOutgoingConnectionsUnblocked();
          }
          // PRESCAN_TIMEOUT in milliseconds bounds both the connect and any read on this socket.
          socket.setSoTimeout(PRESCAN_TIMEOUT);
          socket.setReuseAddress(true);
          socket.setTcpNoDelay(true);
          // The port number is the text after the four-character prefix, so "TCP/3502" gives 3502.
          // A non-numeric suffix throws NumberFormatException, which the IOException handler below
          // does not catch.
          socket.connect(
              new InetSocketAddress(szHost, Integer.parseInt(m_szPort.substring(4))), 
              PRESCAN_TIMEOUT);
          m_remoteIpAddress = socket.getInetAddress().getHostAddress();
          m_open = true;
        } catch (IOException ioe) {
          m_closed = true;
        } finally {
          try {
            socket.close();
          } catch (Exception e) { /* nop */
          }
        }
      } else if (m_szPort.toUpperCase().startsWith("UDP/")) {
        DatagramSocket ds = null;
        try {
          ds = new DatagramSocket();
          ds
              .connect(new InetSocketAddress(szHost, Integer
                  .parseInt(m_szPort.substring(4))));
          // Sends a single byte. Only an IOException sets m_closed, so otherwise both flags stay
          // false.
          ds.send(new DatagramPacket(new byte[] { (byte) 1 }, 1));
        } catch (IOException ioe) {
          m_closed = true;
        } finally {
          try {
            ds.close();
          } catch (Exception e) { /* nop */
          }
        }
      }
    }

    public void checkHost(String szHost) {
      // Both flags are cleared before every check so a previous host's result cannot leak into
      // this one.
      m_open = m_closed = false;
      if (m_thread == null) {
        internalCheckHost(szHost);
      } else {
        synchronized (this) {
          m_waiting = true;
          m_szHost = szHost;
          notifyAll();
        }
      }
    }

    /**
     * Polls every 100 ms until the worker clears m_waiting. Synchronous testers never set
     * m_waiting, so this returns at once.
     */
    public boolean isOpen() {
      synchronized (this) {
        while (m_waiting) {
          try {
            wait(100);
          } catch (InterruptedException ie) {
          }
        }
        return m_open;
      }
    }

    public boolean isClosed() {
      synchronized (this) {
        while (m_waiting) {
          try {
            wait(100);
          } catch (InterruptedException ie) {
          }
        }
        return m_closed;
      }
    }

    /**
     * The check runs while holding this lock, so isOpen and isClosed block until it finishes. The
     * finally clears m_waiting even if the check throws.
     */
    public void run() {
      while (true) {
        synchronized (this) {
          while (!m_kill && !m_waiting) {
            try {
              wait(100);
            } catch (InterruptedException ie) {
            }
          }
          if (m_kill) {
            return;
          }
          try {
            internalCheckHost(m_szHost);
          } finally {
            m_waiting = false;
            notifyAll();
          }
        }
      }
    }

    /**
     * Only threaded testers need this, and the worker exits at its next wake-up, within 100 ms.
     */
    public void shutdown() {
      if (m_thread != null) {
        synchronized (this) {
          m_kill = true;
          notifyAll();
        }
      }
    }
  }
}
