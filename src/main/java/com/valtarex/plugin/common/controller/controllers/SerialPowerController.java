/*
 * Serves the serial power device cards and actions. It adds a column of DSView names to PDU and
 * outlet tables. It pushes DSView outlet names to the appliance as comma-separated entries,
 * followed by one save entry per port, and it copies appliance outlet names back into DSView
 * elements. The static postExecute step runs the license handler, discovery and topology updates.
 * During that step, ServerTech units with no outlet connections are briefly given a placeholder
 * outlet, and serial connections then have their extended properties synced with the DSView
 * connections looked up by port. Failures are reported through the controller data's addError
 * rather than thrown to the caller.
 */
package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.DsViewDBLookUp;
import com.valtarex.plugin.common.NmmRepositoryHandler;
import com.valtarex.plugin.common.controller.ParserGateway;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.ExtendedPropertiesHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.ServerTechLicenseHandler;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.crypto.Cipher;

/**
 * This class handles actions for serial power device management.
 */
public class SerialPowerController extends StandardController {

    private static Logger logger = LoggerUtil.getLogger();
    
    /**
     * Parser path that acquirePowerLicenses saves the encrypted license payload to through
     * ParserGateway.actionOnFields.
     */
    private static final String POWER_LICENSE_PATH = "dsview.powerLicense";
    private static final String APPLIANCE_PUB_KEY = "pubkey";
    private static final String detectedServertechPorts = "detectedPorts";
    private static final String licensedPorts = "licensedPorts";
    
    /**
     * Fills the card through the superclass first. Then, only for the three PDU and outlet deck
     * ids, it inserts one DSView name cell into every row of the table property, so each table
     * gains one column.
     */
    @Override
    public void populateCard() {
        ControllerData cd = getControllerData();
        String deckId = cd.getDeckId();
        super.populateCard();
        if( "pdu_management".equals( deckId ) || "outletTable".equals( deckId )
                || "outlet_table".equals( deckId ) )
        {
            
                Map entityMap = cd.getControllerEntityMap();
                FormData fd = cd.getCardForm();
                boolean addPduDsviewName = false;
                boolean addOutletDsviewName = false;
                Set properties = fd.getPropertyNames();
                Iterator propIter = properties.iterator();
                // Stops at the first property that names either table, so at most one table is
                // augmented per call; if pdu_devices_table comes first the outlet flag stays
                // false, and the reverse also holds.
                while( propIter.hasNext() )
                {
                    String property = (String)propIter.next();
                    if( "pdu_devices_table".equals( property ) )
                    {
                        addPduDsviewName = true;
                        break;
                    }
                    if( "outlet_details".equals( property ) )
                    {
                        addOutletDsviewName = true;
                        break;
                    }
                }
                Map table = null;
                Map pduNames = null;
                Map outletNames = null;
                //The pdu names are in the first column (0)
                int position = 1;
                // Insertion uses row.add(position, ...), which shifts later cells right; with
                // position 1 a row [id, a, b] becomes [id, name, a, b].
                if( addPduDsviewName )
                {
                    try
                    {
                        // If the lookup fails, pduNames stays null but the table is still fetched
                        // below, so every row still gains a column, holding an empty name.
                        pduNames = DSViewHelper.getInstance().getPduNames( entityMap );
                    }
                    catch( DSViewException ex )
                    {
                        logger.severe( "Error retrieving pdu names for " + entityMap.get( "AvctAddress" )
                                + ". " + ex.getMessage() );
                    }
                    table = fd.getPropertyOptionsMap( "pdu_devices_table" );
                }
                else if( addOutletDsviewName )
                {
                    // The outlet names are in the second column (1)
                    position = 2;
                    // When the target resource list is null, table stays null and no column is
                    // added; otherwise its first element is taken as the PDU id.
                    List keyValues = cd.getTargetResourceList();
                    if( keyValues != null )
                    {

                        String pduId = (String)keyValues.get( 0 );
                        try
                        {
                            outletNames = DSViewHelper.getInstance().getOutletNames( entityMap, pduId );
                        }
                        catch( DSViewException ex )
                        {
                            logger.severe( "Error retrieving outlet names for " + entityMap.get( "AvctAddress" )
                                    + " PDU " + pduId + ". " + ex.getMessage() );
                        }
                        table = fd.getPropertyOptionsMap( "outlet_details" );                       
                    }

                }
                if( table != null )
                {
                    Iterator tableIter = table.values().iterator();
                    while( tableIter.hasNext() )
                    {
                        List row = (List)tableIter.next();
                        String id = (String)row.get( 0 );
                        // Defaults to an empty string so that every row gets the extra cell even
                        // when no DSView name matches its id, keeping the column counts aligned.
                        String nameInDSView = "";
                        // Only one of the two name maps is non-null in a given call, so the order
                        // of these checks only matters in that case.
                        if( pduNames != null && pduNames.get( id ) != null )
                        {
                            nameInDSView = (String)pduNames.get( id );
                        }
                        else if( outletNames != null && outletNames.get( id ) != null )
                        {
                            nameInDSView = (String)outletNames.get( id );
                        }
                        row.add( position, nameInDSView );
                    }
                }
           
        }
    }

