/*
 * Holds one process-wide ApplianceCommunication and hands out a dynamic proxy over it, whose
 * ApplianceCommunicationInvocationHandler intercepts every interface call. Both static methods are
 * synchronized, so creation and shutdown cannot interleave; shutdown clears both references and
 * the next getInstance builds a new instance and proxy.
 */
package com.valtarex.plugin.common.ssl;

import java.lang.reflect.Proxy;

public class ApplianceCommunicationFactory
{
    private static ApplianceCommunicationInterface instance;
    /**
     * Kept beside the proxy because shutdown is not on the interface the proxy exposes.
     */
    private static ApplianceCommunication realInstance;

    private ApplianceCommunicationFactory()
    {
    }
    
    public static synchronized ApplianceCommunicationInterface getInstance()
    {
        if (instance == null)
        {
            realInstance = new ApplianceCommunication();
            instance = (ApplianceCommunicationInterface)Proxy.newProxyInstance(ApplianceCommunicationFactory.class.getClassLoader(), 
                new Class[]{ApplianceCommunicationInterface.class}, 
                new ApplianceCommunicationInvocationHandler(realInstance)
            );
        }
        return instance;
    }
    
    
    public static synchronized void shutdown()
    {
        if (realInstance != null)
        {
            realInstance.shutdown();
            realInstance = null;
            instance = null;
        }
    }
}
