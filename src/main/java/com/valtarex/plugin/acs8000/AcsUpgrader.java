package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.logging.Logger;

/**
 * Helper class to perform the upgrade() operation in a separate thread.
 * 
 */
public class AcsUpgrader extends Thread
{

    private static Logger logger = LoggerUtil.getLogger();

    private DSViewInterface m_dsviewInterface;
    private AcsManagementImpl m_statusInterf;

    /**
     * The constructor to use.
     * 
     * @param dsviewInterface
     * @param statusInterf
     * 
     */
    public AcsUpgrader(DSViewInterface dsviewInterface, AcsManagementImpl statusInterf)
    {
        // create the thread and make up a good name
        this.setName(getClass().getName());

        m_dsviewInterface = dsviewInterface;
        m_statusInterf = statusInterf;
    }

    /**
     * @see java.lang.Runnable#run
     * 
     */
    public void run()
    {
        m_statusInterf.setOperationalStatus("avctNmmInactive");
    }
}
