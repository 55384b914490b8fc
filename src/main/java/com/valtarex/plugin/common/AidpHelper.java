/*
 * Discovers appliances over AIDP and changes their IP settings, keeping only devices whose model
 * code matches and whose address state fits the request. The discover methods open an AidpSession,
 * either IPv4 from an address and mask or IPv6 from an address. They collect the AidpDiscoverInfo
 * replies and pass them through filterByModel, which maps a model name to a code via the table
 * loaded once from the models.codes property. Every setIpConfiguration and testIpConfiguration
 * entry point reaches setIpConfigurationImpl, which sends a static or dynamic request, turns
 * nonzero replies into AidpException and, after a dynamic set, rediscovers the device by MAC to
 * return its new address. isIpAlive separately polls a TCP port until a connection succeeds.
 */
package com.valtarex.plugin.common;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.protocols.aidp.Aidp;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;
import com.valtarex.protocols.aidp.AidpSession;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AidpHelper {

	public enum Mode{ 
		STATIC, DYNAMIC 
	};
	
	/**
	 * "local" and the link-local setting name give the link-local group, "organization" and the
	 * unique-local setting name give the organization group, and any other string falls through to
	 * the global group.
	 */
	public static String getAIDPMulticastAddress(String ipv6Scope){
		if(ipv6Scope.equals("local") || ipv6Scope.equals("AvctDiscoverIpv6LinkLocal")){
			return Aidp.AIDP_MULTICAST_GROUP_LL;
		}
		
		if(ipv6Scope.equals("site")){
		}
		
		if(ipv6Scope.equals("organization") || ipv6Scope.equals("AvctDiscoverIpv6UniqueLocal")){
			return Aidp.AIDP_MULTICAST_GROUP_OL;
		}
		//default to global
		return Aidp.AIDP_MULTICAST_GROUP_GL;
	}
	
    private static Logger logger = Logger.getLogger(AidpHelper.class.getName());
    
    /**
     * Result codes compared against the value returned by the session's set or test call in
     * setIpConfigurationImpl; each known nonzero code becomes an AidpException carrying the same
     * number.
     */
    public static final int NOERROR                       = 0;
	public static final int IP_ADDRESS_ALREADY_EXISTS = 8;
    public static final int INVALID_REQUEST               = 6;
    public static final int APPLIANCE_ERROR               = 7;
    public static final int REQUEST_TIMEOUT  =4096;
    

    /**
     * Maps a model name to its numeric AIDP model code; filled once by the static block and read
     * by filterByModel(String).
     */
    private static Map<String,Integer> modelCodes = new HashMap<String,Integer>();
    
    public static int APP_ACS6000         = 38;
    
    static{
        // models.codes is read as comma-separated name,code pairs, so "a,38,b,40" stores a→38 and
        // b→40; if the lookup throws ApplicationException the map stays empty and every later
        // lookup by model name fails with "unknown model".
        try {
            String s = NMMProperties.getInstance().getProperty("models.codes");
            String[] modelProp = s.split(",");
            
            for(int i=0;i<modelProp.length;i+=2){
                modelCodes.put(modelProp[i],Integer.parseInt(modelProp[i+1]));
            }
        } catch (ApplicationException e) {
            logger.log(Level.SEVERE,"No models.codes specified in appliance property file ",e);
        }
    }
    

    /**
     * Opens the session on ipAddress, discovers IPv6 devices inside subNet/prefixLength and
     * concatenates the already configured devices of each model in the order of models; a model
     * listed twice yields its devices twice.
     */
    public static List<AidpDiscoverInfo> discoverConfiguredIPv6(String ipAddress,String subNet, int prefixLength,String[] models) throws AidpException{
        AidpSession session = null;
        try{
            InetAddress addr = InetAddress.getByName(ipAddress);
            session = new AidpSession(addr);
        }catch(UnknownHostException ex){
            logger.log(Level.SEVERE,"invalid address "+ipAddress,ex);
            IllegalArgumentException newEx = new IllegalArgumentException("error converting addresses");
            newEx.initCause(ex);
            throw newEx;
        }
        
        AidpDiscoverInfo[] di = null;
        
        try {
            // An unresolvable subNet raises UnknownHostException, which is an IOException, so it
            // surfaces as AidpException rather than IllegalArgumentException.
            di = session.discoverIPV6(InetAddress.getByName(subNet),prefixLength);
        } catch (IOException ex) {
            throw new AidpException("discover error",ex);
        }
        List<AidpDiscoverInfo> list = new LinkedList<AidpDiscoverInfo>();
        for(String model: models){
            list.addAll(filterByModel(di,model,true));
        }
        return list;
        
    }
    
    
    
    
	public static List discover(String ipAddress, String mask, String model) throws AidpException{
	    return discover(ipAddress,mask,model,false);
	}

    public static List<AidpDiscoverInfo> discoverConfiguredIPv4(String ipAddress, String mask, String model) throws AidpException{
        return discover(ipAddress,mask,model,true);
    }
    
    
	/**
	 * The address family of ipAddress picks the session: an IPv6 address opens a session on that
	 * address and ignores mask, while anything else is turned, together with mask, into longs for
	 * an IPv4 session.
	 */
	public static List discover(String ipAddress, String mask, String model,boolean configured) throws AidpException{
	    
	    logger.info("discovering aidp ipAddress="+ipAddress+" mask...."+mask+" configured="+configured);
	    AidpSession session = null;
	    boolean ipv6 = false;
	    try{
	        InetAddress addr = InetAddress.getByName(ipAddress);
	        
	        if(addr instanceof Inet6Address){
	            session = new AidpSession(addr);
	            logger.info("discovering IPv6....");
	            ipv6 = true;
	        }else{
	            long ips = IpAddress.getLong(ipAddress);
	            long masks = IpAddress.getLong(mask);
	            session = new AidpSession(ips,masks);
	            logger.info("discovering IPv4....");
	            ipv6 = false;
	        }        
	    }catch(ExceptionInvalidArgument ex){
	        logger.log(Level.SEVERE,"illegal argument",ex);
            IllegalArgumentException nex = new IllegalArgumentException(ex.getMessage());
            nex.initCause(ex);
            throw nex;	        
	    }catch(UnknownHostException ex){
	        logger.log(Level.SEVERE,"invalid address "+ipAddress,ex);
	        IllegalArgumentException newEx = new IllegalArgumentException("error converting addresses");
	        newEx.initCause(ex);
	        throw newEx;
	    }
	    AidpDiscoverInfo[] di = null;
	    
        try {
            if(ipv6){
                di = session.discoverIPV6();
            }else{
                di = session.discover();
            }
        } catch (IOException ex) {
            throw new AidpException("discover error",ex);
        }
		return filterByModel(di,model,configured);
	}
    /**
     * Resolves the model name through modelCodes, so an unknown name is rejected before any reply
     * is inspected.
     */
    private static List<AidpDiscoverInfo> filterByModel(AidpDiscoverInfo[] di, String model, boolean configured) throws IllegalArgumentException{
        Integer obj = modelCodes.get(model);
        if(obj == null){
            throw new IllegalArgumentException("unknown model "+model);
        }
        return filterByModel(di,obj.intValue(),configured);
    }
    
	/**
	 * Keeps replies whose model equals modelCode and whose address state matches configured; di
	 * must not be null because its length is read first.
	 */
	private static List<AidpDiscoverInfo> filterByModel(AidpDiscoverInfo[] di, int modelCode, boolean configured) throws IllegalArgumentException{
		List<AidpDiscoverInfo> list = new ArrayList<AidpDiscoverInfo>();
        logger.info("# of elements found: "+di.length);
        
        IpAddress zero = null;
        try {
            zero = new IpAddress("0.0.0.0");
        } catch (ExceptionInvalidArgument e1) {
            throw new RuntimeException("error creating IpAddress from 0.0.0.0");
        }
		for(int i=0;i<di.length;i++){
            logger.info("model: 0x"+Long.toHexString(di[i].getModel())+";  modelCode = "+modelCode);
            logger.info("MAC: "+di[i].getMacAddress());
			if(modelCode == di[i].getModel()){
                boolean eq = di[i].getIpAddress().equals(zero);
                boolean addToList = eq ^ configured;
                if(addToList){
                    list.add(di[i]);
                }
			}
		}
		return list;
	}	
	
    /**
     * Always sends a static request and, because netAddress is null, opens an IPv4 session from
     * ipAddress and mask; no address is returned.
     */
    public static void setIpConfiguration(int model,String macAddress, String ipAddress, String mask, String gateway,boolean testOnly) throws AidpException {
        setIpConfiguration(null,model,macAddress,ipAddress,mask,gateway,testOnly,Mode.STATIC);
    }
    /**
     * Returns the newly discovered address after a dynamic, non-test request, otherwise null.
     */
    public static String setIpConfiguration(String netAddress, int model,String macAddress, String ipAddress, String mask, String gateway,Mode mode) throws AidpException {
        return setIpConfiguration(netAddress, model, macAddress, ipAddress, mask, gateway, false, mode);
    }
    public static void testIpConfiguration(String netAddress, int model,String macAddress, String ipAddress, String mask, String gateway,Mode mode) throws AidpException {
        setIpConfiguration(netAddress, model, macAddress, ipAddress, mask, gateway, true, mode);
    }

    /**
     * netAddress is the address used to open the AIDP session; when null an IPv4
     * session is built from ipAddress and mask.
     */
private static String setIpConfiguration(String netAddress, int model,String macAddress, String ipAddress, String mask, String gateway, boolean testOnly,Mode configMode) throws AidpException {
        // ExceptionInvalidArgument from address or MAC parsing is rethrown as
        // IllegalArgumentException with the original as its cause, so callers need not declare it.
        try {
            return setIpConfigurationImpl( netAddress, model, macAddress, ipAddress, mask, gateway, testOnly, configMode);
        } catch (ExceptionInvalidArgument ex) {
            logger.log(Level.SEVERE,"error converting addresses",ex);
            IllegalArgumentException newEx = new IllegalArgumentException("error converting addresses");
            newEx.initCause(ex);
            throw newEx;
        }
    }

/**
 * The session is opened first because its address family decides whether mask is read as a prefix
 * length and which mode constant is sent.
 */
private static String setIpConfigurationImpl(String netAddress, int model,String macAddress, String ipAddress, String mask, String gateway, boolean testOnly,Mode configMode) throws AidpException, ExceptionInvalidArgument {
    AidpSession session = null;
    AidpDiscoverInfo d = null;
    boolean ipv6 = true;
    
    MacAddress mac = new MacAddress(macAddress);
    
    try{
        // Without netAddress the session is built from the target ipAddress and mask, so the IPv4
        // mode constants are used.
        if(netAddress == null){
            //in this case we don't know the multicast group, so we will use IPv4
            long ips = IpAddress.getLong(ipAddress);
            long masks = IpAddress.getLong(mask);
            session = new AidpSession(ips,masks);
            ipv6 = false;
        }else{
            InetAddress addr = InetAddress.getByName(netAddress);
            session = new AidpSession(addr);
            ipv6 = addr instanceof Inet6Address;
        }
    }catch(UnknownHostException ex){
        logger.log(Level.SEVERE,"invalid address "+netAddress,ex);
        IllegalArgumentException newEx = new IllegalArgumentException("error converting addresses");
        newEx.initCause(ex);
        throw newEx;
    }

    // The read timeout of 40000 is set before the set or test call, which waits on the device's
    // reply.
    session.setReadTimeout(40000);
    int mode;

    if(configMode == Mode.DYNAMIC){
        logger.info((testOnly? "testing":"setting")+" dynamic IPv"+(ipv6? "6":"4")+" address");
        d = new AidpDiscoverInfo(model,mac,new IpAddress("0.0.0.0"),
                new IpAddress("0.0.0.0"), new IpAddress("0.0.0.0"),null,0,0);
        
        // dynamic mode: 8 for IPv6, 2 for IPv4
        mode = ipv6 ? AidpDiscoverInfo.MODE_DYNAMIC_IPV6 : AidpDiscoverInfo.MODE_DYNAMIC_IPV4;
    }else{
        logger.info((testOnly? "testing":"setting")+" static IPv"+(ipv6? "6":"4")+" address");
        int prefix = 0;
        IpAddress gw;
        IpAddress mask1;
        
        if(ipv6){
            // For IPv6 the mask argument holds a prefix length, so "64" gives prefix 64 with an
            // all-zero mask; a non-numeric value throws NumberFormatException.
            prefix= Integer.parseInt(mask);
            mask1=new IpAddress("::");
        }else{
            mask1 = new IpAddress(mask);
        }
        
        // A null or empty gateway becomes the unspecified address of the session's family.
        if(gateway != null && gateway.length() > 0){
            gw = new IpAddress(gateway);
        }else{
            if(ipv6){
                gw = new IpAddress("::");
            }else{
                gw = new IpAddress("0.0.0.0");
            }
        }
        d = new AidpDiscoverInfo(model,mac,new IpAddress(ipAddress),
                mask1, gw,null,prefix,0);

        // static mode: 4 for IPv6, 1 for IPv4
        mode = ipv6 ? AidpDiscoverInfo.MODE_STATIC_IPV6 : AidpDiscoverInfo.MODE_STATIC_IPV4;
    }
    
    int ret = 0;
    if(testOnly){
        ret = session.testIpConfiguration(mode,d);
    }else{
        ret = session.setIpConfiguration(mode,d);
    }
    // Any nonzero reply becomes an AidpException; codes outside the four known ones keep their raw
    // value under "unexpected error code".
    if(ret != 0){
        switch(ret){
        case INVALID_REQUEST:
            throw new AidpException("INVALID_REQUEST",INVALID_REQUEST);
        case APPLIANCE_ERROR:
            throw new AidpException("APPLIANCE_ERROR",APPLIANCE_ERROR);
        case IP_ADDRESS_ALREADY_EXISTS:
            throw new AidpException("IP_ADDRESS_ALREADY_EXISTS",IP_ADDRESS_ALREADY_EXISTS);
        case REQUEST_TIMEOUT:
            throw new AidpException("REQUEST_TIMEOUT",REQUEST_TIMEOUT);
        default:
            throw new AidpException("unexpected error code",ret);
        }
    }

    // Only a real dynamic request needs rediscovery, since the device picks its own address; test
    // requests and static requests return null.
    if(!testOnly && (mode == AidpDiscoverInfo.MODE_DYNAMIC_IPV4 || mode == AidpDiscoverInfo.MODE_DYNAMIC_IPV6) ){
        //in this case we need to discover the new IP address in order to return it
        //we have the MAC of the console and the model. That's all we need to search for
        //the device.  
        
        try {
            // The 10000 ms wait, plus 2000 ms inside each discoverAssignedIPAddress call, gives
            // the device time to take its new address; two searches are made, and null is returned
            // if neither finds the MAC.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            logger.log(Level.FINEST,"error in sleep",e);
        }        
        String newIpAddress = discoverAssignedIPAddress(session,mode,mac,model);
        //try one more time
        if(newIpAddress == null){
            newIpAddress = discoverAssignedIPAddress(session,mode,mac,model);
        }
        return newIpAddress;
    }else{
        return null;
    }
}

    /**
     * Returns true on the first TCP connect to ipAddress on port 3871 that succeeds within 4000
     * ms, making up to maxIterations attempts; zero iterations returns false at once.
     */
    public static boolean isIpAlive(String ipAddress,int maxIterations,String message){
        int timeout = 4000;
        long lastCheck = 0;
        for(int i=0;i<maxIterations;i++){
            if(i!= 0){
                logger.info("one more try");
            }
            long thisCheck = System.currentTimeMillis();
            // Keeps attempts at least 4000 ms apart: the first pass has lastCheck 0 so it never
            // waits, and an attempt that failed 1500 ms after lastCheck makes the next pass sleep
            // the remaining 2500 ms.
            if(thisCheck-lastCheck<timeout){
                try {
                    Thread.sleep(timeout-(thisCheck-lastCheck));
                } catch (InterruptedException e) {
                    logger.log(Level.FINEST,"error in sleep",e);
                }
            }
            lastCheck = System.currentTimeMillis();
            
            Socket s = new Socket();
            try{
                s.connect(new InetSocketAddress(ipAddress,3871),timeout);
            }catch(Exception ex){
                logger.log(Level.INFO,"could not connect to "+ipAddress+" on port 3871 "+message,ex);
                // continue still runs the finally block, so the socket is closed on every attempt,
                // whether it connected or not.
                continue;
            }finally{
                try {
                    s.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"could not close socket to "+ipAddress+" on port 3871 "+message,e);
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * discovers the IP address assigned to the appliance based on the mac address of it
     */
    private static String discoverAssignedIPAddress(AidpSession session, int mode, MacAddress mac,int model) throws AidpException{
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
        AidpDiscoverInfo[] di ;
        try {
            // The mode picks the family: IPv4 rediscovers through the session's own discover,
            // while IPv6 searches with :: and prefix 0.
            if(mode == AidpDiscoverInfo.MODE_DYNAMIC_IPV4){
                //the following searches for an Ipv4 address
                di = session.discover();
            }else{
                //the following searches for an Ipv6 address
                di = session.discoverIPV6(InetAddress.getByName("::"),0);
            }            
        } catch (UnknownHostException ex) {
            throw new RuntimeException("error converting IP address",ex);
        } catch (IOException ex) {
            throw new AidpException("error searching for the just configured appliance",ex);
        }

        // Only configured devices of the model are searched, MACs are compared by their string
        // form, and the first match wins.
        List<AidpDiscoverInfo> list = filterByModel(di,model,true);
        String newAddress = null;
        for(AidpDiscoverInfo i: list){
            if(i.getMacAddress().toString().equals(mac.toString())){
                newAddress = i.getIpAddress().toString();
                break;
            }
        }    
        return newAddress;
    }    

}
