/*
 * Manages per-port data logging for a unit: it turns stored logging settings into display rows
 * and, on an enable or disable action, reserves data-logging licenses before passing control to
 * the parent controller. populateCard reads the stored table keyed by connection id and matches it
 * against the unit's connections from the database lookup. It then writes one row per matched
 * port, plus one for the appliance itself, into the card's option map. execute runs only when a
 * control fires; enabling first checks that enough licenses exist for the selected rows, then both
 * enable and disable reserve licenses from the deck form's rows before super.execute runs.
 */
package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.plugin.common.DsViewDBLookUp;
import com.valtarex.plugin.common.LicenseFacade;
import com.valtarex.plugin.common.controller.StandardController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PortsLoggingConfigureController extends StandardController
{
	private static final String APPLIANCE_NNM_KEY = "dls.type.Appliance";
    private static final String DLS_ENABLE = "dls.status.Enabled";
    private static final String DLS_DISABLE = "dls.status.Disabled";
    /**
     * Form property that holds the logging rows in both the card form and the deck form.
     */
    public static final String TABLE_PROPERTY_NAME = "dataLoggingTable";
    /**
     * Key under which the appliance's own setting (port 0) appears in the stored logging table,
     * alongside the connection ids.
     */
    private static final String APPLINACE_CONNECTION_ID = "0";

	@Override
    public void execute()
    {
        ControllerData cd = getControllerData();
        // Without a control id the method does nothing at all.
        if( cd.getControlId() != null )
        {
            boolean enableLogging = false;
            // Only the "enable" control counts rows and checks licenses; every other control id is
            // treated as a disable, with enableLogging left false.
            if( "enable".equals( cd.getControlId() ) )
            {
                enableLogging = true;
                // Rows selected in the card form's logging table; their count is the number of
                // licenses asked for, e.g. three selected ports request three.
                List data = cd.getCardForm().getPropertyValues( TABLE_PROPERTY_NAME );
                try
                {
                    // Do not check license for disable logging.
                    // if there is nothing to enable, just return without checking
                    if ( data.size() == 0 )
                    {
                        return;
                    }
                    // When the available data-logging licenses can't cover that many rows, the
                    // action fails with a form error and neither the reservation nor the parent
                    // execute runs.
                    if ( ! LicenseFacade.getInstance().isLicenseTypeAvailable( "avctLicenseTypeDataLogging", data.size() ) )
                    {
                        cd.addError( null, getStringFromResources( "form.portsLoggingConfigure.error.unable.to.license.limit" ) );
                        return;
                    }
                }
                catch ( DSViewException e )
                {
                    e.printStackTrace();
                }
            }
            try
            {
                // Reservation uses the deck form's rows and the enable flag and comes before
                // super.execute; if it throws, the parent execute is skipped and only the stack
                // trace is printed.
                LicenseFacade.getInstance().reserve( cd.getDeckForm().getPropertyValues( TABLE_PROPERTY_NAME ), cd.getControllerEntityMap(), enableLogging, "avctLicenseTypeDataLogging" );
                super.execute();
            }
            catch ( DSViewException e )
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void populateCard()
    {
        ControllerData cd = getControllerData();
        try
        {
            Map options = new HashMap();
            // getValues returns the stored settings; its logging table maps each connection id to
            // a list whose index 1 is the status and index 2 the logging configuration.
            Map values = getValues( getKeyValue(), options );
            List dsiewConnections = DsViewDBLookUp.getConnections( cd.getControllerEntityMap(), getDsViewInterface() );
            Map dsviewMapToSet = new HashMap();
            String type = getStringFromResources( "dls.type.avctSerial" );
            String applinace = getStringFromResources( APPLIANCE_NNM_KEY );
            String unitName = (String)cd.getControllerEntityMap().get( "AvctName" );
            String enableText = getStringFromResources( DLS_ENABLE );
            String disableText = getStringFromResources( DLS_DISABLE );
            Map applianceTable = (Map)values.get( TABLE_PROPERTY_NAME );
            // With no stored table, no rows are added to the options map.
            if( applianceTable != null && !applianceTable.isEmpty() )
            {
                Iterator iter = dsiewConnections.iterator();
                while ( iter.hasNext() )
                {
                    Map connectionMap = (Map)iter.next();
                    String connId = (String)connectionMap.get( "AvctIdentifier" );
                    // Only connections that already have an entry in the stored table get a row;
                    // each row is display text, enabled/disabled text and the serial type label.
                    if( applianceTable.containsKey( connId ) )
                    {
                        List row = new LinkedList();
                        String connectionName = null;
                        Integer port = (Integer)connectionMap.get( "AvctAEndPort" );
                        Map targMap = (Map)connectionMap.get( "AvctZEnd" );
                        if( targMap != null )
                        {
                            connectionName = (String)targMap.get( "AvctName" );
                        }
                        row.add( getConnectionStr( unitName, connectionName, port.toString() ) );
                        List applianceSetting = (List)applianceTable.get( connId );
                        // A port shows as enabled only when the status is "yes" and the
                        // configuration is "dsview"; a missing or shorter list falls back to
                        // disabled. Example: [x, "yes", "local"] shows disabled.
                        if( applianceSetting != null && applianceSetting.size() > 2 )
                        {
                            String aStatus = (String)applianceSetting.get( 1 );
                            String aDlsConfig = (String)applianceSetting.get( 2 );
                            if( "yes".equals( aStatus ) && "dsview".equals( aDlsConfig ) )
                            {
                                row.add( enableText );
                            }
                            else
                            {
                                row.add( disableText );
                            }
                        }
                        else
                        {
                            row.add( disableText );
                        }
                        row.add( type );
                        dsviewMapToSet.put( connId, row );
                    }
                }

                /**
                 * put applinace port 0 into the options map
                 */
                if( applianceTable.containsKey( APPLINACE_CONNECTION_ID ) )
                {
                    List row = new LinkedList();
                    row.add( unitName );
                    // Removing the port-0 entry leaves only connection ids in the stored table
                    // map; its row uses the unit name alone and the appliance type label.
                    List applianceSetting = (List)applianceTable.remove( APPLINACE_CONNECTION_ID );
                    boolean isDlsenable = false;
                    if( applianceSetting != null && applianceSetting.size() > 2 )
                    {   
                        String aStatus = (String)applianceSetting.get( 1 );
                        String aDlsConfig = (String)applianceSetting.get( 2 );
                        if( "yes".equals( aStatus ) && "dsview".equals( aDlsConfig ) )
                        {
                            row.add( enableText );
                        }
                        else
                        {
                            row.add( disableText );
                        }
                    }
                    else
                    {
                        row.add( disableText );
                    }
                    row.add( applinace );
                    dsviewMapToSet.put( APPLINACE_CONNECTION_ID, row );
                }
                // putAll adds to any options already present, replacing rows with the same
                // connection id.
                cd.getCardForm().getPropertyOptionsMap( TABLE_PROPERTY_NAME ).putAll( dsviewMapToSet );
            }
        }
        catch ( DSViewException e )
        {
            // A failure from the lookups happens before putAll, so no rows are added and the form
            // gets the generic error.
            e.printStackTrace();
            cd.addError( null, getStringFromResources( "error.generic" ) );
        }
    }
    
    /**
     * Builds the display text "unit(port)" or "unit(port)\u2192target" for a connection.
     */
    private String getConnectionStr(String unitName, String connectionName, String port)
    {
        // A null or empty target drops the arrow part: unit "acs1" and port "3" give "acs1(3)".
        if( connectionName == null || connectionName.length() == 0 )
        {
            return unitName + "(" + port + ")";
        }
        return unitName + "(" + port + ")" + "\u2192" + connectionName;
    }
}
