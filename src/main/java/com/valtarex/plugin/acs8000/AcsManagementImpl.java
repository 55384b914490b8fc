/*
 * Tracks the add-on's lifecycle state and reports it to the host. start, stop and upgrade each
 * first set a status string, then build and start a worker object for the add-on.
 * getOperationalStatus reports that same shared status field, which setOperationalStatus can also
 * change.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.plugin.common.Notifications;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface
 * 
 */
public class AcsManagementImpl implements NmmManagementInterface
{
    /**
     * One static logger is shared by all instances of this class.
     */
    private static Logger logger = LoggerUtil.getLogger();

    private AcsAddOn m_acsAddOn;
    /**
     * Holds the only value getOperationalStatus reports, and it stays "avctNmmInactive" until a
     * lifecycle call or setOperationalStatus replaces it.
     */
    private String m_status = "avctNmmInactive";
    private Notifications notifications;

    /**
     * Constructor.
     * 
     * @param acsAddOn
     */
    public AcsManagementImpl(AcsAddOn acsAddOn)
    {
        // Turn on logging for all levels in this package.
        java.util.logging.Logger realLogger = java.util.logging.Logger.getLogger("com.valtarex.plugin");
        // Sets the shared "com.valtarex.plugin" logger, so the change reaches every logger under
        // that package and not just this class's.
        realLogger.setLevel(Level.ALL);
        realLogger.finer("setting Dedham log level of com.valtarex.plugin to ALL");
        if (realLogger.getLevel() == null)
        {
            realLogger.warning("setting log level of com.valtarex.plugin to SEVERE");
            realLogger.setLevel(Level.SEVERE);
        }

        m_acsAddOn = acsAddOn;
        // Built once from the add-on's DSView interface, so acsAddOn must not be null here.
        notifications = new Notifications(m_acsAddOn.getDSViewInterface());
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#getOperationalStatus
     * 
     */
    public Map getOperationalStatus()
    {
        Map map = new HashMap();
        // Each call returns a new one-entry map under the key "AvctNmmOperationalStatus".
        map.put("AvctNmmOperationalStatus", m_status);
        return map;
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#start
     * 
     */
    public Map start() throws DSViewException
    {
        logger.entering(logger.getName(), "start");
        // The status is set before the starter runs, so a status query made during startup reports
        // "avctNmmInitializing".
        setOperationalStatus("avctNmmInitializing");
        AcsStarter starter = new AcsStarter(m_acsAddOn);
        starter.start();
        return new HashMap();
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#stop
     * 
     */
    public Map stop() throws DSViewException
    {
        logger.entering(logger.getName(), "stop");
        // Like start, this marks the status first and returns an empty map instead of a status
        // map.
        setOperationalStatus("avctNmmShuttingDown");
        AcsStopper stopper = new AcsStopper(m_acsAddOn);
        stopper.start();
        return new HashMap();
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#upgrade
     * 
     */
    public Map upgrade(Map upgradeDataMap) throws DSViewException
    {
        logger.entering(logger.getName(), "upgrade");
        setOperationalStatus("avctNmmUpgrading");
        // The upgrader gets this instance as well as the DSView interface.
        AcsUpgrader upgrader = new AcsUpgrader(m_acsAddOn.getDSViewInterface(), this);
        upgrader.start();
        // This reports "avctNmmUpgrading" unless the upgrader's start() changed the status first.
        return getOperationalStatus();
    }

    // Not implemented
    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#consolidate
     * 
     * 
     */
    public Map consolidate(Map appDataMap) throws DSViewException
    {
        // Callers get an unchecked RuntimeException here, not a DSViewException.
        throw new RuntimeException("method not implemented");
    }

    /**
     * Sets the current operational status.
     * 
     * @param status
     */
    public void setOperationalStatus(String status)
    {
        // Any string, null included, is stored and reported as is.
        m_status = status;
    }

    /**
     * @return the notifications
     */
    public Notifications getNotifications()
    {
        return notifications;
    }
}
