/*
 * Builds the ACS8000 add-on's management interfaces for DSView from the interface DSView passes
 * in. The constructor first registers that interface with the DSViewHelper singleton as a fallback
 * for work outside a request. It then creates each implementation with this add-on as its owner
 * and wraps it in a dynamic proxy handled by a TimerInvocationHandler. Last, it sets up the
 * repository handler. The getters hand out those proxies, never the implementations themselves.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.plugin.common.NmmRepositoryHandler;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.TimerInvocationHandler;

import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ACS8000 add-on that DSView loads: it is given the DSView interface and offers the
 * plug-in's management interfaces, each timed by a TimerInvocationHandler.
 */
public class AcsAddOn
{
    private static Logger logger = LoggerUtil.getLogger();

    private DSViewInterface m_dsviewInterface;
    private ConfigManagementInterface m_configManagement;
    private NmmManagementInterface m_nmmManagement;
    private ToolInterface m_tool;
    private OperationInterface m_operation;
    private FaultManagementInterface m_faultManagement;
    private DialupManagementInterface m_dialupManagement;

    public AcsAddOn(DSViewInterface dsviewInterface)
    {
        m_dsviewInterface = dsviewInterface;
        // This runs before any implementation is built, so a DSViewHelper.getDSViewInterface call
        // made outside a request already falls back to this interface; with a null argument the
        // fallback stays null and such calls throw DSViewException.
        DSViewHelper.getInstance().setDSViewInterface(dsviewInterface);

        // first: its constructor names the settings files that start() reads
        m_configManagement = (ConfigManagementInterface) timed(ConfigManagementInterface.class, new AcsConfigManagementImpl(this));
        // Each implementation gets this add-on while the constructor is still running, so fields
        // assigned on later lines, such as m_operation, are still null if an implementation's
        // constructor reads them through the getters.
        m_nmmManagement = (NmmManagementInterface) timed(NmmManagementInterface.class, new AcsManagementImpl(this));
        m_tool = (ToolInterface) timed(ToolInterface.class, new AcsToolImpl(this));
        m_operation = (OperationInterface) timed(OperationInterface.class, new AcsOperationImpl(this));
        m_faultManagement = (FaultManagementInterface) timed(FaultManagementInterface.class, new AcsFaultManagementImpl(this));
        m_dialupManagement = (DialupManagementInterface) timed(DialupManagementInterface.class, new AcsDialupManagementImpl(this));

        // A null interface still yields all six proxies; only the repository handler is skipped.
        if (dsviewInterface != null)
        {
            try
            {
                NmmRepositoryHandler.createHandler(dsviewInterface.getRepositoryService());
            }
            catch (DSViewException ex)
            {
                // A missing repository service is only logged, so the add-on is still created,
                // without a repository handler.
                logger.log(Level.SEVERE, "no repository service", ex);
            }
        }
    }

    private Object timed(Class intf, Object target)
    {
        // The proxy implements only intf, so casting a getter's result to the implementation class
        // fails; every call on it goes to the handler built around target.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { intf }, new TimerInvocationHandler(target));
    }

    public DSViewInterface getDSViewInterface()
    {
        return m_dsviewInterface;
    }

    public NmmManagementInterface getNmmManagementInterface()
    {
        return m_nmmManagement;
    }

    public ConfigManagementInterface getConfigManagementInterface()
    {
        return m_configManagement;
    }

    public ToolInterface getToolInterface()
    {
        return m_tool;
    }

    public OperationInterface getOperationInterface()
    {
        return m_operation;
    }

    public FaultManagementInterface getFaultManagementInterface()
    {
        return m_faultManagement;
    }

    public DialupManagementInterface getDialupManagementInterface()
    {
        return m_dialupManagement;
    }
}
