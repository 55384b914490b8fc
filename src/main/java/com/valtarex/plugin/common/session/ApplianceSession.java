package com.valtarex.plugin.common.session;

import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;
import com.valtarex.plugin.common.ssl.TimeoutException;
import com.valtarex.plugin.common.utils.CertUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * ApplianceSession manages the session ids of DSView appliances for a
 * single-user session.  When a session id is requested, the AvTrans protocol
 * will be used to attempt a login with the SSL certificate of DSView and get
 * the session id.
 *
 */
public class ApplianceSession
{
	private static Logger logger = LoggerUtil.getLogger();

    /** Singleton instance */
    private static ApplianceSession instance;

    /** ID of a DSView certificate value */
    public static final String ID_LOGIN_CERTIFICATE = "login.certificate";

    /** Element name for the login action */
    public static final String ELEMENT_ACTION_LOGIN = "login";

    /** Time to wait before cleaning up session ids */
    public static final long CLEANUP_PERIOD = 5 * 60 * 1000; // 5 minutes

    /** Time to wait before resetting session id and getting another */
    public static final long SESSION_TIMEOUT = 60 * 60 * 1000; // 1 hour


    /** Timeout appliacable for single host channels  */
    public static final long SHORTER_SESSION_TIMEOUT = 2 * 60 * 1000; // 2 mins

    /** The time when the session ids were last cleaned up */
    public long lastCleanUp;

    /**
     * Synchronized so concurrent first calls share one instance and one session cache.
     */
    public static synchronized ApplianceSession getInstance()
    {
        if (instance == null)
            instance = new ApplianceSession();

        return instance;
    }

    private ApplianceSession()
    {
    }

    /** Maps ipAddress -> SessionElement */
    private Map<String, SessionElement> sessionIds =
    	new HashMap<String, SessionElement>();


    /**
     * Exchanges an avtrans document with the appliance at the specified
     * ipAddress.  The session id of the avtrans document will be replaced
     * before it is sent over the wire.
     *
     * If an invalid session exception is received, it will attempt to login
     * to the appliance at the IP address and try the request again. If it
     * still fails, an IOException will be thrown.
     *
     * @param applianceMap Map maping the keys from the inventory DB.
     * @param document the avtrans document to send to the appliance
     * @return the avtrans response document from the appliance
     * @throws IOException if a connection could not be made to the appliance
     * @throws TimeoutException if a read timout occurs
     */
    public Document exchangeDocument(Map applianceMap,
            Document document, int timeout)
        throws IOException, TimeoutException
    {
        String ipAddress = (String) applianceMap.get("AvctAddress");
        // At most three attempts. Each one re-reads the session id, so an id removed after a
        // "login" reply forces a fresh login on the next pass.
        for (int i = 0; i < 3; i++)
        {
            String sessionId = getSessionId(applianceMap, document);
            // This rewrites the caller's document in place; the sid ends up as whatever the last
            // attempt used.
            replaceSessionIdInDocument(document, sessionId);
            Document response = sendDocumentImpl(applianceMap, document,timeout);

            if (isInvalidSessionResponse(response) == false)
                return response;

            // An action of "login" in the reply means the appliance rejected the sid; dropping the
            // cached id makes the next getSessionId log in again.
            removeSessionId(applianceMap, ipAddress);
        }
        // if two retries have occurred, then give up
        throw new IOException("unable to send the request after 3 times "
        		+ipAddress);
    }

    /**
     * Uploads a file to the appliance at the specified ipAddress
     *
     * @param applianceMap Map maping the keys from the inventory DB.
     * @param fileName path of the file to save as
     * @param type the type of the file
     * @param in InputStream that contains the data to be streamed over SSL
     * @param timeout timeout in milliseconds
     * @throws java.io.IOException If there's a communication problem
     * @throws com.valtarex.plugin.common.ssl.TimeoutException If a timeout occured
     */
    public void uploadFile(Map applianceMap, String fileName, ApplianceCommunicationInterface.FileType type,
            InputStream in, int timeout)
        throws IOException, TimeoutException
    {
        // Unlike exchangeDocument, an invalid session here is not detected or retried.
        String sessionId = getSessionId(applianceMap, null);

        ApplianceCommunicationInterface comm = ApplianceCommunicationFactory.getInstance();
        comm.uploadFile(applianceMap, sessionId, fileName, type, in, timeout);
    }

