/*
 * Queries and changes per-connection license state through the license manager service reached
 * from the current thread's add-on context. Each license call builds a query map of classification
 * avctLicense plus the requested license type, and passes it to that service together with a
 * connection map. Batch methods walk lists of connection maps keyed by AvctIdentifier: one reports
 * ENABLED or DISABLED for the connections a filter accepts, one reserves or releases connections
 * picked by id, and one releases every licensed connection. Availability checks compare the
 * service's available count with the number of connections wanted.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.LicenseManagerService;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseFacade {

	/**
	 * Created on the first getInstance call and reused afterwards; the instance keeps no state of
	 * its own.
	 */
	private static LicenseFacade singleton = null;

	private final static Logger logger = Logger.getLogger(LicenseFacade.class.getName());

	/**
	 * Only ENABLED and DISABLED are produced by the status map built in this class.
	 */
	public static enum LicenseStatus {
		ENABLED, DISABLED, UNKNOWN
	}

	public static LicenseFacade getInstance() {
		if (singleton == null) {
			singleton = new LicenseFacade();
		}
		return singleton;
	}

	/**
	 * Builds an id-to-status map for the connections the filter accepts. Rejected connections get
	 * no entry, so a missing key means filtered out, not unlicensed. A null or empty list yields
	 * an empty map, but filtering must be non-null once the list has entries. Each accepted
	 * connection costs one license-manager query.
	 */
	public Map<String, LicenseStatus> getConnectionIdToLicensStatusMap(List dsiewConnectionMaps, LicenseConnectionFiltering filtering, String lienceType) throws DSViewException {
		Map<String, LicenseStatus> connectionIdToLicensStatusMap = new HashMap<String, LicenseStatus>();
		if (dsiewConnectionMaps != null && !dsiewConnectionMaps.isEmpty()) {
			Iterator iter = dsiewConnectionMaps.iterator();
			while (iter.hasNext()) {
				Map connectionMap = (Map) iter.next();
				if (filtering.isConnectionLicenseable(connectionMap)) {
					// Connections that share an AvctIdentifier overwrite one another, and the last
					// one in list order wins.
					String connId = (String) connectionMap.get("AvctIdentifier");
					if (isLicensed(connectionMap, lienceType)) {
						connectionIdToLicensStatusMap.put(connId, LicenseStatus.ENABLED);
					} else {
						connectionIdToLicensStatusMap.put(connId, LicenseStatus.DISABLED);
					}

				}
			}

		}
		return connectionIdToLicensStatusMap;
	}

	/**
	 * Looks up the unit's connections and indexes them by AvctIdentifier, then reserves (reserve
	 * true) or releases (reserve false) each requested id that matches. Ids with no matching
	 * connection are skipped silently, and nothing happens when the unit has no connections. The
	 * first DSViewException stops the loop, leaving the ids handled before it already changed.
	 */
	public void reserve(List listOfConnectionIds, Map unitMap, boolean reserve, String lienceType) throws DSViewException {
		List dsiewConnections = DsViewDBLookUp.getConnections(unitMap, getDsViewInterface());
		Map<String, Map> connIdToConMap = new HashMap<String, Map>();
		if (dsiewConnections != null && !dsiewConnections.isEmpty()) {
			Iterator iter = dsiewConnections.iterator();
			while (iter.hasNext()) {
				Map connectionMap = (Map) iter.next();
				// toString is called on the identifier, so every connection map must carry
				// AvctIdentifier or this throws NullPointerException.
				connIdToConMap.put(connectionMap.get("AvctIdentifier").toString(), connectionMap);
			}
			iter = listOfConnectionIds.iterator();
			while (iter.hasNext()) {
				String connId = (String) iter.next();
				if ("0".equals(connId)) // connection id 0 is not licensed
				{
					continue;
				}
				Map connMap = connIdToConMap.get(connId);
				if (connMap != null) {
					reserve(connMap, lienceType, reserve);
				}
			}
		}
	}

	/**
	 * Releases the licenses held by the listed connections. A failure is logged for that
	 * connection and the loop continues, so one failing connection does not block the rest.
	 */
	public void releaseLicenses(List dsiewConnectionMaps, String lienceType) {
		if (dsiewConnectionMaps != null && !dsiewConnectionMaps.isEmpty()) {
			Iterator iter = dsiewConnectionMaps.iterator();
			while (iter.hasNext()) {
				Map connectionMap = (Map) iter.next();
				try {
					if (isLicensed(connectionMap, lienceType)) {
						reserve(connectionMap, lienceType, false);
					}
				} catch (DSViewException e) {
					logger.log(Level.SEVERE, "unable to release License for " + connectionMap, e);
				}
			}
		}
	}

	public boolean isLicensed(Map connMap, String type) throws DSViewException {
		boolean isLicensed = false;

		Map licenseMap = new HashMap(); // creates a map with license capability
										// query attributes
		licenseMap.put("AvctClassification", "avctLicense");
		licenseMap.put("AvctLicenseType", type);

		DSViewInterface dsview = getDsViewInterface();
		LicenseManagerService licMgr = dsview.getLicenseManagerService();

		isLicensed = licMgr.isLicensed(licenseMap, connMap);

		return isLicensed;
	}

	/**
	 * Returns the text between the first '(' and the first ')', or an empty string when there is
	 * no '('.
	 */
	private String getPort(String connection) {
		// e.g. device connection as Port 1(ort1)
		int j = connection.indexOf('(');
		if (j != -1) {
			int k = connection.indexOf(')');
			return connection.substring(j + 1, k);
		}
		return "";
	}

	/**
	 * When reserving, returns the service's own result. When releasing, it first checks that the
	 * connection is licensed, so an unlicensed connection is left untouched, and it returns true
	 * either way.
	 */
	public boolean reserve(Map connMap, String type, boolean reserve) throws DSViewException {
		Map licenseMap = new HashMap(); // creates a map with license capability
										// query attributes
		licenseMap.put("AvctClassification", "avctLicense");
		licenseMap.put("AvctLicenseType", type);

		DSViewInterface dsview = getDsViewInterface();
		LicenseManagerService licMgr = dsview.getLicenseManagerService();

		if (reserve) {
			return licMgr.reserve(licenseMap, connMap);
		}

		if (licMgr.isLicensed(licenseMap, connMap)) {
			licMgr.release(licenseMap, connMap);
		}
		return true;
	}

	/**
	 * Same as asking for a single connection: true when at least one license of the type is
	 * available.
	 */
	public boolean isLicenseTypeAvailable(String type) throws DSViewException {
		return isLicenseTypeAvailable(type, 1);
	}

	/**
	 * True when the available count is at least the number requested. For example, 3 available and
	 * 4 requested gives false, while 4 and 4 gives true. A request of zero or less is true for any
	 * non-negative count.
	 */
	public boolean isLicenseTypeAvailable(String type, int numberOfConnectionToLicense) throws DSViewException {
		boolean licenseAvailable = false;
		if (getNumberOfAvailableLicense(type) >= numberOfConnectionToLicense)
			licenseAvailable = true;
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "isLicenseTypeAvailable for type=" + type + " and numberOfConnectionToLicense=" + numberOfConnectionToLicense + " return " + licenseAvailable);
		}
		return licenseAvailable;
	}

	public int getNumberOfAvailableLicense(String type) throws DSViewException {

		Map licenseMap = new HashMap(); // creates a map with license capability
										// query attributes
		licenseMap.put("AvctClassification", "avctLicense");
		licenseMap.put("AvctLicenseType", type);

		DSViewInterface dsview = getDsViewInterface();
		LicenseManagerService licMgr = dsview.getLicenseManagerService();
		Map licenseInfo = licMgr.licenseInfo(licenseMap);
		// The count is cast and unboxed, so the info map must hold an Integer under this key or
		// the call throws.
		Integer totalLicenseAvailable = (Integer) licenseInfo.get("AvctLicenseAvailableCount");
		return totalLicenseAvailable;
	}

	/**
	 * Returns the service's whole info map for the type, whereas getNumberOfAvailableLicense reads
	 * only the available count.
	 */
	public Map getLicenseInfo(String type) throws DSViewException {

		Map licenseMap = new HashMap();
		licenseMap.put("AvctClassification", "avctLicense");
		licenseMap.put("AvctLicenseType", type);

		DSViewInterface dsview = getDsViewInterface();
		LicenseManagerService licMgr = dsview.getLicenseManagerService();
		Map licenseInfo = licMgr.licenseInfo(licenseMap);
		return licenseInfo;
	}

	/**
	 * Resolved anew on every call from the thread-bound add-on context. Every license method
	 * therefore works only on a thread whose context carries a DSView interface; otherwise a
	 * NullPointerException is thrown after logging.
	 */
	private DSViewInterface getDsViewInterface() {
		NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory.getNmmAddonContextFactory();
		NmmAddonContext nmmAddonContext = nmmAddonContextFactory.getNmmAddonContext();

		// fail if the thread-local DSView interface is missing
		if (nmmAddonContext.getDSView() == null) {
			logger.severe("Threadlocal DSViewInterface is null ");
			throw new NullPointerException("Unable to get the DsViewInterface");
		}

		return nmmAddonContext.getDSView();
	}

	/**
	 * Decides which connection maps take part in licensing and supplies a label key for a
	 * connection's type.
	 */
	static interface LicenseConnectionFiltering {

		public boolean isConnectionLicenseable(Map cMap);

		public String getConnectionTypeLabel(Map cMap);

	}

	static class LicenseStatusConnectionInfo {

		private String connectionString;
		private LicenseStatus status;
		private String connectionTypeLabel;

		public LicenseStatusConnectionInfo(String connectionStr, LicenseStatus status, String connectionTypeLabel) {
		}

	}

	/**
	 * Accepts only connections whose AvctType equals avctSerial; a null map, or one lacking
	 * AvctType, is rejected. The label is the same fixed resource key for every connection.
	 */
	public static final LicenseConnectionFiltering SERIAL_CONECTION_FILTERING = new LicenseConnectionFiltering() {
		@Override
		public boolean isConnectionLicenseable(Map connectionMap) {
			boolean result = false;
			if (connectionMap != null && connectionMap.containsKey("AvctType")) {
				result = "avctSerial".equals(connectionMap.get("AvctType"));
			}
			return result;
		}

		@Override
		public String getConnectionTypeLabel(Map cMap) {
			return "dls.type.avctSerial";
		}
	};

	/**
	 * Formats unit and port as unit(port), and appends an arrow and the connection name only when
	 * that name is non-empty. For example, unit A, port 2 and name B give A(2), then the arrow,
	 * then B.
	 */
	private String getConnectionStr(String unitName, String port, String connectionName) {
		if (connectionName == null || connectionName.length() == 0) {
			return unitName + "(" + port + ")";
		} else {
			return unitName + "(" + port + ")" + "\u2192" + connectionName;
		}
	}

}
