package com.valtarex.plugin.common.utils;

import com.mindbright.util.Base64;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.plugin.common.DsViewDBLookUp;
import com.valtarex.plugin.common.ssl.CertificatesAndKey;
import com.valtarex.protocols.adsap2.Adsap2Client;
import com.valtarex.protocols.adsap2.Adsap2PreauthorizeReply;
import com.valtarex.protocols.adsap2.Adsap2StatusReply;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's access to DSView: its interface and session, this server's settings
 * and certificates, the units and connections of its database, and the certificates
 * held by the appliances (pushed, cleared and preauthorized over ADSAP2).
 */
public class DSViewHelper {
	private static Logger logger = LoggerUtil.getLogger();

	private static DSViewHelper instance = null;

	/** Connection types that lead to a PDU. */
	private static final String[] PDU_CONNECTION_TYPES = { "avctSpc", "avctPmd" };

	private DSViewInterface dsviewInterface;

	private DSViewHelper() {
	}

	public static synchronized DSViewHelper getInstance() {
		if (instance == null) {
			instance = new DSViewHelper();
		}
		return instance;
	}

	/**
	 * @param dsview the interface DSView gave the add-on, used outside DSView's requests
	 */
	public void setDSViewInterface(DSViewInterface dsview) {
		dsviewInterface = dsview;
	}

	/**
	 * @return the DSView interface of the current request, else the add-on's
	 */
	public DSViewInterface getDSViewInterface() throws DSViewException {
		DSViewInterface dsview = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
		if (dsview == null) {
			dsview = dsviewInterface;
		}
		if (dsview == null) {
			throw new DSViewException("no DSView interface");
		}
		return dsview;
	}

	/**
	 * @return the DSView user's session map, or null outside a user's request
	 */
	public Map getSessionMap() {
		return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getSessionMap();
	}

	/**
	 * @return this DSView server's element: AvctOid, AvctSshPort, AvctSyslogPort and its
	 *         certificates; null when the repository has none
	 */
	public Map getDSViewServerMap() throws DSViewException {
		return first("avctServerProperties", "AvctAddress", "localhost");
	}

	public Object getDsViewServerOID() throws DSViewException {
		return getDSViewServerMap().get("AvctOid");
	}

	private Map getServerProperties() {
		try {
			return getDSViewServerMap();
		} catch (DSViewException ex) {
			throw new IllegalStateException("cannot read the DSView server properties", ex);
		}
	}

	/** @return the certificate every appliance holds until it is enrolled */
	public X509Certificate getApplianceGlobalCertificate() {
		return (X509Certificate) getServerProperties().get("AvctApplianceCertificate");
	}

	public PrivateKey getApplianceGlobalPrivateKey() {
		return (PrivateKey) getServerProperties().get("AvctApplianceCertificatePrivateKey");
	}

	/** @return the DSView certificate and key, trusting the global appliance certificate */
	public CertificatesAndKey getGlobalCertificatesAndKey() {
		Map server = getServerProperties();
		return dsviewCertificateAndKey(server, (X509Certificate) server.get("AvctApplianceCertificate"));
	}

	/** @return the DSView certificate and key to use with an appliance that holds applianceCert */
	public CertificatesAndKey loadDSViewCertificateAndKey(Map entityMap, X509Certificate applianceCert) {
		return dsviewCertificateAndKey(getServerProperties(), applianceCert);
	}

	private static CertificatesAndKey dsviewCertificateAndKey(Map server, X509Certificate applianceCert) {
		return new CertificatesAndKey((X509Certificate) server.get("AvctServerCertificate"),
				(PrivateKey) server.get("AvctServerCertificatePrivateKey"), applianceCert);
	}

	/**
	 * @return DSView's SSH public key for the appliance, as "ssh-rsa &lt;base64 blob&gt;"
	 */
	public String generateKnownHostsKey(Map applianceMap) throws DSViewException {
		CertificatesAndKey cnk = getGlobalCertificatesAndKey();
		try {
			byte[] blob = MindtermUtil.generateSignature(cnk.getDSViewKey(), cnk.getDSViewCert()).getPublicKeyBlob();
			return "ssh-rsa " + new String(Base64.encode(blob), "US-ASCII");
		} catch (Exception ex) {
			throw new DSViewException("cannot make the SSH key of DSView", ex);
		}
	}

	/**
	 * Gives the appliance its unit certificate and key over ADSAP2.
	 */
	public void setCertificatesInAppliance(Map unitMap, X509Certificate cert, PrivateKey key) throws DSViewException {
		setCertificates(unitMap, getApplianceCertificates(unitMap), cert, key);
	}