    /**
     * Action to push names from DSView to the appliance (for a PDU or outlets on
     * a single PDU.
     */
    public void executePushName()
    {
        // Takes only the first form property as the table of selected outlet numbers. Each
        // selected value is looked up in the DSView outlet target map for the PDU. Any exception
        // while building or sending the entries ends in the generic error plus the exception's
        // message.
        ControllerData cd = getControllerData();
        Map entityMap = cd.getControllerEntityMap();
        FormData fd = cd.getCardForm();
        Set properties = fd.getPropertyNames();
        Iterator propIter = properties.iterator();
        if( propIter.hasNext() )
        {
            String tableName = (String)propIter.next();
            //Get the selected outlets or PDUs
            List selected = fd.getPropertyValues( tableName );
            try
            {
                //Get the pdu connection for the selected PDU
                List keyValues = cd.getTargetResourceList();
                // The first element of the target resource list is the PDU id; the PDU
                // connection's A-end port becomes the port field of every name entry.
                String pduId = (String)keyValues.get( 0 );
                Map connection = DSViewHelper.getInstance().getPduConnection( entityMap, pduId );
                //Get the port for the connection
                Integer port = (Integer)connection.get( "AvctAEndPort" );
                //Get outlets and the chain number they belong to, this assumes all outlets
                //belong to the same PM on the appliance connected to the PDU
                Map pduUnit = DSViewHelper.getInstance().getPduTarget( entityMap, pduId );
                List outletConnections = DSViewHelper.getInstance().getConnectedTargets( pduUnit );
                Iterator outletIter = outletConnections.iterator();
                // Stays "x" when the PDU has no connected targets. Otherwise it is the first
                // character of the first outlet connection's A-end port; for example, port 23
                // gives chain "2".
                String chainNumber = "x";
                if( outletIter.hasNext() )
                {
                    Map outletConnection = (Map)outletIter.next();
                    Integer aEndPort = (Integer)outletConnection.get( "AvctAEndPort" );
                    chainNumber = aEndPort.toString().substring( 0, 1 );
                }
                List namesList = new ArrayList( selected.size() );
                Iterator selectedIter = selected.iterator();
                //Get Outlet names
                Map outletTargets = DSViewHelper.getInstance().getOutletTargets( entityMap, pduId );
                while( selectedIter.hasNext() )
                {
                    String outletNumber = (String)selectedIter.next();
                    Map outletTarget = (Map)outletTargets.get( outletNumber );
                    String newName = (String)outletTarget.get( "AvctName" );
                    // For port 5, outlet "3", name "Web" and chain "2", the entry is
                    // "avctPower,x,5,3,Web,2,x". The name is the fifth token, which is what the
                    // response parsing below reads back.
                    String newEntry = "avctPower,x," + port + "," + outletNumber + "," + newName + "," + chainNumber + ","
                            + "x";
                    namesList.add( newEntry );
                }
                AvTransFacade facade = AvTransFacade.getInstance();
                // Nothing is sent when no outlets are selected.
                if( namesList.size() != 0 )
                {
                    //Add save values to the list
                    List saveList = createPushNameSaveList( namesList );
                    if( saveList.size() != 0 )
                    {
                        namesList.addAll( saveList );
                    }
                    Map params = new HashMap();
                    params.put( "names", namesList );
                    //Send the parameters and wait two minutes
                    Map rspMap = facade.exchangeDocument( entityMap, "dsview.pushNames",
                            "exec", params, 120000 );
                    //iterate on response (if any) and write our errors if needed
                    String rspString = (String)rspMap.get( "retList" );
                    if( rspString != null )
                    {
                        String[] rspLines = rspString.split( ";" );
                        for( int i = 0; i < rspLines.length; i++ )
                        {
                            String[] rspLine = rspLines[i].split( "=" );
                            String retVal = null;
                            if( rspLine.length >= 2 )
                            {
                                //Get name from the mangled name returned
                                String mangledName = rspLine[0];
                                //The name is the fifth comma-separated token
                                String[] entries = mangledName.split( "," );
                                String newName = entries[4];
                                retVal = rspLine[1];
                                if( retVal.startsWith( "error" ) )
                                {
                                    // The first comma-separated token of an error result is looked
                                    // up as a resource key; the remaining tokens become
                                    // MessageFormat arguments in order, filling {0}, {1} and so
                                    // on.
                                    String[] errors = retVal.split( "," );
                                    String errorMsg = getStringFromResources( errors[0] );
                                    if( errors.length > 0 )
                                    {
                                        List<String> args = new ArrayList<String>( errors.length - 1 );
                                        for( int argIndex = 1; argIndex < errors.length; argIndex++ )
                                        {
                                            args.add( errors[argIndex] );
                                        }

                                        errorMsg = MessageFormat.format( errorMsg, args.toArray() );
                                    }
                                    // Each failed entry adds its own error, prefixed with the
                                    // outlet name taken from token 4 of the echoed entry.
                                    cd.addError( null, newName + ": " + errorMsg );
                                }
                            }
                        }
                    }
                    else
                    {
                        // A response without retList is reported as a single generic failure.
                        cd.addError( null, getStringFromResources( "error.generic" ) );
                    }
                }

            }
            catch( DSViewException ex )
            {
                cd.addError( null, getStringFromResources( "error.generic" ) + " " + ex.getMessage() );
            }
            catch( Exception ex )
            {
                cd.addError( null, getStringFromResources( "error.generic" ) + " " + ex.getMessage() );
            }
        }
    }

