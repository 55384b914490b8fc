package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.TimerInvocationHandler;

import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to perform shutting down of the NMM
 * 
 */
public class AcsStopper extends Thread
{

    private static Logger logger = LoggerUtil.getLogger();

    private AcsAddOn m_acsNmmAddOn;
    private DSViewInterface m_dsviewInterface;
    private AcsManagementImpl m_managementIntf;
    private AcsToolImpl m_acsToolIntf;

    /**
     * The constructor to use.
     * 
     */
    public AcsStopper(AcsAddOn acsNmmAddOn)
    {
        // create the thread and make up a good name
        this.setName(getClass().getName());

        m_acsNmmAddOn = acsNmmAddOn;
        m_dsviewInterface = m_acsNmmAddOn.getDSViewInterface();

        // because of Timer usage, the management interface is going to be a
        // proxy, so we need to figure out what the real object is

        Object obj = m_acsNmmAddOn.getNmmManagementInterface();
        if (obj instanceof AcsManagementImpl)
        {
            // without the TimerInvocationHandler, it isn't a proxy
            m_managementIntf = (AcsManagementImpl) obj;
        }
        else
        {
            // pull the real object out the invocation handler since we
            // are using the Timer
            TimerInvocationHandler ih = (TimerInvocationHandler) Proxy.getInvocationHandler(obj);
            m_managementIntf = (AcsManagementImpl) ih.getTarget();
        }

        // same sort of thing for the tool interface

        obj = m_acsNmmAddOn.getToolInterface();
        if (obj instanceof AcsToolImpl)
        {
            // without the TimerInvocationHandler, it isn't a proxy
            m_acsToolIntf = (AcsToolImpl) obj;
        }
        else
        {
            // pull the real object out the invocation handler since we
            // are using the Timer
            TimerInvocationHandler ih = (TimerInvocationHandler) Proxy.getInvocationHandler(obj);
            m_acsToolIntf = (AcsToolImpl) ih.getTarget();
        }
    }

    /**
     * @see java.lang.Runnable#run
     * 
     */
    public void run()
    {
        try
        {
            ApplianceCommunicationFactory.shutdown();
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "error stopping ApplianceCommunication", ex);
        }
        m_managementIntf.setOperationalStatus("avctNmmInactive");
    }
}