    /**
     * Uploads a file to the appliance at the specified ipAddress
     *
     * @param applianceMap Map maping the keys from the inventory DB.
     * @param fileName path of the file to save as
     * @param type the type of the file
     * @param in InputStream that contains the data to be streamed over SSL
     * @param size for big files the size needs to specified.
     * @param timeout timeout in milliseconds
     * @throws java.io.IOException If there's a communication problem
     * @throws com.valtarex.plugin.common.ssl.TimeoutException If a timeout occured
     */
    public void uploadFile(Map applianceMap, String fileName, ApplianceCommunicationInterface.FileType type,
            InputStream in, long size, int timeout )
        throws IOException, TimeoutException
    {
        String sessionId = getSessionId(applianceMap, null);

        ApplianceCommunicationInterface comm = ApplianceCommunicationFactory.getInstance();
        comm.uploadFile(applianceMap, sessionId, fileName, type, in, size,timeout);
    }

    /**
     * Downloads a file from the appliance at the specified ipAddress
     *
     * @param applianceMap Map maping the keys from the inventory DB.
     * @param fileName name of file to download
     * @param type the type of the file
     * @param timeout timeout in milliseconds
     * @return an input stream
     * @throws IOException
     * @throws TimeoutException
     */
    public InputStream downloadFile(Map applianceMap, String fileName,
            ApplianceCommunicationInterface.FileType type, int timeout)
        throws IOException, TimeoutException
    {
        String sessionId = getSessionId(applianceMap, null);

        ApplianceCommunicationInterface comm = ApplianceCommunicationFactory.getInstance();
        return comm.downloadFile(applianceMap, sessionId, fileName, type, timeout);
    }

    /**
     * Returns the local IP addresss used to communicate with the
     * appliance.
     *
     * @param applianceMap Map maping the keys from the inventory DB.
     * @return local IP address
     */
    public String getLocalIPAddress(Map applianceMap)
    {
        ApplianceCommunicationInterface comm = ApplianceCommunicationFactory.getInstance();
        return comm.getLocalIPAddress(applianceMap);
    }

    /**
     * Communicates with DSView to send the request for the avtrans document
     * and receive the response.
     *
     * @param applianceMap
     * @param document
     * @return Document
     * @throws TimeoutException
     * @throws IOException
     */
    private Document sendDocumentImpl(Map applianceMap, Document document, int timeout)
        throws TimeoutException, IOException
    {
	    String documentStr = serializeDocument(document);
	    logger.fine("\n-> " + documentStr);

	    ApplianceCommunicationInterface comm =
	        ApplianceCommunicationFactory.getInstance();
	    String responseStr = comm.exchangeDocument(applianceMap, documentStr, timeout);

	    logger.fine("\n<- " + responseStr);

	    // A null reply is reported as IOException, so exchangeDocument's caller sees it like a
	    // connection failure.
	    if (responseStr == null)
	        throw new IOException("exchangeDocument returned null");

	    return deserializeDocument(responseStr);
	}

    /**
     * Logins to DSView, returning the session id.
     *
     * @param applianceMap
     * @param originalDocument
     * @return String
     */
    private String login(Map applianceMap, Document originalDocument)
        throws IOException, TimeoutException
    {
    	// Uploads and downloads have no request to reuse, so a "get" on "dsview.preDiscovery" with
    	// an empty payload stands in as the login template.
    	if (originalDocument == null) //sending a null document for preDiscovery
    	{
    		Map payload = new HashMap();
    		String path = "dsview.preDiscovery";
    		Map paths = new HashMap(1);
    		paths.put("path", path);
    		String action = "get";
    		originalDocument = AvTransFacade.getInstance().createAvTransDocument(
    				paths,
    				action,
    				payload);
    	}
    	return doLogin(applianceMap, originalDocument);
    }

    /**
     * Gets the appliance session id to use with ipAddress
     *
     * @param applianceMap
     * @param originalDocument
     * @return ID of session
     * @throws TimeoutException
     */
    private String getSessionId(Map applianceMap, Document originalDocument)
        throws IOException, TimeoutException
    {
        boolean useSessionMap = false;

		String ipAddress = (String) applianceMap.get("AvctAddress");
        ipAddress = ipAddress.trim();

        SessionElement se;
        synchronized (sessionIds)
        {
            se = sessionIds.get(ipAddress);
        }

        // Cleanup happens after the lookup, so an entry fetched just before may be evicted yet
        // still used for this call.
        cleanUpSessions();

        if (se == null)
        {
        	// The login runs outside the lock, so network round trips never block other addresses'
        	// lookups.
        	String id = login(applianceMap, originalDocument);
        	// Re-read under the lock because another thread may have logged in to the same address
        	// while this one was outside it; the first stored id wins and this login's id is
        	// dropped.
        	synchronized (sessionIds)
        	{
        		se = sessionIds.get(ipAddress);

        		if (se == null)
        		{
        			se = new SessionElement(id);
        			sessionIds.put(ipAddress, se);
        		}
        	}
        }

        //In case this is a single host channel use a shorter session timeout.
    	//For a single host channel the AvctOid will be either 0 or null.
    	Long oid = (Long) applianceMap.get("AvctOid");
    	// Only a Long or null is accepted for "AvctOid"; another type throws ClassCastException.
    	// This is set on every call, so the entry's timeout follows the latest caller for that
    	// address.
    	boolean shorterTimeout = (oid == null || oid.longValue()==0);
    	se.setUseShorterTimeout(shorterTimeout);

        String id;
        logger.fine("calling getSessionMap()");
        Map sessionMap = DSViewHelper.getInstance().getSessionMap();

        if (sessionMap != null)
        {
            String key =
                "SID-" + ipAddress;
            logger.fine("sessionMap keys = [" + sessionMap.keySet() + "]");
            id = (String) sessionMap.get(key);
            if (id == null)
            {
                id = login(applianceMap, originalDocument);
                sessionMap.put(key, id);
            }
        }
        else
        {
        	logger.fine("sessionMap is null");
        	// getId refreshes the timestamp, so the local timeout counts from last use, not from
        	// login.
        	id = se.getId();
        }
        logger.fine("returning session id");
        return id;
    }