	/**
	 * Replaces the unit certificate of an appliance that presents oldCert.
	 */
	public void resetCertificatesInAppliance(Map unitMap, X509Certificate newCert, PrivateKey newKey,
			X509Certificate oldCert) throws DSViewException {
		setCertificates(unitMap, new X509Certificate[] { oldCert }, newCert, newKey);
	}

	/** Gives the appliance, which presents one of the trusted certificates, a certificate and key. */
	private void setCertificates(Map unitMap, X509Certificate[] trusted, X509Certificate cert, PrivateKey key)
			throws DSViewException {
		Adsap2Client client = openAdsap2Session(unitMap, trusted);
		try {
			checkStatus(client.setCertificates(cert, getGlobalCertificatesAndKey().getDSViewCert(), key).getStatus(), unitMap);
		} catch (RuntimeException ex) {
			throw new DSViewException("cannot set the certificates of " + unitMap.get("AvctAddress"), ex);
		} finally {
			closeAdsap2Session(client);
		}
	}

	/**
	 * Makes the appliance drop its unit certificate.
	 */
	public void clearCertificatesFromAppliance(Map unitMap) throws DSViewException {
		Adsap2Client client = openAdsap2Session(unitMap, getApplianceCertificates(unitMap));
		try {
			checkStatus(client.clearCertificates().getStatus(), unitMap);
		} catch (RuntimeException ex) {
			throw new DSViewException("cannot clear the certificates of " + unitMap.get("AvctAddress"), ex);
		} finally {
			closeAdsap2Session(client);
		}
	}

	/**
	 * Preauthorizes a serial session: a new certificate and key for the user, which the
	 * appliance accepts once told of them over ADSAP2.
	 * @param secure unused: the session is always encrypted
	 * @param port the port of the session, or null
	 * @return the session certificate and key, with the appliance certificate
	 */
	public CertificatesAndKey getPreAuthorizedApplianceCertificate(String ipAddress, Map controllerMap, String user,
			boolean secure, String port, Map propertiesMap, X509Certificate applianceCert) throws Exception {
		UtilityService utilityService = getDSViewInterface().getUtilityService();
		KeyPair keyPair = utilityService.generateKeyPair();
		Map extensions = new HashMap();
		if (port != null) {
			extensions.put("1.2.4", port);
		}
		X509Certificate sessionCert = utilityService.generateSignedCertificate(user, keyPair, extensions);

		Map unitMap = new HashMap(controllerMap);
		unitMap.put("AvctAddress", ipAddress);
		X509Certificate[] trusted = applianceCert == null ? getApplianceCertificates(unitMap)
				: new X509Certificate[] { applianceCert };
		Adsap2Client client = openAdsap2Session(unitMap, trusted);
		try {
			Adsap2PreauthorizeReply reply = client.preAuthorize(sessionCert);
			checkStatus(reply.getStatus(), unitMap);
		} finally {
			closeAdsap2Session(client);
		}
		return new CertificatesAndKey(sessionCert, keyPair.getPrivate(), applianceCert);
	}

	/** @return the certificates the appliance may present: its unit certificate and the global one */
	private X509Certificate[] getApplianceCertificates(Map unitMap) {
		X509Certificate unitCert = (X509Certificate) unitMap.get("AvctUnitCertificate");
		X509Certificate globalCert = getApplianceGlobalCertificate();
		return unitCert == null || unitCert.equals(globalCert) ? new X509Certificate[] { globalCert }
				: new X509Certificate[] { unitCert, globalCert };
	}

	private Adsap2Client openAdsap2Session(Map unitMap, X509Certificate[] trusted) throws DSViewException {
		CertificatesAndKey cnk = getGlobalCertificatesAndKey();
		try {
			Adsap2Client client = new Adsap2Client(InetAddress.getByName((String) unitMap.get("AvctAddress")),
					cnk.getDSViewKey(), new X509Certificate[] { cnk.getDSViewCert() }, trusted);
			client.establishSession();
			return client;
		} catch (IOException | RuntimeException ex) {
			throw new DSViewException("cannot open an ADSAP2 session with " + unitMap.get("AvctAddress"), ex);
		}
	}

	private void closeAdsap2Session(Adsap2Client client) {
		try {
			client.stopSession();
		} catch (Exception ex) {
			logger.log(Level.FINE, "error closing the ADSAP2 session", ex);
		}
	}

	private void checkStatus(int status, Map unitMap) throws DSViewException {
		if (status != Adsap2StatusReply.STATUS_OK) {
			throw new DSViewException("appliance " + unitMap.get("AvctAddress") + " refused the request, status " + status);
		}
	}