    /**
     * Creates a list of save parameters for the pushNames function.
     */
    public List<String> createPushNameSaveList( List namesList )
    {
        // Only entries whose first token is avctPower contribute; their third token, the port,
        // yields one save entry per distinct port in first-seen order. The contains check drops
        // duplicates, other entry types are ignored, and empty input returns an empty list.
        List<String> saveList = new ArrayList<String>();
        //Look for the chains (port numbers) being set and set them to be saved
        Iterator nameIter = namesList.iterator();
        while( nameIter.hasNext() )
        {
            String name = (String)nameIter.next();
            String[] tokens = name.split( "," );
            //Check if the entity type is for a pdu
            if( "avctPower".equals( tokens[0] ) )
            {
                String port = tokens[2];
                //Create a save entry for this power unit (PDU) port
                String saveEntry = "save,x," + port + ",x,x,x,x";
                if( !saveList.contains( saveEntry ) )
                {
                    saveList.add( saveEntry );
                }
            }
        }
        return saveList;
    }

    /**
     * Action to pull names from the appliance to DSView.
     */
    public void executePullName()
    {
        // Reads the appliance names from the card and writes each selected outlet's appliance name
        // into the matching DSView outlet element, which is identified by its OID and
        // classification.
        ControllerData cd = getControllerData();
        Map entityMap = cd.getControllerEntityMap();
        FormData fd = cd.getCardForm();
        Set properties = fd.getPropertyNames();
        Iterator propIter = properties.iterator();
        String tableName = null;
        if( propIter.hasNext() )
        {
            tableName = (String)propIter.next();
            //Gets a list of selected items in the UI.
            List selected = fd.getPropertyValues( tableName );
            //Build the list of names from the appliance
            //Get the current list of appliance names from the card
            Map namesInAppliance = new HashMap();
            // Calls the superclass directly instead of this class's populateCard, so no DSView
            // column is inserted and index 1 of each outlet_details row still holds the appliance
            // name.
            super.populateCard();
            Map table = fd.getPropertyOptionsMap( "outlet_details" );
            if( table != null )
            {
                Iterator tableIter = table.values().iterator();
                while( tableIter.hasNext() )
                {
                    List row = (List)tableIter.next();
                    String id = (String)row.get( 0 );
                    String applianceOutletName = (String)row.get( 1 );
                    namesInAppliance.put( id, applianceOutletName );
                }
            }
            try
            {
                //Get outletTargets from DSView for this pdu
                List keyValues = cd.getTargetResourceList();
                String pduId = (String)keyValues.get( 0 );
                Map outletTargets = DSViewHelper.getInstance().getOutletTargets( entityMap, pduId );
                //Iterate over selected set of outlets and update the DSView set
                //with values from the appliance
                Iterator selectedIter = selected.iterator();
                while( selectedIter.hasNext() )
                {
                    String outletNumber = (String)selectedIter.next();
                    // An outlet missing from the table yields a null name, and that null is what
                    // gets written as AvctName.
                    String nameInAppliance = (String)namesInAppliance.get( outletNumber );
                    Map outletTarget = (Map)outletTargets.get( outletNumber );
                    Map targetMap = new HashMap();
                    targetMap.put( "AvctOid", outletTarget.get( "AvctOid" ) );
                    targetMap.put( "AvctClassification",
                            outletTarget.get( "AvctClassification" ) );
                    targetMap.put( "AvctName", nameInAppliance );
                    // Each outlet is updated in its own repository call; a DSViewException stops
                    // the remaining outlets and reports the generic error.
                    NmmRepositoryHandler.updateElement( targetMap );
                }
            }
            catch( DSViewException ex )
            {
                cd.addError( null, getStringFromResources( "error.generic" ) + " " + ex.getMessage() );
            }
        }
    }

