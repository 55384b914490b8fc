package com.valtarex.plugin.common.ssl;

/** Holds the relation between the current thread and the CertificatesAndKey.
 */
public class CertificatesAndKeyThreadLocal
{
    private static ThreadLocal<CertificatesAndKey> certificatesAndKey = new ThreadLocal<CertificatesAndKey>();

    private CertificatesAndKeyThreadLocal()
    {

    }

    /**
     * Return the DSView certificate and key associate with the current thread.
     * @return the DSView certificate and key associate with the current thread.
     */
    static CertificatesAndKey getCertificatesAndKey()
    {
        return certificatesAndKey.get();
    }

    /**
     * Sets the DSView certificate and key that will be use by the current thread
     * @param certsAndKey the DSView certificate and key that will be use by the current thread
     */
    public static void set(CertificatesAndKey certsAndKey)
    {
         certificatesAndKey.set(certsAndKey);
    }

    public static void clear()
    {
        certificatesAndKey.set(null);
    }

}
