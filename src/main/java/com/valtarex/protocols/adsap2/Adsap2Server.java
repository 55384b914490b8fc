/*
 * Runs a blocking TCP accept loop on its own thread, hands each accepted socket to an
 * SslConnectionThread, and tracks live connections so an idle monitor can stop those that stay
 * quiet longer than the inactivity timeout. Each setter and startService is refused while the
 * service is active, so port, ciphers, timeout and handler must be set before starting.
 * startService blocks until run has bound the listening socket. stopService clears the thread
 * field, closes the socket to break accept, and joins the thread, whose finally block tears down
 * the monitor and connections and notifies the handler. Other package classes read keys, chains,
 * ciphers and the SSL protocol setting through static accessors.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Server implements InterfaceAdsap2, Runnable
{
  /**
   * Shared by every server in the process, not per instance; seeded from a system property when
   * the class loads and replaceable through setSslProtocols.
   */
  private static String sslProtocols;

  // Encoded string table, decoded when the class is loaded
  private static final String[] STRINGS = { decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    "600000" /* default (ms) */, decodeString(prepareChars("")),
    "Adsap2Server.INACTIVITY_TIMEOUT",
    decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")), decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    "Adsap2Server.INACTIVITY_TIMEOUT", "600000" /* default (ms) */ };

  static {
    // Read once at class load, so changing the property later has no effect unless setSslProtocols
    // is called.
    sslProtocols = System.getProperty("Adsap2Server.SSL_PROTOCOLS", "").toString();
  }

  /**
   * Must be non-null when run starts; otherwise run logs an error and exits before binding any
   * socket.
   */
  InterfaceAdsap2RequestHandler requestHandler = null;
  private ArrayList<PrivateKey> privateKeys = null;
  private ArrayList<X509Certificate[]> certificateChains = null;
  /**
   * ServerSocket(port) in run binds this port on all local addresses.
   */
  private int port = 3871;
  private String[] ciphers = InterfaceAdsap2.ADSAP2_CIPHERS;
  /**
   * Milliseconds of silence after which the idle scan stops a connection; also passed to the idle
   * monitor when run creates it.
   */
  private long inactivityTimeout;

  private Thread serverThread = null;

  /**
   * run calls startupComplete on it once the socket is bound, which releases startService, and
   * executionComplete at the very end of shutdown.
   */
  protected final CompletionMonitor m_AcceptMonitor = new CompletionMonitor(this);

  private ServerSocket serverSocket = null;

  private Adsap2ServerTask idleMonitor = null;

  /**
   * Touched from the accept thread, connection threads and the idle scan; Vector's own locking
   * guards each single call.
   */
  private Vector connections = new Vector();

  public Adsap2Server(ArrayList<PrivateKey> key, ArrayList<X509Certificate[]> certificates, InterfaceAdsap2RequestHandler handlerIn)
    throws ExceptionRequestFailed
  {
    // The Adsap2Server.INACTIVITY_TIMEOUT system property supplies the timeout, falling back to
    // 600000 ms (ten minutes); a non-numeric property makes Long.parseLong throw
    // NumberFormatException out of the constructor.
    this.inactivityTimeout = Long.parseLong(System.getProperty(STRINGS[34], STRINGS[32]));

    // Keys and chains are kept as parallel lists, so the counts must match; a mismatch is logged
    // and rejected before anything is stored.
    if (key.size() != certificates.size()) {
      Trace.logError(
        STRINGS[33]
        , STRINGS[31]);

      throw new ExceptionRequestFailed();
    }
    // Copies the caller's lists so later additions or removals on them do not change this server;
    // the key and chain objects themselves are shared.
    this.privateKeys = new ArrayList();
    this.privateKeys.addAll(key);
    this.certificateChains = new ArrayList();
    this.certificateChains.addAll(certificates);
    this.requestHandler = handlerIn;
  }

  /**
   * No size check here, since exactly one entry goes into each list.
   */
  public Adsap2Server(PrivateKey key, X509Certificate[] certificates, InterfaceAdsap2RequestHandler handlerIn)
  {
    this.inactivityTimeout = Long.parseLong(System.getProperty(STRINGS[51], STRINGS[52]));

    this.privateKeys = new ArrayList();
    this.privateKeys.add(key);
    this.certificateChains = new ArrayList();
    this.certificateChains.add(certificates);
    this.requestHandler = handlerIn;
  }

  public void setPort(int portIn)
    throws ExceptionRequestFailed
  {
    try
    {
      // The port is only read when run binds the socket, so a change while active could not take
      // effect; the call fails instead.
      if (isServiceActive()) {
        Trace.logError(
          STRINGS[37]
          , STRINGS[38]);

        throw new ExceptionRequestFailed();
      }
    } catch (ExceptionRequestFailed e) {
      throw e;
    }
    this.port = portIn;
  }

  public void setCiphers(String[] ciphersIn)
    throws ExceptionRequestFailed
  {
    try
    {
      if (isServiceActive()) {
        Trace.logError(
          STRINGS[47]
          , STRINGS[48]);

        throw new ExceptionRequestFailed();
      }
    } catch (ExceptionRequestFailed e) {
      throw e;
    }
    // Stores the caller's array without copying; getCiphers later hands out this same array.
    this.ciphers = ciphersIn;
  }

  public void setInactivityTimeout(long timeoutIn)
    throws ExceptionRequestFailed
  {
    try
    {
      if (isServiceActive()) {
        Trace.logError(
          STRINGS[8]
          , STRINGS[9]);

        throw new ExceptionRequestFailed();
      }
    } catch (ExceptionRequestFailed e) {
      throw e;
    }
    // run passes this value to the idle monitor when it starts, and the idle scan reads the field
    // on every pass.
    this.inactivityTimeout = timeoutIn;
  }

  public void setRequestHandler(InterfaceAdsap2RequestHandler handlerIn)
    throws ExceptionRequestFailed
  {
    try
    {
      if (isServiceActive()) {
        Trace.logError(
          STRINGS[49]
          , STRINGS[50]);

        throw new ExceptionRequestFailed();
      }
    } catch (ExceptionRequestFailed e) {
      throw e;
    }
    this.requestHandler = handlerIn;
  }

  /**
   * Stays active while either the thread or the socket exists, so during shutdown it reports true
   * until run's finally clears both fields.
   */
  public synchronized boolean isServiceActive()
  {
    if (this.serverThread != null) {
      return true; }
    if (this.serverSocket == null) {
      return false; } return true;
  }

  public synchronized void stopService()
  {
    Trace.logInfo(
      STRINGS[6]
      , STRINGS[7]);

    Thread tempThreadRef = this.serverThread;

    // Clearing the field first makes the accept loop's condition false, so the thread leaves the
    // loop even if accept returns a socket.
    this.serverThread = null;

    if (tempThreadRef != null)
      tempThreadRef.interrupt();

    try
    {
      // Closing the socket makes a blocked accept throw, sending run into its IOException path and
      // then its finally block; interrupt alone does not unblock ServerSocket.accept.
      closeServerSocket();

      if (tempThreadRef != null) {
        Trace.logInfo(
          STRINGS[5]
          , STRINGS[0]);

        try
        {
          // Waits for run's finally to finish tearing down connections and notifying the handler,
          // so stopService returns only after shutdown completes; an interrupt here is logged and
          // shutdown continues.
          tempThreadRef.join();
        }
        catch (InterruptedException e) {
          Trace.logError(
            STRINGS[1]
            , STRINGS[4]
            , e);
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw e;
    }

    Trace.logInfo(
      STRINGS[3]
      , STRINGS[2]);
  }

  public synchronized void startService()
    throws ExceptionRequestFailed
  {
    try
    {
      if (isServiceActive()) {
        Trace.logError(
          STRINGS[27]
          , STRINGS[26]);

        throw new ExceptionRequestFailed();
      }

    }
    catch (ExceptionRequestFailed e) {
      throw e;
    }
    Trace.logInfo(
      STRINGS[28]
      , STRINGS[30]);

    // The new thread executes this object's run method.
    this.serverThread = new Thread(this, STRINGS[29]);

    this.serverThread.start();

    // Blocks the caller until run reports that the listening socket is bound.
    this.m_AcceptMonitor.waitUntilStartupComplete();
  }

  private void closeServerSocket()
  {
    // Reads the field once so the null check and close act on the same object even if another
    // thread clears the field meanwhile.
    ServerSocket tempSocketRef = this.serverSocket;

    if (tempSocketRef == null) {
      Trace.logInfo(
        STRINGS[43]
        , STRINGS[39]);

      return;
    }

    try {
      Trace.logInfo(
        STRINGS[44]
        , STRINGS[42]);

      tempSocketRef.close();
    } catch (IOException e) {
      // Close failures are only logged, so callers go on with their remaining shutdown steps.
      Trace.logError(
        STRINGS[41]
        , STRINGS[40]
        , e);
    }

  }

  public void removeConnection(SslConnectionThread connectionToRemove)
  {
    try
    {
      this.connections.remove(connectionToRemove);

      Trace.logInfo(
        STRINGS[36]
        , STRINGS[35] + this.connections.size());

      // With no connections left the idle monitor is paused, so it runs only while there is
      // something to check; addConnection resumes it.
      if (this.connections.size() <= 0) {
        try {
          if (this.idleMonitor != null)
            this.idleMonitor.suspendThread();
        }
        catch (ArrayIndexOutOfBoundsException e) {
          throw e;
        }

      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw e;
    }
  }

  public void addConnection(SslConnectionThread connectionToAdd)
  {
    this.connections.add(connectionToAdd);

    Trace.logInfo(
      STRINGS[24]
      , STRINGS[25] + this.connections.size());

    // Null before run creates the monitor and after shutdown; the connection is then tracked but
    // nothing is resumed.
    if (this.idleMonitor != null)
      this.idleMonitor.resumeThread();
  }

  private void closeIdleConnections() {
    // Taken once so every connection is measured against the same instant.
    long currentTime = System.currentTimeMillis();

    Enumeration en = this.connections.elements();

    while (en.hasMoreElements()) {
      SslConnectionThread connection = (SslConnectionThread)en.nextElement();
      try
      {
        // Strict comparison: with a 600000 ms timeout and last activity at 1000000, a scan at
        // 1600000 keeps the connection (600000 is not greater), while a scan at 1700000 stops it
        // (700000 elapsed).
        if (currentTime - connection.getLastActivityTime() > this.inactivityTimeout) {
          Trace.logInfo(
            STRINGS[45]
            , STRINGS[46]);

          connection.stopConnection();
        }
      }
      catch (ArrayIndexOutOfBoundsException e) {
        throw e;
      }
    }
  }

  @Override
  public void run()
  {
    // Log entries used during shutdown depend on how the accept loop ended
    String stopCategory = STRINGS[20];
    String stopMessage = STRINGS[17];
    try
    {
      // This early return skips startupComplete; only executionComplete in finally signals the
      // monitor.
      if (this.requestHandler == null) {
        Trace.logError(
          STRINGS[12]
          , STRINGS[18]);

        stopCategory = STRINGS[21];
        stopMessage = STRINGS[23];
        return;
      }

      // Started and then suspended at once, so the monitor stays idle until addConnection resumes
      // it for the first connection.
      this.idleMonitor = new Adsap2ServerTask(this, this.inactivityTimeout);

      this.idleMonitor.start();
      this.idleMonitor.suspendThread();

      // Binding failures such as a port already in use throw IOException and take the error path
      // below.
      this.serverSocket = new ServerSocket(this.port);

      this.m_AcceptMonitor.startupComplete();

      // Runs only while this thread is still the registered server thread; stopService clears the
      // field to end the loop.
      while (this.serverThread == Thread.currentThread()) {
        Trace.logInfo(
          STRINGS[22]
          , STRINGS[14]);

        Socket newSocket = this.serverSocket.accept();

        // The new object is not stored here; it enters the connection list only through
        // addConnection.
        new SslConnectionThread(this, newSocket);
      }

      // Reached only when the loop condition fails after an accept has returned normally.
      stopCategory = STRINGS[13];
      stopMessage = STRINGS[19];
    }
    catch (IOException e)
    {
      Trace.logError(
        STRINGS[11]
        , STRINGS[16]
        , e);
      // The usual path when stopService closes the socket, since the blocked accept then throws.
      stopCategory = STRINGS[10];
      stopMessage = STRINGS[15];
      return;
    } finally {
      // Runs on every exit path, including the missing-handler return, so state is reset and the
      // monitor signalled even when startup failed.
      this.serverThread = null;
      closeServerSocket();
      this.serverSocket = null;

      if (this.idleMonitor != null) {
        this.idleMonitor.stopThread();
      }

      this.idleMonitor = null;

      // Drains from the front, removing each connection from the list before stopping it.
      while (this.connections.size() > 0) {
        try {
          ((SslConnectionThread)this.connections.remove(0)).stopConnection();
        } catch (ArrayIndexOutOfBoundsException e) {
          Trace.logInfo(
            stopCategory
            , stopMessage);
        }
      }
      Trace.logInfo(stopCategory, stopMessage);

      try
      {
        // Empties the list once more before the handler is told the server has stopped.
        this.connections.clear();

        if (this.requestHandler != null)
          this.requestHandler.serverStopped();
      }
      catch (ArrayIndexOutOfBoundsException e) {
        throw e;
      }

      // Final signal, made after the handler callback.
      this.m_AcceptMonitor.executionComplete();
    }
  }

  // Package-level accessors
  static void runIdleCheck(Adsap2Server server)
  {
    // Lets another class in the package run the idle scan for a given server on its own schedule.
    server.closeIdleConnections();
  }

  static String setSslProtocols(String value)
  {
    // Replaces the process-wide value for all servers and returns the same string so the call can
    // be used inline.
    Adsap2Server.sslProtocols = value;
    return value;
  }

  static String getSslProtocols()
  {
    return sslProtocols;
  }

  static ArrayList getPrivateKeys(Adsap2Server server)
  {
    // Like the chain and cipher accessors below, returns the server's own object, not a copy, so a
    // caller's changes affect the server.
    return server.privateKeys;
  }

  static ArrayList getCertificateChains(Adsap2Server server)
  {
    return server.certificateChains;
  }

  static String[] getCiphers(Adsap2Server server)
  {
    return server.ciphers;
  }

  private static char[] prepareChars(String input)
  {
    // toCharArray gives a fresh array, so the in-place changes below never touch the input;
    // single-character inputs also get an XOR with 0x43 before decodeString runs.
    char[] chars = input.toCharArray();
    if (chars.length == 1)
      chars[0] = ((char)(chars[0] ^ 0x43));
    return chars;
  }

  private static String decodeString(char[] data)
  {
    for (int i = 0; i < data.length; i++)
    {
      int key;
      // The key cycles through 40, 60, 104, 53, 67 by position; index 7 uses 7 % 5 = 2, so key
      // 104.
      switch (i % 5) {
      case 0:
        key = 40;
        break;
      case 1:
        key = 60;
        break;
      case 2:
        key = 104;
        break;
      case 3:
        key = 53;
        break;
      default:
        key = 67;
        break;
      }
      data[i] = ((char)(data[i] ^ key));
    }
    // The array is changed in place; interning makes equal table entries share one String
    // instance.
    return new String(data).intern();
  }
}