    /**
     * Runs after an action: handles the servertech license, rediscovers the unit,
     * updates the topology and synchronizes extended properties of serial connections.
     */
    public static void postExecute( Map unitMap, ControllerData cd ) {
        // Order matters here. The license is handled before discovery. The discovery result then
        // feeds both the topology update and the extended-property sync.
        try {
        	ServerTechLicenseHandler.handleServertechLicense(unitMap);
        	
            Map discoveryMap = doDiscovery( unitMap );
            
            // add the fake outlet if the uport of servertech device is added through application.
            
            boolean added = addFakeOutletsToServertech(discoveryMap);
            
            // When a placeholder outlet was added, the topology is updated once with it, the
            // placeholder is removed, and the topology is updated again below without it.
            if(added) {
            	updateTopology( discoveryMap );
            	removeFakeOutletsFromServertech(discoveryMap);
            }
            updateTopology( discoveryMap );
            
            // Only avctSerial connections whose A-end port, taken as a string, is a key in the
            // DSView port map are synced; other connections are skipped.
            if (discoveryMap.containsKey("AvctZConnections")) {
	            List list = (List) discoveryMap.get("AvctZConnections");
	            if(list!=null && !list.isEmpty()){
		            ExtendedPropertiesHelper extendedHelper = ExtendedPropertiesHelper.getInstance();
		            Iterator iter = list.iterator();
		            Map portTOConnectionMap = DsViewDBLookUp.getPortsToDsViewConnectionMap(unitMap, getDsViewInterface());
		            while (iter.hasNext()) {
		                Map connectionMap = (Map) iter.next();
		                if ("avctSerial".equals(connectionMap
		                        .get("AvctType"))
		                        && portTOConnectionMap.containsKey(connectionMap
		                                .get("AvctAEndPort").toString())) {
		                	Map dbConnectionMap = (Map)portTOConnectionMap.get(connectionMap.get("AvctAEndPort").toString());                        
		                    Map extentedMapProperties =  (Map)connectionMap.get("AvctExtendedProperties");               
		                    // A connection without discovered extended properties clears the
		                    // DSView side to an empty map, and only when the DSView side has some;
		                    // otherwise the discovered properties are written to the DSView
		                    // connection.
		                    if(extentedMapProperties==null) {
		                        if(dbConnectionMap.get("AvctExtendedProperties")!=null) {
		                            extendedHelper.updateProperty(dbConnectionMap, Collections.EMPTY_MAP);
		                        }
		                        continue;
		                    }
		                    extendedHelper.updateProperty(dbConnectionMap, extentedMapProperties);
		                }
		            }
	            }
            }
        } catch( Exception e ) {
            // Any exception stops the remaining steps and adds only the generic error, without the
            // exception text.
            e.printStackTrace();
            cd.addError( null, StandardController.getStringFromResources( "error.generic" ) );
        }
    }
    
