/*
 * Reconciles data logging license reservations for a unit's serial connections with the
 * appliance's data logging table. postExecute reads the appliance section from the controller data
 * and looks up the unit's connections. It then gets each connection's license status from
 * LicenseFacade. For a connection found in both maps, it reserves a license when the status and
 * the appliance setting disagree, or releases the one it holds.
 */
package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.plugin.common.DsViewDBLookUp;
import com.valtarex.plugin.common.LicenseFacade;
import com.valtarex.plugin.common.controller.StandardController;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SerialController
{
    /**
     * Key passed to StandardController.getPath to pull the appliance's data logging section out of
     * the controller data.
     */
    private static final String path = "dsview.dataLogging"; 
    
    /**
     * Brings the data logging license reservations of the unit's serial connections
     * in line with the data logging settings reported by the appliance.
     * @param unitMap the unit entity
     * @param cd the controller data
     */
	public static void postExecute( Map unitMap, ControllerData cd )
	{  
        try
        {
            Map applianceInfo = StandardController.getPath( path, cd );
            List dsiewConnections = DsViewDBLookUp.getConnections( unitMap, StandardController.getDsViewInterface() );
            LicenseFacade liFacade = LicenseFacade.getInstance();
            // Status map keyed by connection identifier, built with the serial connection filter
            // for the data logging license type; a connection absent from it is skipped below.
            Map<String,LicenseFacade.LicenseStatus> connectionIdToDsViewMap = liFacade.getConnectionIdToLicensStatusMap( dsiewConnections, LicenseFacade.SERIAL_CONECTION_FILTERING, "avctLicenseTypeDataLogging" );
            Map applianceTable = (Map)applianceInfo.get( "dataLoggingTable" );
            Iterator iter = dsiewConnections.iterator();
            while( iter.hasNext() )
            {
                Map connectionMap = (Map)iter.next();
                String connId = (String)connectionMap.get( "AvctIdentifier" );
                // Only connections known to both the license map and the appliance table are
                // reconciled; all others keep their current reservation untouched.
                if( connectionIdToDsViewMap.containsKey( connId ) && applianceTable.containsKey( connId ) )
                {
                    LicenseFacade.LicenseStatus status = connectionIdToDsViewMap.get( connId );
                    List applianceSetting = (List)applianceTable.get( connId );
                    boolean isDlsenable = false;
                    // The row needs at least three entries: index 1 holds the status and index 2
                    // the logging target; a null or shorter row counts as logging disabled.
                    if( applianceSetting != null && applianceSetting.size() > 2 )
                    {   
                        String aStatus = (String)applianceSetting.get( 1 );
                        String aDlsConfig = (String)applianceSetting.get( 2 );
                        // Example: a row whose entries 1 and 2 are "yes" and "dsview" enables
                        // logging, while "yes" with any other target leaves it disabled.
                        if( "yes".equals( aStatus ) && "dsview".equals( aDlsConfig ) )
                        {
                            isDlsenable = true;
                        }
                    }
                    // An enabled status while the appliance has logging off releases the
                    // reservation by passing false to reserve.
                    if( status == LicenseFacade.LicenseStatus.ENABLED && !isDlsenable )
                    {
                        //connection was enabled, but no applaince setting.
                        liFacade.reserve( connectionMap, "avctLicenseTypeDataLogging", false );
                        status = LicenseFacade.LicenseStatus.DISABLED;
                    }
                    else if( status == LicenseFacade.LicenseStatus.DISABLED && isDlsenable )
                    {
                        //appliance has logging enabled but no license is reserved, so reserve one
                        liFacade.reserve( connectionMap, "avctLicenseTypeDataLogging", true );
                    }
                }                
            }            
        }
        catch ( Exception e )
        {
        }
	}
}
