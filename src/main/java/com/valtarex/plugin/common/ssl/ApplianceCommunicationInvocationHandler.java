package com.valtarex.plugin.common.ssl;

import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NoRouteToHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class ApplianceCommunicationInvocationHandler implements InvocationHandler
{
    private static Logger logger = LoggerUtil.getLogger();

    private ApplianceCommunication applianceCommunication ;


    public ApplianceCommunicationInvocationHandler(ApplianceCommunication applianceCommunication)
    {
        this.applianceCommunication = applianceCommunication;
    }

    /**
     * This method manages all the communication methods on the proxy:
     * it sets the certificates and keys for the current thread and
     * tries to establish a dial-up connection if it was defined.
     */
     @Override
     public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
     {
         CommunicationMethod communicationMethod = method.getAnnotation(CommunicationMethod.class);
         if (communicationMethod != null)
         {
             Map applianceMap = (Map)args[0];
             String ipAddress = (String)applianceMap.get("AvctAddress");
             if (ipAddress == null)
             {
                 throw new IllegalArgumentException("UNIT_ADDRESS must be provided in the applianceMap");
             }
             DialUpManager manager = DialUpManager.getInstance();
             boolean dialUpEnabledForAppliance = manager.isDialUpEnabled(applianceMap);
             boolean alreadyUsingADialUpConnection = false;


             if(dialUpEnabledForAppliance)
             {
                 //verify if we can establish connection thru the dial-up
                 String dialUpIPAddress = manager.getDialUpIpAddress(applianceMap);

                 //if the dial-up connection is established then the IPAddress has to be updated for this call
                 //otherwise the process begin as for a single connection
                 if (dialUpIPAddress != null)
                 {
                     updateIPAddress(args, dialUpIPAddress, applianceMap);
                     alreadyUsingADialUpConnection = true;
                 }
             }
             CertificatesAndKey cnk = this.applianceCommunication.getCertificatesAndKey(applianceMap);
             //set the certificates and keys
             try
             {
                 CertificatesAndKeyThreadLocal.set(cnk);
                 return invoke(args, method, alreadyUsingADialUpConnection, dialUpEnabledForAppliance, applianceMap);
             }
             finally
             {
                 //clean the certificates and keys
                 CertificatesAndKeyThreadLocal.clear();
             }
         }
         else
         {
            try
            {
                return method.invoke(this.applianceCommunication, args);
            }
            catch(InvocationTargetException ex )
            {
                throw ex.getCause();
            }
         }
    }


    /**
     * This method manages all the retries and the dial-up connections.
     */
    private Object invoke(Object[] args, Method method, boolean alreadyUsingADialUpConnection, boolean dialUpEnabledForAppliance, Map applianceMap)
        throws Throwable
    {
        DialUpManager manager = DialUpManager.getInstance();
        while(true)
        {
            try
            {
                return method.invoke(this.applianceCommunication, args);
            }
            catch(InvocationTargetException ex)
            {
                Throwable cause = ex.getCause();
                 //if the appliance is dial-up enabled and the connection was local,
                 //then try to establish a dial-up connection
                if (dialUpEnabledForAppliance && !alreadyUsingADialUpConnection
                        && ( cause instanceof ConnectionTimeoutException || cause instanceof NoRouteToHostException ) )
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.log(Level.FINE, "catched a ConnectionTimeoutException, will try to establish a dial-up connection", cause);
                    }
                    else
                    {
                        logger.info("catched a ConnectionTimeoutException, will try to establish a dial-up connection");
                    }
                    String dialUpIPAddress = manager.establishDialConnection(applianceMap);
                    updateIPAddress(args, dialUpIPAddress, applianceMap);
                    alreadyUsingADialUpConnection = true;
                }
                else
                {
                    if (cause instanceof ConnectionTimeoutException)
                    {
                        throw new TimeoutException("timeout connecting to ", (ConnectionTimeoutException)cause);
                    }
                    else
                    {
                        throw cause;
                    }
                }
            }
        }
    }

    private void updateIPAddress(Object[] args, String dialUpIPAddress, Map applianceMap)
    {
        Map newApplainceMap = new HashMap(applianceMap);
        newApplainceMap.put("AvctAddress", dialUpIPAddress);
        args[0] = newApplainceMap;
    }

}