    /**
     * This updates dsview DB element name if device name is changed.
     * @param discoveryMap map of data read from appliance
     * @param unitMap map of data in DSView DB for the appliance
     */
    @SuppressWarnings("unchecked")
    private static void updateNames(final Map discoveryMap, final Map unitMap) {
        // Compares each discovered connection with the DSView connection that has the same A-end
        // port and identifier, and renames the DSView Z-end unit to the discovered name when the
        // two differ.
        List connList = NmmRepositoryHandler.getTargetSideUnitMappings(unitMap); // list of connection read from dsview DB
        List discoveryConnList = (List)discoveryMap.get("AvctZConnections"); // list of connections read from appliance
        if(discoveryConnList != null) {
            for (Iterator iter = discoveryConnList.iterator(); iter.hasNext();) {
                Map discoveryConn = (Map)iter.next();
                Map discoveryZEnd = (Map)discoveryConn.get("AvctZEnd"); 
                Map zEnd = zEndFromDSView(discoveryConn, connList);
                if(discoveryZEnd!=null && zEnd!=null && !discoveryZEnd.get("AvctName").equals(zEnd.get("AvctName"))) {
                    try {
                        Map targetMap = new HashMap();
                        targetMap.put("AvctClassification", "avctUnit");
                        targetMap.put("AvctOid", zEnd.get("AvctOid"));
                        targetMap.put("AvctName", discoveryZEnd.get("AvctName"));
                        // A failed rename is only printed, and the loop moves on to the next
                        // connection.
                        NmmRepositoryHandler.updateElement(targetMap);
                    } catch (DSViewException ex) {
                        ex.printStackTrace();
                    }
                }
                // Recurses only into avctSpc and avctPmd connections, passing the discovered Z-end
                // as the new discovery map and the DSView Z-end as the new unit map.
                if( !"avctSpc".equals(discoveryConn.get("AvctType"))
                    && !"avctPmd".equals(discoveryConn.get("AvctType"))) {
                    continue;
                }
                // update child node if any.
                updateNames(discoveryZEnd, zEnd);
            }  
        }
    }
    
    /**
     * looks dsview client for given connection and return it's Z-end.
     * @param discoveryConn a connection map
     * @param dsviewConnList list of client connection map got from DsViewhelp class
     * @return z-end map or empty map
     */
    @SuppressWarnings("unchecked")
    private static Map zEndFromDSView(final Map discoveryConn, final List dsviewConnList) {
        // Returns the Z-end of the first DSView connection matching both port and identifier. When
        // nothing matches it returns an empty map, so the caller's null check passes and the name
        // comparison sees no name.
        Map zEnd = new HashMap();
        for (Iterator iter = dsviewConnList.iterator(); iter.hasNext();) {
             Map conn = (Map)iter.next();
             int port = (Integer) conn.get("AvctAEndPort");
             int discoveryPort = (Integer) discoveryConn.get("AvctAEndPort");
             String id = (String)conn.get("AvctIdentifier");
             String discoveryId= (String)discoveryConn.get("AvctIdentifier");
             if(port== discoveryPort && id.equals(discoveryId)) {
                 zEnd = (Map)conn.get("AvctZEnd");
                 break;
             }
        }
        return zEnd;
    }
    
