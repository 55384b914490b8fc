package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.plugin.common.ListenerHelper;
import com.valtarex.plugin.common.NMMProperties;
import com.valtarex.plugin.common.NmmServerPropertiesHandler;
import com.valtarex.plugin.common.PlugInEventHandler;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.TimerInvocationHandler;

import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to perform the start() operation in a separate thread.
 */
public class AcsStarter extends Thread
{
    private static Logger logger = LoggerUtil.getLogger();

    private DSViewInterface m_dsviewInterface;
    private AcsAddOn m_addOnIntf;
    private AcsToolImpl m_acsToolIntf;
    private AcsManagementImpl m_managementIntf;

    /**
     * The constructor to use.
     * 
     * @param addOnIntf
     * 
     */
    public AcsStarter(AcsAddOn addOnIntf)
    {
        // create the thread and give it a good name
        this.setName(getClass().getName());

        m_addOnIntf = addOnIntf;
        m_dsviewInterface = m_addOnIntf.getDSViewInterface();

        // because of Timer usage, the management interface is going to be a
        // proxy, so we need to figure out what the real object is

        Object obj = m_addOnIntf.getNmmManagementInterface();
        // The management interface is either the AcsManagementImpl itself or a proxy whose handler
        // is a TimerInvocationHandler. Any other proxy handler makes this cast throw
        // ClassCastException.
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

        obj = m_addOnIntf.getToolInterface();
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
     * A failing step marks the plug-in inactive, but the steps after it still run. The status is
     * set once at the end. When inactive, the status moves on to shutting down and an AcsStopper
     * thread is started. Exceptions thrown outside the inner try blocks reach run().
     */
    private void doStart() throws Exception
    {
        String finalStatus = "avctNmmActive";
        if (m_dsviewInterface == null)
        {
            logger.severe("No DSViewInterface provided. The ACS8000 plug-in is inactive.");
            finalStatus = "avctNmmInactive";
        }
        else
        {
            // initialize the Appliance Communication static things
            try
            {
                // Throwable is caught so that an Error raised while initializing the class also
                // leaves the plug-in inactive instead of ending this thread.
                DialUpManager.getInstance().setUseDialUp(true);
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "error initializing ApplianceCommunication class", ex);
                finalStatus = "avctNmmInactive";
            }

            // This runs even if the dial-up set-up above failed. A missing "models.codes" property
            // fails here and marks the plug-in inactive.
            try
            {
                // set up the plug-in event handler
                PlugInEventHandler.getInstance().initialize();

                // set up the listener helper
                ListenerHelper.getInstance().setNmmEventHandler(PlugInEventHandler.getInstance());
                ListenerHelper.getInstance().setNmmServerHandler(NmmServerPropertiesHandler.getInstance());

                // Register notification listeners for the model codes
                // configured in NMMProperties under models.codes.
                String[] modelProp = NMMProperties.getInstance().getProperty("models.codes").split(",");

                int n = modelProp.length;
                // The list alternates model code and another value, so only even indexes are kept.
                // For example, "a,b,c" gives n = 3 and (3 + 1) / 2 = 2 slots, so models = {a, c}.
                String[] models = new String[(n + 1) / 2];
                int i;
                int j;
                for (i = 0, j = 0; i < n; i += 2, j++)
                {
                    // every other entry is a model code
                    models[j] = modelProp[i];
                }
                m_managementIntf.getNotifications().registerListeners(models);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Error initializing the OnSite notification listeners. ", ex);
                finalStatus = "avctNmmInactive";
            }
        }
        m_managementIntf.setOperationalStatus(finalStatus);
        if ("avctNmmInactive".equals(finalStatus))
        {
            // start-up failed, so shut the NMM down
            m_managementIntf.setOperationalStatus("avctNmmShuttingDown");
            AcsStopper stopper = new AcsStopper(m_addOnIntf);
            stopper.start();
        }
    }

    /**
     * @see java.lang.Runnable#run
     * 
     */
    @Override
    public void run()
    {
        // This path only sets the status to inactive and starts no AcsStopper. The finally block
        // logs the exit on every path.
        try
        {
            doStart();
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "error starting AcsNmm", ex);
            m_managementIntf.setOperationalStatus("avctNmmInactive");
            return;
        }
        finally
        {
            logger.exiting(logger.getName(), "start-up finished");
        }
    }
}
