/*
 * Coordinates dial-up connections to appliance units through the DSView dial-up manager service
 * and decides whether a caller should reach a unit through its primary address or a dial-up
 * session address. A requesting thread calls establishDialConnection, which asks the service to
 * dial, registers a DialUpEntry keyed by the unit's AvctOid and waits on it. The completion
 * arrives separately through dialRequestComplete, which records the remote IP and any failure
 * reason, marks the entry done and wakes the waiters. The entries map is shared between these
 * threads and guarded by its own monitor, while each entry's fields are guarded by that entry's
 * monitor. Several query methods turn a DSViewException into a RuntimeException, so their callers
 * see no checked exception.
 */
package com.valtarex.plugin.common.dialup;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide singleton; the private constructor leaves getInstance as the only way to reach the
 * eagerly created instance.
 */
public class DialUpManager {
    private static DialUpManager instance = new DialUpManager();

    private static Logger log = LoggerUtil.getLogger();

    /**
     * Maps a unit's Long oid to its DialUpEntry. Any read or change must hold this map's monitor,
     * and an entry is removed once no waiter is left on it.
     */
    private Map entries = new HashMap();

    /**
     * When false, isDialUpEnabled, isDialBackEnabled and isDialBackFromTheWrongServer return false
     * without contacting the service.
     */
    private boolean useDialUp = true;

    private DialUpManager() {
    }

    public static DialUpManager getInstance() {
        return instance;
    }

    public void setUseDialUp(boolean useDialUp) {
        this.useDialUp = useDialUp;
    }

    public boolean useDialUp() {
        return useDialUp;
    }

    /**
     * Completion callback for a dial request; entityMap must hold a Long AvctOid. If no entry
     * exists because the completion arrived before or without a request, the entry is created with
     * the test flag set, so the requester re-queries the session instead of trusting this result.
     */
    public void dialRequestComplete(Map entityMap, Map sessionMap) {
        Long oid = (Long) entityMap.get("AvctOid");
        DialUpEntry entry = null;

        // Lookup and insert happen under one lock so that a concurrent establishDialConnection
        // gets the same entry object.
        synchronized (entries) {
            entry = (DialUpEntry) entries.get(oid);

            if (entry == null) {
                log.warning("the plug-in received a dialRequestComplete without calling establishDialConnection");
                entry = new DialUpEntry(oid);
                entry.setShouldTestDialUpConnection(true);
                entries.put(oid, entry);
            }
        }

        long timeToConnect = 0;
        String host = null;

        // Fields are updated under the entry monitor, the same monitor waiters block on; notifyAll
        // is only legal while holding it.
        synchronized (entry) {
            entry.setIpAddress((String) sessionMap
                            .get("AvctUnitModemSessionRemoteIp"));

            String reason = (String) sessionMap.get("AvctDialupFailReason");

            // A failure is recorded if a reason is present or the failed-status key exists. A
            // missing reason becomes an empty string, so a non-null failureReason always means
            // failure, e.g. a map holding only avctDialupStatusFailed makes the requester throw an
            // IOException with an empty message.
            if (reason != null
                    || sessionMap.containsKey("avctDialupStatusFailed")) {
                if (reason == null) {
                    reason = "";
                }

                entry.setFailureReason(reason);
            }

            entry.setDone(true);
            entry.notifyAll();

            // Elapsed milliseconds since the entry's recorded start time; it is only logged.
            timeToConnect = System.currentTimeMillis() - entry.getStartTime();
            host = entry.getIpAddress();
        }

        log.info("time to establish the dial-up connection to " + host
                + " was " + timeToConnect);
    }

    /**
     * If necessary, establishes a dial connection and returns the IP address
     * used by the socket connection. If the primary network is still available,
     * it will return the unit's IP address.
     * 
     * @param entityMap The "unit" map.
     * @return the IP address to use for connecting to the target
     * @throws IOException in case of dial-up failure
     */
    public String establishDialConnectionIfNecessary(Map entityMap)
            throws IOException {
        // Example: dial-up enabled, no session, primary network up, so neither branch sets an
        // address and the unit's AvctAddress is returned. isPrimaryNetworkUp is only evaluated
        // when no dial-up address was found.
        String ipAddress = null;

        if (isDialUpEnabled(entityMap)) {
            String dialUpIpAddress = getDialUpIpAddress(entityMap);

            if (dialUpIpAddress == null && !isPrimaryNetworkUp(entityMap)) {
                return establishDialConnection(entityMap);
            } else if (dialUpIpAddress != null) {
                ipAddress = dialUpIpAddress;
            }
        }

        if (ipAddress == null) {
            ipAddress = (String) entityMap.get("AvctAddress");
        }

        return ipAddress;
    }

