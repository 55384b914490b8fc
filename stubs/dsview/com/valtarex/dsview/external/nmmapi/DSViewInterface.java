/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

/** The services DSView offers to an add-on. */
public interface DSViewInterface
{
    RepositoryService getRepositoryService() throws DSViewException;

    UtilityService getUtilityService() throws DSViewException;

    LicenseManagerService getLicenseManagerService() throws DSViewException;

    DialupManagerService getDialupManagerService() throws DSViewException;

    NotificationService getNotificationService() throws DSViewException;
}
