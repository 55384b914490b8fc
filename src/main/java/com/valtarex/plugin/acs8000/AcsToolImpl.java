/*
 * Lists the tools DSView may offer for an appliance or one of its targets, and answers tool setup
 * requests by pre-authorizing an encrypted serial session. getToolList picks the fixed appliance
 * tool set when the appliance and target info maps are equal; otherwise it offers a serial viewer
 * only if the protocol of the target's first connection is one of those placed in
 * supportedProtocols by the constructor. performToolSetup acts only on pre-auth setup requests. It
 * finds the port and the dial-up address, gets a certificate and key from DSViewHelper, and
 * replies with a serial channel description plus that certificate and key pair.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.redirection.AvctSSHRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.AvctSerialRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.ssl.CertificatesAndKey;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.ExtendedPropertiesHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.MindtermUtil;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsToolImpl implements ToolInterface
{

    /**
     * Protocol strings for which getTargetTools offers the serial viewer; matching is exact string
     * equality, and a null protocol (target with no connections) is never contained.
     */
    private Set supportedProtocols = new HashSet();
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Only these four protocols are filled in, so a protocol such as plain "telnet", or one
     * differing in case, gets no serial viewer.
     */
    public AcsToolImpl(AcsAddOn addOn)
    {
        // connection protocols for which the serial viewer is offered
        supportedProtocols.add("ssh");
        supportedProtocols.add("telnet-ssh");
        supportedProtocols.add("telnet-ssh-rawmode");
        supportedProtocols.add("ssh-rawmode");
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.ToolInterface#getToolList
     * 
     */
    public List getToolList(Map applianceInfo, Map targetInfo)
    {
        Long applianceOid = (Long) applianceInfo.get("AvctOid");
        Long targetOid = (Long) targetInfo.get("AvctOid");
        List toolList = Collections.EMPTY_LIST;

        // Map.equals compares entries, so the appliance branch is taken whenever both maps hold
        // the same keys and values; then seven appliance entries are returned, otherwise zero or
        // one target entry.
        if (applianceInfo.equals(targetInfo))
        {
            // the appliance itself
            toolList = getApplianceTools();
        }
        else
        {
            // a target of the appliance
            toolList = getTargetTools(applianceInfo, targetInfo);
        }

        // Logged at INFO on every call, printing each tool map through its toString.
        logger.info("toolList = " + toolList);
        return toolList;
    }

    /**
     * Return the appliance tools that we support.
     * 
     * @return the tool list
     */
    private List getApplianceTools()
    {
        // A new list is built on every call: six DeckRedirection tools followed by one SSH
        // redirection, each map holding the same three keys.
        ArrayList toolList = new ArrayList();
        String url = "";

        // managePowerDevicesTool
        HashMap toolInfo1 = new HashMap();
        // The avctTool value is the same string passed to the redirection, so both identify the
        // tool by one name.
        toolInfo1.put("AvctClassification", "avctNmmToolData");
        toolInfo1.put("avctToolRedirect", new DeckRedirection("managePowerDevicesTool"));
        toolInfo1.put("avctTool", "managePowerDevicesTool");
        toolList.add(toolInfo1);

        // shutdownTool
        HashMap toolInfo2 = new HashMap();
        toolInfo2.put("AvctClassification", "avctNmmToolData");
        toolInfo2.put("avctToolRedirect", new DeckRedirection("shutdownTool"));
        toolInfo2.put("avctTool", "shutdownTool");
        toolList.add(toolInfo2);

        // factorydefaultTool
        HashMap toolInfo3 = new HashMap();
        toolInfo3.put("AvctClassification", "avctNmmToolData");
        toolInfo3.put("avctToolRedirect", new DeckRedirection("factorydefaultTool"));
        toolInfo3.put("avctTool", "factorydefaultTool");
        toolList.add(toolInfo3);

        // flashUpdateTool
        HashMap toolInfo4 = new HashMap();
        toolInfo4.put("AvctClassification", "avctNmmToolData");
        toolInfo4.put("avctToolRedirect", new DeckRedirection("flashUpdateTool"));
        toolInfo4.put("avctTool", "flashUpdateTool");
        toolList.add(toolInfo4);

        // httpsCertsGenerateTool
        HashMap toolInfo5 = new HashMap();
        toolInfo5.put("AvctClassification", "avctNmmToolData");
        toolInfo5.put("avctToolRedirect", new DeckRedirection("httpsCertsGenerateTool"));
        toolInfo5.put("avctTool", "httpsCertsGenerateTool");
        toolList.add(toolInfo5);

        // configIntegrityMD5Tool
        HashMap toolInfo6 = new HashMap();
        toolInfo6.put("AvctClassification", "avctNmmToolData");
        toolInfo6.put("avctToolRedirect", new DeckRedirection("configIntegrityMD5Tool"));
        toolInfo6.put("avctTool", "configIntegrityMD5Tool");
        toolList.add(toolInfo6);

        // SSH
        Map viewerInfo1 = new HashMap();
        viewerInfo1.put("AvctClassification", "avctNmmToolData");
        viewerInfo1.put("avctToolRedirect", new AvctSSHRedirection("SSH"));
        viewerInfo1.put("avctTool", "SSH");
        toolList.add(viewerInfo1);

        return toolList;
    }

    /**
     * Return the port tools that we support.
     * 
     * @return the tool list
     */
    private List getTargetTools(Map applianceInfo, Map targetInfo)
    {
        ArrayList viewerList = new ArrayList();

        // targetInfo must hold a List under AvctAConnections; an empty list leaves protocol null.
        List list = (List) targetInfo.get("AvctAConnections");
        String protocol = null;

        if (list.size() > 0)
        {
            // only the first connection is considered
            Map connection = (Map) list.get(0);

            // The protocol comes from the connection's extended properties, read through
            // ExtendedPropertiesHelper with its CONNECTION_PROTOCOL key.
            protocol = ExtendedPropertiesHelper.getInstance().getProperty(connection, ExtendedPropertiesHelper.CONNECTION_PROTOCOL);
        }

        // Example: a first connection with protocol "telnet-ssh" yields one avctSerial entry;
        // protocol "telnet" or no connections yields an empty list.
        if (supportedProtocols.contains(protocol))
        {
            // A Serial viewer
            Map viewerInfo1 = new HashMap();
            viewerInfo1.put("AvctClassification", "avctNmmToolData");
            viewerInfo1.put("avctToolRedirect", new AvctSerialRedirection());
            viewerInfo1.put("avctTool", "avctSerial");
            viewerList.add(viewerInfo1);
        }

        return viewerList;
    }

    /**
     * Reads AvctIdentifier from the first entry of AvctZConnections; an empty list raises
     * DSViewException, which performToolSetup turns into an avctUnavailable reply.
     */
    private String getPortName(Map unitMap) throws DSViewException
    {
        // get the name of the port to which we connect; only the first
        // connection is used
        List connections = (List) unitMap.get("AvctZConnections");
        if (connections.size() > 0)
        {
            Map connectionMap = (Map) connections.get(0);
            String portId = (String) connectionMap.get("AvctIdentifier");
            logger.log(Level.INFO, "port: " + portId);
            return portId;
        }
        throw new DSViewException("could not find port number");
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.ToolInterface#performToolSetup
     * 
     */
    public Map performToolSetup(Map controllerMap, Map targetMap, Map propertiesMap)
    {
        Map map = new HashMap();
        DSViewHelper dsviewHelper = DSViewHelper.getInstance();

        // Requests of any other classification get an empty map back; setup requests that are not
        // pre-auth get only the reply classification, with no session status.
        if ("avctToolSetup".equals(propertiesMap.get("AvctClassification")))
        {
            map.put("AvctClassification", "avctToolSetupReply");

            if ("avctToolSetupPreAuth".equals(propertiesMap.get("avctToolSetup")))
            {
                String ipAddress = (String) controllerMap.get("AvctAddress");
                String user = (String) propertiesMap.get("avctToolSetupUser");

                // log the appliance's BubbleBabble in case of authentication
                // errors
                printApplianceBubbleBabble(controllerMap);

                // This writes into the caller's propertiesMap, which is later handed to the
                // pre-authorization call with AvctType already set to avctSerial.
                propertiesMap.put("AvctType", "avctSerial");

                // the port name is only needed when no sub tool type is given
                String port = null;
                // With subToolType present, port stays null and null is passed on to
                // getPreAuthorizedApplianceCertificate.
                if (!propertiesMap.containsKey("subToolType"))
                {
                    try
                    {
                        port = getPortName(controllerMap);
                    }
                    catch (DSViewException ex)
                    {
                        logger.log(Level.SEVERE, "error getting port name", ex);
                        map.put("avctSessionStatus", "avctUnavailable");
                        return map;
                    }
                }

                // check if we are doing COM via a dial-up connection
                try
                {
                    // The address used for pre-authorization is whatever this call returns,
                    // replacing the AvctAddress read above; an IOException ends setup with
                    // avctUnavailable.
                    ipAddress = DialUpManager.getInstance().establishDialConnectionIfNecessary(controllerMap);
                }
                catch (IOException ex)
                {
                    logger.log(Level.SEVERE, "error checking or establishing a dial-up connection", ex);
                    map.put("avctSessionStatus", "avctUnavailable");
                    return map;
                }

                X509Certificate applianceCert = (X509Certificate) controllerMap.get("AvctUnitCertificate");
                Long oid = (Long) controllerMap.get("AvctOid");
                CertificatesAndKey certAndKey;

                // Any exception from pre-authorization is reported the same way as the other
                // failures: the reply keeps its classification and carries avctUnavailable.
                try
                {
                    // perform the pre-authorization
                    certAndKey = dsviewHelper.getPreAuthorizedApplianceCertificate(ipAddress, controllerMap, user, true,
                            port, propertiesMap, applianceCert);
                }
                catch (Exception ex)
                {
                    logger.log(Level.SEVERE, "error in preauthorization", ex);
                    map.put("avctSessionStatus", "avctUnavailable");
                    return map;
                }

                // reply with an encrypted serial channel and the certificate
                map.put("avctSessionStatus", "avctNoError");
                map.put("AvctType", "avctSerial");

                Map channel = new HashMap();
                Map channelSerial = new HashMap();
                // The reply nests avctSessionChannel, then avctSessionChannelSerial, then port and
                // encryption flag; the port is 22 for every target and connection.
                channelSerial.put("avctSessionChannelPort", new Integer(22)); // hard-coded
                channelSerial.put("avctSessionChannelEncrypted", Boolean.TRUE);
                channel.put("avctSessionChannelSerial", channelSerial);
                map.put("avctSessionChannel", channel);

                map.put("avctToolSetupReplyCert", certAndKey.getDSViewCert());
                // Both halves of the key pair come from certAndKey: the public key of the DSView
                // certificate and the matching DSView private key.
                map.put("avctToolSetupReplyKeyPair",
                        new KeyPair(certAndKey.getDSViewCert().getPublicKey(), certAndKey.getDSViewKey()));
            }
        }
        return map;
    }

    /**
     * Calculates and prints the bubblebabble string of the appliance's
     * certificate so that administrators can verify it if necessary.
     * 
     * @param unitMap
     *            the Map with the AvctUnitCertificate
     */
    private void printApplianceBubbleBabble(Map unitMap)
    {
        // The signature and bubblebabble are computed only when FINEST logging is on, so normal
        // setups skip the work.
        if (logger.isLoggable(Level.FINEST))
        {
            try
            {
                X509Certificate cert = (X509Certificate) unitMap.get("AvctUnitCertificate");
                PrivateKey key = (PrivateKey) unitMap.get("AvctUnitCertificatePrivateKey");
                // A signature is generated from the stored private key and certificate, then
                // rendered as bubblebabble for comparison with what a client reports.
                String bubbleBabble = MindtermUtil.calculateBubbleBabble(MindtermUtil.generateSignature(key, cert));
                logger.finest("bubbleBabble caculated from keys in database: " + bubbleBabble);
            }
            catch (Exception ex)
            {
                // Failures are logged at FINEST and swallowed, so a missing certificate or key
                // never stops the tool setup.
                logger.log(Level.FINEST, "error printing bubbleBabble", ex);
            }
        }
    }

    /**
     * For now we don't support any extra appliance-level tools.
     * 
     * @see com.valtarex.dsview.external.nmmapi.ToolInterface#isToolSupported
     * 
     */
    public boolean isToolSupported(String toolId, Map entityMap) throws DSViewException
    {
        // Returns false for every toolId and entity, without reading either argument.
        return false;
    }

    /**
     * For now we don't support any extra port-level tools.
     * 
     * @see com.valtarex.dsview.external.nmmapi.ToolInterface#isToolSupportedByTarget
     * 
     */
    public boolean isToolSupportedByTarget(String toolId, Map controllerMap, Map targetMap, Map propertiesMap) throws DSViewException
    {
        // Returns false for every combination of arguments, none of which are read.
        return false;
    }
}