    /**
     * Establishes a dial connection and returns the IP address. If the dial-up
     * completion arrived without a matching request and no dial-up session is
     * available afterwards, the method gives the appliance one more chance to
     * establish the dial-up connection
     * 
     * @param entityMap
     *            Map that represent the unit or connection
     * @return the IP address to use for the connection
     * @throws IOException
     *             in case of dial-up failure
     */
    public String establishDialConnection(Map entityMap) throws IOException {
        return establishDialConnection(entityMap, true);
    }

    /**
     * firstTime limits the retry below to a single recursive call.
     */
    private String establishDialConnection(Map entityMap, boolean firstTime)
            throws IOException {
        Long oid = (Long) entityMap.get("AvctOid");

        // Passing true returns a session address even when the primary network is reported
        // available, so an existing session is reused rather than dialing again.
        String dialUpIpAddress = getDialUpIpAddress(entityMap, true);

        if (dialUpIpAddress != null) {
            // already have a dial-up ip address, reuse it
            return dialUpIpAddress;
        }

        // generateEvent logs and swallows its own failures, so a failed event never stops the
        // dial.
        generateEvent(entityMap, "needADialUpConnectionEvent");

        // The completion comes back asynchronously through dialRequestComplete. If it arrives
        // before the lookup below, that callback has already created a finished, test-flagged
        // entry, and no wait happens.
        establishDialConnectionImpl(entityMap);

        DialUpEntry entry = null;

        synchronized (entries) {
            entry = (DialUpEntry) entries.get(oid);
            if (entry == null) {
                entry = new DialUpEntry(oid);
                entries.put(oid, entry);
            }
        }

        // The count is raised before waiting and lowered in finally, so an interrupted waiter does
        // not keep the entry alive; the loop re-checks isDone after every wakeup.
        synchronized (entry) {
            if (!entry.isDone()) {
                entry.increaseCount();

                try {
                    while (!entry.isDone()) {
                        entry.wait();
                    }
                } catch (InterruptedException ex) {
                    log.log(Level.INFO,
                            "error waiting for dial-up notification", ex);
                    // Restores the interrupt flag and reports it as an InterruptedIOException,
                    // which fits the declared IOException.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted waiting for the dial-up of " + oid);
                } finally {
                    entry.decreaseCount();
                }
            }

            dialUpIpAddress = entry.getIpAddress();

            String failureReason = entry.getFailureReason();

            if (!entry.isStillInUse()) {
                synchronized (entries) {
                    entries.remove(oid);
                }
            }

            // On the test path the recorded failure is ignored and the service is asked again.
            // With no session, one more dial is made with firstTime false, and that pass goes to
            // the failure check instead of testing again.
            if (entry.shouldTestDialUpConnection() && firstTime) {
                dialUpIpAddress = getDialUpIpAddress(entityMap);

                if (dialUpIpAddress == null) {
                    // try to dial once more
                    return establishDialConnection(entityMap, false);
                }

                return dialUpIpAddress;
            } else if (failureReason != null) {
                // DialBackFromTheWrongServerException extends IOException, so callers catching
                // IOException still receive it.
                if(isDialBackFromTheWrongServer(entityMap)) {
                    throw new DialBackFromTheWrongServerException(failureReason);
                }
                
                throw new IOException(failureReason);
            }

            return dialUpIpAddress;
        }
    }

    /**
     * Returns the failure reason if the dial-up session test failed.
     * 
     * @param map
     * @return the failure reason, or null if the test did not fail
     * @throws DSViewException
     */
    public String testDialupSession(Map map) throws DSViewException {
        // Only the failed status yields a reason, and a missing reason becomes an empty string, so
        // null always means the test did not fail. Runtime exceptions and errors are logged and
        // rethrown unchanged, while DSViewException propagates without logging.
        try {
            DialupManagerService service = DSViewHelper.getInstance()
                            .getDSViewInterface().getDialupManagerService();
            Map ret = service.testDialupSession(map);
            String status = (String) ret.get("AvctDialupStatus");

            String failReason = null;

            if ("avctDialupStatusFailed".equals(status)) {
                failReason = (String) ret.get("AvctDialupFailReason");

                if (failReason == null) {
                    failReason = "";
                }
            }

            return failReason;
        } catch (RuntimeException ex) {
            log.log(Level.SEVERE, "error calling testDialupSession", ex);
            throw ex;
        } catch (Error ex) {
            log.log(Level.SEVERE, "error calling testDialupSession", ex);
            throw ex;
        }
    }