    /**
     * Remove the Session ID corresponding to the ipAddress from the session Map.
     * @param applianceMap
     * @param ipAddress
     */
    private void removeSessionId(Map applianceMap, String ipAddress)
    {
    	logger.fine("calling getSessionMap()");
        Map sessionMap = DSViewHelper.getInstance().getSessionMap();
        if (sessionMap != null)
        {
            String key =
                "SID-" + ipAddress.trim();
            logger.fine("sessionMap keys = [" + sessionMap.keySet() + "]");
            sessionMap.remove(key);
        }else{
        	logger.fine("sessionMap is null");
        	synchronized (sessionIds)
        	{
        		sessionIds.remove(ipAddress.trim());
        	}
        }
    }

    /**
     * Logs into DSView using the AvTrans protocol
     *
     * @param applianceMap
     * @param originalDocument request to be sent to DSView
     * @return String DSView's session id
     * @throws IOException
     * @throws TimeoutException
     */
    private String doLogin(Map applianceMap, Document originalDocument) throws IOException, TimeoutException
    {
        // Sending with an emptied sid is meant to provoke the "login" reply, whose body then
        // becomes the template for the real login request.
        removeSessionIdAndError(originalDocument);

        // Send a document without a valid session, which should
        // get a response indicating the session is invalid.
       Document response = sendDocumentImpl(applianceMap, originalDocument,
                                    60000);
        if (isInvalidSessionResponse(response) == false)
        {
            // Trying to get a response without a session should result in
            // the response asking for login.
            throw new RuntimeException("Unable to login with AvTrans. Should have received an invalid session id error response.");
        }

        // remove the session id and error from the response
        removeSessionIdAndError(response);

        Element root =  response.getRootElement();
        Element payload = getRequiredElement(root, "payload");

        // add the certificate field
        Element cert = new Element("parameter");
        cert.setAttribute("id",ID_LOGIN_CERTIFICATE);
        cert.setAttribute("structure", "hidden");
        Element value = new Element("value");

        // get the X509Certificate for the appliance
        ApplianceCommunicationInterface ac = ApplianceCommunicationFactory.getInstance();
        X509Certificate dsviewCert = ac.getDSViewCertificateForAppliance(applianceMap);

        // and set the value of the cert element
        try
        {
            // The certificate travels as Base64 of its DER encoding in a hidden parameter with id
            // "login.certificate".
            value.setText(CertUtil.base64Encode(dsviewCert.getEncoded()));
        }
        catch (CertificateEncodingException ex)
        {
            throw new RuntimeException("error encoding the DSView certificate as string", ex);
        }
        cert.addContent(value);
        payload.addContent(cert);

        // Turning the server's reply into a request: the action becomes "login", and the agents
        // are swapped so it goes back to where it came from.
        replaceActionInDocument(response, ELEMENT_ACTION_LOGIN);

        // swap the src and dest agents
        swapAgents(response);

        // send the login request
        response = sendDocumentImpl(applianceMap, response, 60000);
        root = response.getRootElement();
        Element error = root.getChild("error");
        // Any error element in the second reply fails the login with the whole reply text; no
        // retry is attempted here.
        if (error != null)
        {
            throw new RuntimeException("unable to login: " + serializeDocument(response));
        }

        // extract the session id from the response
        Element sid = getRequiredElement(root, "sid");
        return sid.getText();
    }