	/**
	 * Gives entityMap the certificate, key and oid of the unit it replaces.
	 * @param replacedUnitMap the replaced unit, or null to look it up by address
	 */
	public void addCertificateAndOid(Map entityMap, Map replacedUnitMap) throws DSViewException {
		if (replacedUnitMap == null) {
			replacedUnitMap = getDatabaseUnitMap(entityMap);
		}
		if (replacedUnitMap != null) {
			entityMap.put("AvctUnitCertificate", replacedUnitMap.get("AvctUnitCertificate"));
			entityMap.put("AvctUnitCertificatePrivateKey", replacedUnitMap.get("AvctUnitCertificatePrivateKey"));
			entityMap.put("AvctOid", replacedUnitMap.get("AvctOid"));
		}
	}

	/** @return the unit of the database at the entity's address, or null */
	public Map getDatabaseUnitMap(Map entityMap) throws DSViewException {
		return first("avctUnit", "AvctAddress", entityMap.get("AvctAddress"));
	}

	/** @return the unit of the database with the controller's oid, or null */
	public Map getDatabaseUnitMapByOid(Map controllerMap) throws DSViewException {
		return first("avctUnit", "AvctOid", controllerMap.get("AvctOid"));
	}

	/** @return the first element of the classification with that attribute value, or null */
	private Map first(String classification, String attribute, Object value) throws DSViewException {
		Map filterMap = new HashMap();
		filterMap.put(attribute, value);
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", classification);
		queryMap.put("AvctQueryAttributes", filterMap);
		List elements = getDSViewInterface().getRepositoryService().getElements(queryMap);
		return elements.isEmpty() ? null : (Map) elements.get(0);
	}

	/** @return the connections of the unit to its targets */
	public List getConnectedTargets(Map unitMap) throws DSViewException {
		return DsViewDBLookUp.getConnections(unitMap, getDSViewInterface());
	}

	/** @return the connections of the unit to the PDUs chained on a serial port */
	public List<Map> getConnectedIpduAppliances(String serialPortNumber, Map unitMap) throws DSViewException {
		List<Map> pdus = new ArrayList<Map>();
		for (Map connection : getPduConnections(unitMap)) {
			if (serialPortNumber.equals(String.valueOf(connection.get("AvctAEndPort")))) {
				pdus.add(connection);
			}
		}
		return pdus;
	}

	private List<Map> getPduConnections(Map unitMap) throws DSViewException {
		List<Map> pdus = new ArrayList<Map>();
		for (Iterator i = getConnectedTargets(unitMap).iterator(); i.hasNext();) {
			Map connection = (Map) i.next();
			for (String type : PDU_CONNECTION_TYPES) {
				if (type.equals(connection.get("AvctType"))) {
					pdus.add(connection);
				}
			}
		}
		return pdus;
	}

	/** @return the DSView name of each PDU of the unit, by PDU id */
	public Map getPduNames(Map unitMap) throws DSViewException {
		Map names = new HashMap();
		for (Map connection : getPduConnections(unitMap)) {
			names.put(connection.get("AvctIdentifier"), ((Map) connection.get("AvctZEnd")).get("AvctName"));
		}
		return names;
	}

	/** @return the connection of the unit to the PDU, or null */
	public Map getPduConnection(Map unitMap, String pduId) throws DSViewException {
		for (Map connection : getPduConnections(unitMap)) {
			if (pduId.equals(connection.get("AvctIdentifier"))) {
				return connection;
			}
		}
		return null;
	}

	/** @return the PDU's unit, or null */
	public Map getPduTarget(Map unitMap, String pduId) throws DSViewException {
		Map connection = getPduConnection(unitMap, pduId);
		return connection == null ? null : (Map) connection.get("AvctZEnd");
	}

	/** @return the target of each outlet of the PDU, by outlet number */
	public Map getOutletTargets(Map unitMap, String pduId) throws DSViewException {
		Map targets = new HashMap();
		Map pdu = getPduTarget(unitMap, pduId);
		if (pdu != null) {
			for (Iterator i = getConnectedTargets(pdu).iterator(); i.hasNext();) {
				Map connection = (Map) i.next();
				targets.put(connection.get("AvctIdentifier"), connection.get("AvctZEnd"));
			}
		}
		return targets;
	}

	/** @return the DSView name of each outlet of the PDU, by outlet number */
	public Map getOutletNames(Map unitMap, String pduId) throws DSViewException {
		Map names = new HashMap();
		Map targets = getOutletTargets(unitMap, pduId);
		for (Iterator i = targets.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			names.put(e.getKey(), ((Map) e.getValue()).get("AvctName"));
		}
		return names;
	}
}