    /**
     * Wraps a DSViewException in an IOException with the cause kept, matching the IOException
     * contract of the dial methods.
     */
    private void establishDialConnectionImpl(Map entityMap) throws IOException {
        try {
            DialupManagerService service = DSViewHelper.getInstance()
                            .getDSViewInterface().getDialupManagerService();
            service.establishDialConnection(entityMap);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error calling establishDialConnection", ex);
            IOException nex = new IOException(
                    "error calling establishDialConnection");
            nex.initCause(ex);
            throw nex;
        } catch (RuntimeException ex) {
            log.log(Level.SEVERE, "error calling establishDialConnection", ex);
            throw ex;
        } catch (Error ex) {
            log.log(Level.SEVERE, "error calling establishDialConnection", ex);
            throw ex;
        }
    }

    /**
     * The long is autoboxed to Long, which is the type isDialUpEnabled casts AvctOid to.
     */
    public boolean isUsingDialUp(long oid) {
        Map map = new HashMap();
        map.put("AvctOid", oid);
        return isUsingDialUp(map);
    }

    public boolean isUsingDialUp(Map map) {
        if (isDialUpEnabled(map)) {
            return getDialUpIpAddress(map) != null;
        } else {
            return false;
        }
    }

    public String getDialUpIpAddress(Map map) {
        return getDialUpIpAddress(map, false);
    }

    /**
     * An empty status map yields null, and a non-empty one must carry the remote IP or an
     * IllegalStateException is thrown. Example: status {AvctUnitModemSessionRemoteIp: a,
     * AvctAddress: b} gives null with the flag false and a with the flag true.
     */
    private String getDialUpIpAddress(Map map,
            boolean returnDialUpAddressEvenIfPrimaryIsAvailable) {
        // map a map that represent unit or connection.
        String ipAddress = null;

        DialupManagerService service;
        Map dialStatus;
        DSViewHelper helper = DSViewHelper.getInstance();
        try {
            service = helper.getDSViewInterface().getDialupManagerService();
            dialStatus = service.isDialupSessionAvailable(map);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error getting dial-up ip address", ex);
            throw new RuntimeException("error getting dial-up ip address", ex);
        }

        if (!dialStatus.isEmpty()) {
            String newIP = (String) dialStatus
                            .get("AvctUnitModemSessionRemoteIp");

            if (newIP == null) {
                throw new IllegalStateException(
                        "invalid map returned by isDialupSessionAvailable");
            }

            if (!dialStatus.containsKey("AvctAddress")
                    || returnDialUpAddressEvenIfPrimaryIsAvailable) {
                // use newIP only if primary address is not available,
                // unless the caller asks for it anyway
                ipAddress = newIP;
            }
        }

        return ipAddress;
    }

    /**
     * Refuses with DSViewException code 1009 when dial-up is enabled and the primary network is
     * down.
     */
    public void willPerformNonInteractiveOperation(Map map)
            throws DSViewException {
        if (isDialUpEnabled(map) && !isPrimaryNetworkUp(map)) {
            log.log(Level.WARNING, "error checking primary network connection");
            throw new DSViewException(1009);
        }
    }

    /**
     * Delegates to the appliance communication layer obtained from ApplianceCommunicationFactory.
     */
    public boolean isPrimaryNetworkUp(Map map) {
        ApplianceCommunicationInterface ac = ApplianceCommunicationFactory
                .getInstance();

        return ac.isPrimaryNetworkUp(map);
    }

    /**
     * Returns false only when dial-up is enabled, no usable dial-up address exists and the primary
     * network is down. With dial-up disabled it returns true without checking the primary network.
     */
    public boolean isDialUpOrPrimaryWorking(Map map) {
        boolean isDialUpOrPrimaryWorking = true;

        if (isDialUpEnabled(map) && getDialUpIpAddress(map) == null) {
            isDialUpOrPrimaryWorking = isPrimaryNetworkUp(map);
        }

        return isDialUpOrPrimaryWorking;
    }

    /**
     * The method tells if dial-up is enabled on the appliance.
     * 
     * @param map
     *            map that represent the unit or connection that will be
     *            managed.
     * @return true if dial up is enabled on the appliance
     */
    public boolean isDialUpEnabled(Map map) {
        // A missing AvctOid is treated as 0. A zero oid, or dial-up switched off in the plug-in,
        // gives false without a service call, e.g. a map without AvctOid returns false.
        boolean isDialUpEnabled = false;

        Long oid = (Long) map.get("AvctOid");
        if (oid == null) {
            oid = new Long(0);
        }

        boolean plugInUsesDialUp = useDialUp();
        // plugInUsesDialUp is set to false when the plug-in doesn't support
        // dial-up

        if (plugInUsesDialUp && oid.longValue() != 0) {
            DialupManagerService service;
            DSViewHelper helper = DSViewHelper.getInstance();
            try {
                service = helper.getDSViewInterface().getDialupManagerService();
                isDialUpEnabled = service.isDialupEnabled(map);
            } catch (DSViewException ex) {
                log.log(Level.SEVERE, "error getting DialupManagerService", ex);
                throw new RuntimeException(
                        "error getting DialupManagerService", ex);
            }
        }
        return isDialUpEnabled;
    }