    private void replaceSessionIdInDocument(Document document, String sessionId)
    {
        Element sessionIdElement = document.getRootElement().getChild("sid");
        if (sessionIdElement == null)
        {
            sessionIdElement = new Element("sid");
            // A new sid goes in as the first child of the root.
            document.getRootElement().addContent(0, sessionIdElement);
        }
        else
        {
            sessionIdElement.removeContent();
        }
        sessionIdElement.setText(sessionId);
    }

    private void replaceActionInDocument(Document document, String action)
    {
        Element actionElement = document.getRootElement().getChild("action");
        if (actionElement == null)
        {
            actionElement = new Element("action");
            // A new action goes in as the first child of the root.
            document.getRootElement().addContent(0, actionElement);
        }
        else
        {
            actionElement.removeContent();
        }
        actionElement.setText(action);
    }



    private String serializeDocument(Document document)
    {
        XMLOutputter outputter = new XMLOutputter();
        return outputter.outputString(document);
    }

    private Document deserializeDocument(String responseStr)
    {
        // External general and parameter entities and external DTD loading are switched off, so
        // parsing the reply never fetches outside content.
        SAXBuilder saxBuilder = new SAXBuilder(false);
        // do not resolve external entities or DTDs
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try
        {
            return saxBuilder.build(new StringReader(responseStr));
        }
        catch (JDOMException ex)
        {
            // Malformed XML becomes an unchecked IllegalArgumentException carrying the full reply
            // text, not an IOException.
            throw new IllegalArgumentException("invalid xml: " + responseStr, ex);
        }
        catch (IOException ex)
        {
			logger.log(Level.SEVERE, "error parsing xml", ex);
            throw new RuntimeException("error parsing xml: " + responseStr, ex);
        }
    }

    private boolean isInvalidSessionResponse(Document response)
    {
        Element root = response.getRootElement();
        Element action = root.getChild("action");
        // No action element is treated as a normal reply, not a login request.
        if (action == null) {
            return false;
        }

        String value = action.getValue();
        // The match is exact and untrimmed; whitespace around "login" counts as a valid session.
        if (value != null && value.equals(ELEMENT_ACTION_LOGIN)) {
            return true;
        }
        return false;
    }

    private void removeSessionIdAndError(Document originalDocument)
    {
        Element sid = originalDocument.getRootElement().getChild("sid");
        // The sid element is emptied but kept, so its position in the document is unchanged.
        if (sid != null)
            sid.removeContent();
        // Only the first "error" child is removed.
        originalDocument.getRootElement().removeChild("error");
    }

    private void swapAgents(Document doc)
    {
        Element agents = getRequiredElement(doc.getRootElement(), "agents");
        Element src = getRequiredElement(agents, "src");
        // Both values are trimmed before the swap, so surrounding whitespace is lost.
        String srcStr = src.getTextTrim();
        Element dest = getRequiredElement(agents, "dest");
        String destStr = dest.getTextTrim();
        src.setText(destStr);
        dest.setText(srcStr);
    }

    private Element getRequiredElement(Element parent, String name)
    {
        Element e = parent.getChild(name);
        // Unchecked, so a reply missing a required element escapes the IOException and
        // TimeoutException handling of callers.
        if (e == null)
            throw new RuntimeException("no '" + name + "' element found in XML");

        return e;
    }

    private void cleanUpSessions()
    {
        long now = System.currentTimeMillis();
        // Sweeps at most once per 300,000 ms. lastCleanUp starts at 0, so the first call always
        // sweeps.
        if (now - lastCleanUp > CLEANUP_PERIOD)
        {
            lastCleanUp = now;

            synchronized (sessionIds)
            {
                Iterator<Map.Entry<String, SessionElement>> i = sessionIds.entrySet().iterator();
                while (i.hasNext())
                {
                    Map.Entry<String, SessionElement> entry = i.next();
                    if (entry.getValue().isTimedOut(now))
                        i.remove();
                }
            }
        }
    }

    private static class SessionElement
    {
        private String sessionId;
        private long timestamp;
        private boolean shorterTimeout;

        public SessionElement(String id)
        {
            sessionId = id;
            timestamp = System.currentTimeMillis();
        }

        /**
         * Limits are 120,000 ms for single host channels and 3,600,000 ms otherwise, measured from
         * creation or the last getId.
         */
        public boolean isTimedOut(long currentTime)
        {
        	if (shorterTimeout)
        	    return (currentTime - timestamp) > SHORTER_SESSION_TIMEOUT;

        	return (currentTime - timestamp) > SESSION_TIMEOUT;
        }

        public String getId()
        {
            timestamp = System.currentTimeMillis();
            return sessionId;
        }

        public void setUseShorterTimeout(boolean shorterTimeout)
        {
        	this.shorterTimeout = shorterTimeout;
        }
    }
}
