package com.valtarex.plugin.common.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

public interface ApplianceCommunicationInterface
{

    enum FileType
    {
        FIRMWARE(0),
        CONFIGURATION_BACKUP(1);

        private int value;

        FileType(int value)
        {
            this.value = value;
        }
        public int getValue()
        {
            return value;
        }
    }

    /**
     * Returns the DSView certificate that should be use for establishing a SSL connection with the appliance
     * @param applianceMap the appliance data
     * @return the DSView certificate
     */
    X509Certificate getDSViewCertificateForAppliance(Map applianceMap);

    /**
     * Returns the PrivateKey that should be use for establishing a SSL connection with the appliance
     * @param applianceMap the appliance data
     * @return the PrivateKey
     */
    PrivateKey getDSViewPrivateKeyForAppliance(Map applianceMap);

    /**
     * Sends a document to the appliance and wait for reply.
     * @param applianceMap the appliance information
     * @param document the document to send to the appliance
     * @param timeout the timeout for waiting the appliance reply
     * @return the reply document
     * @throws IOException if there is a connection problem with the appliance
     * @throws TimeoutException if the connection times out while waiting the appliance replay
     */
    @CommunicationMethod
    String exchangeDocument(Map applianceMap, String document, int timeout) throws IOException, TimeoutException;

    /**
     * Uploads a file from the DSView to the DSAppliance
     * @param applianceMap the appliance information
     * @param sid the appliance client ID
     * @param fileName the name of the file
     * @param type the type of the file - firmware or configuration backup
     * @param in the InputStream of the file to transfer
     * @param timeout the timeout for uploading the file
     * @throws IOException if there is a problem reading from the file
     * @throws TimeoutException if the upload times out
     */
    @CommunicationMethod
    void uploadFile(Map applianceMap, String sid, String fileName, FileType type, InputStream in, int timeout) throws IOException, TimeoutException;

    /**
     * Uploads a file from the DSView to the DSAppliance
     * @param applianceMap the appliance information
     * @param sid the appliance client ID
     * @param fileName the name of the file
     * @param type the type of the file - firmware or configuration backup
     * @param in the InputStream of the file to transfer
     * @param size the size of the file
     * @param timeout the timeout for uploading the file
     * @throws IOException if there is a problem reading from the file
     * @throws TimeoutException if the upload times out
     */
    @CommunicationMethod
    void uploadFile(Map applianceMap, String sid, String fileName, FileType type, InputStream in, long size, int timeout) throws IOException, TimeoutException;

    /**
     * Downloads a file from the DSAppliance to the DSView
     * @param applianceMap the appliance information
     * @param sid the appliance client ID
     * @param fileName the name of the file
     * @param type the type of the file - firmware or configuration backup
     * @param timeout the timeout for downloading the file
     * @return the  InputStream to read from the downloaded file
     * @throws IOException if there is a problem reading from the file
     * @throws TimeoutException if the download times out
     */
    @CommunicationMethod
    InputStream downloadFile(Map applianceMap, String sid, String fileName, FileType type, int timeout) throws IOException, TimeoutException;

    /**
     * Returns the local IP address used for connections with the given remote address.
     * This is usually the same as the IP address of the NIC used for connecting with the remote address
     * @param map the map with the remote address information
     * @return the local IP address used for connections
     */
    String getLocalIPAddress(java.util.Map map);

    /**
     * Returns the IP address of the remote machine
     * @param map the map with the remote address information
     * @return the IP address of the remote machine
     */
    String getRemoteIPAddress(java.util.Map map);

    /**
     * Returns true if one of this machine NICs can establish a connection with the DSAppliance
     * @param map the appliance information
     * @return true if at least one machine NIC can establish a connection with the appliance, false otherwise
     */
    boolean isPrimaryNetworkUp(Map map);
}