    /**
     * Forwards to the service only when dial-up is enabled; a DSViewException propagates to the
     * caller.
     */
    public void primaryNetworkUp(Map map) throws DSViewException {
        if (isDialUpEnabled(map)) {
            DSViewHelper helper = DSViewHelper.getInstance();
            DialupManagerService service = helper.getDSViewInterface()
                            .getDialupManagerService();
            service.primaryNetworkUp(map);
        }
    }

    /**
     * Unlike isDialUpEnabled, this makes no oid check and asks the service whenever the plug-in
     * uses dial-up.
     */
    public boolean isDialBackEnabled(Map map) {
        boolean isDialbackEnabled = false;

        boolean plugInUsesDialUp = useDialUp();
        if (plugInUsesDialUp) {
            DSViewHelper helper = DSViewHelper.getInstance();
            try {
                DialupManagerService service = helper.getDSViewInterface()
                        .getDialupManagerService();
                if (service.isDialbackEnabled(map)) {
                    isDialbackEnabled = true;
                }
            } catch (DSViewException ex) {
                log.log(Level.SEVERE, "error getting DialupManagerService", ex);
                throw new RuntimeException(
                        "error getting DialupManagerService", ex);
            }
        }
        return isDialbackEnabled;
    }
    
    /**
     * True only when dial-back is enabled and the AvctServerOid in the dial configuration differs
     * from this server's OID. equals is called on the configured value, so the configuration must
     * contain that key.
     */
    public boolean isDialBackFromTheWrongServer(Map map) {
        boolean isDialBackFromTheWrongServer = false;

        boolean plugInUsesDialUp = useDialUp();
        if (plugInUsesDialUp) {
            DSViewHelper helper = DSViewHelper.getInstance();
            try {
                DialupManagerService service = helper.getDSViewInterface()
                        .getDialupManagerService();
                if (service.isDialbackEnabled(map)) {
                    Map dialConfig = service.getDialConfiguration(map);
                    Object serverOid = helper.getDsViewServerOID();
                    Object dialOid = dialConfig.get("AvctServerOid");
                    if(!dialOid.equals(serverOid)) {
                        isDialBackFromTheWrongServer = true;                        
                    }
                }
            } catch (DSViewException ex) {
                log.log(Level.SEVERE, "error getting DialupManagerService", ex);
                throw new RuntimeException(
                        "error getting DialupManagerService", ex);
            }
        }
        return isDialBackFromTheWrongServer;
    }

    /**
     * Returns the service's configuration map as given, turning a DSViewException into a
     * RuntimeException.
     */
    public Map loadDialUpConfiguration(Map map) {
        DSViewHelper helper = DSViewHelper.getInstance();
        try {
            DialupManagerService service = helper.getDSViewInterface()
                    .getDialupManagerService();
            return service.getDialConfiguration(map);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error getting DialupManagerService", ex);
            throw new RuntimeException("error getting DialupManagerService", ex);
        }
    }

    /**
     * The done event is emitted only after the service call returns, so a failed termination
     * produces no event.
     */
    private void terminateDialupSession(Map map) {
        DSViewHelper helper = DSViewHelper.getInstance();
        try {
            DialupManagerService service = helper.getDSViewInterface().getDialupManagerService();
            service.terminateDialupSession(map);
            generateEvent(map, "doneWithDialUpConnectionEvent");
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error getting DialupManagerService", ex);
            throw new RuntimeException("error getting DialupManagerService", ex);
        }        
    }

    /**
     * Builds an event element naming the event and embedding the unit map, then adds it to the
     * repository. Every failure, including runtime errors, is logged and swallowed, so callers
     * never see an exception from here.
     */
    public void generateEvent(Map unitMap, String eventId) {
        try {
            Map eventMap = new HashMap();
            eventMap.put("AvctClassification", "avctEvent");
            eventMap.put("AvctEventName", eventId);
            eventMap.put("AvctEventUnit", unitMap);

            DSViewHelper.getInstance().getDSViewInterface()
                    .getRepositoryService().addElement(eventMap);
        } catch (DSViewException dsviewException) {
            log.log(Level.SEVERE,
                    "Encountered problem adding event",
                    dsviewException);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Encountered problem adding event", ex);
        }
    }
}