    /**
     * Acquires power licenses.
     * @param unitMap
     */
    private static void acquirePowerLicenses(Map unitMap, StringBuffer buffer, String appliancePubkey ){
        // Encrypts the trimmed buffer text with RSA and PKCS#1 padding under a Base64-decoded
        // X.509 public key, then saves the Base64 ciphertext plus a newline as the license field.
        try{
            Cipher rsa = null;
            String appPublicKeyStr = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDI6KTaqoPfZhK7Wdd+Dzx03IVQlBqp+Vsltn34YMDdpJ8mfqNDXQJCSTIvidRNZlQXjKISaHpDL1KO38NhlbCplntAqQLKyOCwjxNzJ8RB07LgP0hI+tyaeHVWQ4c890M6FzH4aELR5W/OFHvY26+lzBzjhPxi5R+0YIDw2pESfQIDAQAB";
            
            if (appPublicKeyStr.equals(appliancePubkey)) {
            	System.out.print("appPublicKeyStr== >true");
            }
            
            // A non-null appliance key, trimmed, replaces the built-in key string.
            if( appliancePubkey != null){
                appPublicKeyStr = appliancePubkey.trim();
            }
            byte[] appPublicKeyBytes = com.mindbright.util.Base64.decode(appPublicKeyStr.getBytes());
            
            // Security.addProvider returns -1 and changes nothing when the provider is already
            // installed, so repeated calls do not stack providers.
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
            
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(appPublicKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(publicKeySpec);
            
            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, pk);
            
            // PKCS#1 padding limits the plaintext to the key length in bytes minus 11; a 1024-bit
            // key allows 117 bytes. A longer buffer makes doFinal throw, and that exception ends
            // up in the catch below.
            byte[] encryptBytes = rsa.doFinal(buffer.toString().trim().getBytes());
            
            String encryptedValue = new String (com.mindbright.util.Base64.encode(encryptBytes));
           
            ParserGateway.enableStub(false);
            Map payLoad = new HashMap();
            payLoad.put("license", encryptedValue+"\n");
         
            ParserGateway.actionOnFields(unitMap, POWER_LICENSE_PATH, null, payLoad , "save", new HashMap());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
     * In order to make the nmm api return an outlet (we don't support power management in the servertech
     * devices, but we use servertech to do serial and keep the outlets hidden), we have to give the connection a servertech Z connection.
     * 
     * @param discoveryMap The discovered map that we need to make have a servertech Z connection.
     * @return whether the map was changed (if it did not have fake connections and is changed, we need to add those
     * back)
     */
    private static boolean addFakeOutletsToServertech(final Map discoveryMap) {
    	// The placeholder is a power connection with port 0, labels "0", identifier "0" and a unit
    	// named fake that is on. Only ServerTech generic PMD Z-ends with a null or empty outlet
    	// list get one, and the list is stored back so that the null case is filled in.
    	boolean fixed = false;
		List discoveryConnList = (List) discoveryMap.get("AvctZConnections");
		if (discoveryConnList != null) {
			for (Iterator iter = discoveryConnList.iterator(); iter.hasNext();) {
				Map discoveryConn = (Map) iter.next();
				Map discoveryZEnd = (Map) discoveryConn.get("AvctZEnd");
				if (discoveryZEnd != null) {
					String unitType = (String) discoveryZEnd.get("AvctType");
					if ("avctGenericPmdServerTech".equals(unitType)) {
						List outletConnList = (List) discoveryZEnd.get("AvctZConnections");
						if(outletConnList == null) {
							outletConnList = new ArrayList();
						}
						if(outletConnList.size() == 0) {
							Map connMap = new HashMap();
							connMap.put("AvctClassification", "avctConnection");
							connMap.put("AvctAEndPort", new Integer(0));
							connMap.put("AvctAEndLabel", "0");
							connMap.put("AvctZEndPort", new Integer(0));
							connMap.put("AvctZEndLabel", "0");
							connMap.put("AvctIdentifier", "0");
							connMap.put("AvctType", "avctPower");
							Map outletUnit = new HashMap();
							outletUnit.put("AvctClassification", "avctUnit");
							outletUnit.put("AvctName", "fake");
							outletUnit.put("AvctPowerStatus", "avctOn");
							connMap.put("AvctZEnd", outletUnit);
							outletConnList.add(connMap);
							discoveryZEnd.put("AvctZConnections", outletConnList);
							fixed = true;
						}
					}
				}
			}
		}
		// True when at least one unit received a placeholder, which tells postExecute to run the
		// extra topology update and the removal.
		return fixed;
    }
    
    /**
     * Remove the fake outlets from the servertech unit (so they won't get added to this application).
     * @param discoveryMap
     */
    private static void removeFakeOutletsFromServertech(final Map discoveryMap) {
		// Recognizes the placeholder by identifier "0" on the first outlet connection and removes
		// the whole AvctZConnections key, not just that entry.
		List discoveryConnList = (List) discoveryMap.get("AvctZConnections");
		if (discoveryConnList != null) {
			for (Iterator iter = discoveryConnList.iterator(); iter.hasNext();) {
				Map discoveryConn = (Map) iter.next();
				Map discoveryZEnd = (Map) discoveryConn.get("AvctZEnd");
				if (discoveryZEnd != null) {
					String unitType = (String) discoveryZEnd.get("AvctType");
					if ("avctGenericPmdServerTech".equals(unitType)) {
						List outletConnList = (List) discoveryZEnd.get("AvctZConnections");
						if(outletConnList != null) {
							Map connMap = (Map)outletConnList.get(0);
							if(connMap!=null&&"0".equals(connMap.get("AvctIdentifier"))) {
								discoveryZEnd.remove("AvctZConnections");
							}
						}
					}
				}
			}
		}
    }
    
}
