package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpHelper {

    
    private static final String[] messages = { 
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")) };

    private AsmpSnmpHelper() {
    }
    
    /**
     * Takes a <code>ThreadAsmpSession</code> and a variable binding list and makes
     * an SNMP GET request. Returns the request status and the generated
     * variable binding list or null if an error occured.
     * @param vbl <code>VarBindList</code> of bindings to get.
     * @param session <code>ThreadAsmpSession</code> to issue the get against.
     *
     * @return Returns an <code>AsmpSnmpResponse</code> with request status
     * and binding list. If an error occurs, this variable binding list
     * returned is null.
     */
    public static AsmpSnmpResponse get(VarBindList vbl, ThreadAsmpSession session) {
        // 160: SNMP GetRequest PDU type
        return sendRequest(vbl, session, 160);
    }
    
    /**
     * Takes a <code>ThreadAsmpSession</code> and a variable binding and makes
     * an SNMP GET request. The variable binding is added to an VarBindList and
     * the GET request is done via the <code>sendRequest</code> method.
     * Returns a response with the request status and the generated
     * variable binding list 
     * or null if an error occured.
     * @param vb <code>VarBind</code> to get.
     * @param session <code>ThreadAsmpSession</code> to issue the get against.
     *
     * @return Returns an <code>AsmpSnmpResponse</code> with request status
     * and binding list. If an error occurs, this variable binding list
     * returned is null.
     */
    public static AsmpSnmpResponse get(VarBind vb, ThreadAsmpSession session) {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind(vb);
        return get(vbl, session);
    }  

    /**
     * Takes a <code>ThreadAsmpSession</code> and a variable binding list and makes
     * an SNMP GETNEXT request. Returns the request status and the generated
     * variable binding list or null if an error occured.
     * @param vbl <code>VarBindList</code> of bindings to get next.
     * @param session <code>ThreadAsmpSession</code> to issue the get next against.
     *
     * @return Returns an <code>AsmpSnmpResponse</code> with request status
     * and binding list. If an error occurs, this variable binding list
     * returned is null.
     */
    public static AsmpSnmpResponse getNext(VarBindList vbl, ThreadAsmpSession session) {
        // 161: SNMP GetNextRequest PDU type
        return sendRequest(vbl, session, 161);
    }
    
    /**
     * Takes a <code>ThreadAsmpSession</code> and a variable binding and makes
     * an SNMP GETNEXT request. The variable binding is added to an 
     * VarBindList and the GETNEXT request is done via the <code>sendRequest</code> method.
     * Returns a response with the request status and the generated
     * variable binding list 
     * or null if an error occured.
     * @param vb <code>VarBind</code> to get.
     * @param session <code>ThreadAsmpSession</code> to issue the get next against.
     *
     * @return Returns an <code>AsmpSnmpResponse</code> with request status
     * and binding list. If an error occurs, this variable binding list
     * returned is null.
     */
    public static AsmpSnmpResponse getNext(VarBind vb, ThreadAsmpSession session) {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind(vb);
        return getNext(vbl, session);
    }  
    
    /**
     * Takes a <code>ThreadAsmpSession</code> and a variable binding list and makes
     * an SNMP SET request. Returns the request status and the generated
     * variable binding list or null if an error occured.
     * @param vbl <code>VarBindList</code> of bindings to set
     * @param session <code>ThreadAsmpSession</code> to issue the set against.
     *
     * @return Returns an <code>AsmpSnmpResponse</code> with request status
     * and binding list. If an error occurs, this variable binding list,
     * returned is null.
     */
    public static AsmpSnmpResponse set(VarBindList vbl, ThreadAsmpSession session) {
        // 163: SNMP SetRequest PDU type
        return sendRequest(vbl, session, 163);
    }   
    
    /**
     * Takes a <code>ThreadAsmpSession</code> and a variable binding and makes
     * an SNMP SET request. The variable binding is added to an 
     * VarBindList and the SET request is done via the <code>sendRequest</code> method.
     * Returns a response with the request status and the generated
     * variable binding list 
     * or null if an error occured.
     * @param vb <code>VarBind</code> to set.
     * @param session <code>ThreadAsmpSession</code> to issue the set against.
     *
     * @return Returns an <code>AsmpSnmpResponse</code> with request status
     * and binding list. If an error occurs, this variable binding list
     * returned is null.
     */
    public static AsmpSnmpResponse set(VarBind vb, ThreadAsmpSession session) {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind(vb);
        return sendRequest(vbl, session, 163);
    }    

    /**
     * Takes a <code>ThreadAsmpSession</code>, a variable binding list, and a
     * request type to build a snmp request object, issue the request,
     * and get the response results.
     *
     * @return Returns an <code>AsmpSnmpResponse</code> with request status
     * and binding list. If an error occurs, this variable binding list
     * returned is null.
     */
    private static AsmpSnmpResponse sendRequest(VarBindList vbl, ThreadAsmpSession session, int type) {
        SnmpRequest request = null;
        int status = 0;
        
        try {
            request = new SnmpRequest(vbl, null, null, type, 0, 0);
            status = session.snmpRequest(request);
            VarBindList rvbl = null;
            if (request.isResponseAvailable()) {
                rvbl = request.getVarBindList();
            }
            
            return(new AsmpSnmpResponse(rvbl, status, request.getErrorIndex()));
            
        } catch(ExceptionRequestFailed erf) {
            Trace.logError(messages[0], messages[1], erf);
            return(new AsmpSnmpResponse(null, 4096, request.getErrorIndex()));
        }
    }
    
    private static char [] toXorChars(String clearString) {
        char [] charbuff = clearString.toCharArray();
        if (charbuff.length  < 2) { charbuff[0] = (char)((int) charbuff[0] ^ 0x7f); };
        return charbuff;
    }

    private static String xorDecode(char [] charString) {
    
        int clen = charString.length;
    
        for (int c = 0; c < clen; c++) {
            switch (c % 5) {
                case 0:
    	            charString[c] ^= 0x1f;
                    break; 
                case 1:
    	            charString[c] ^= 0x23;
                    break;
                case 2:
	                charString[c] ^= 0x2a;
                    break;
                case 3:
	                charString[c] ^= 0x1b;
                    break;
                default:
	                charString[c] ^= 0x7f;
            };
        }
        String ec = new String(charString).intern();
        return ec; 
    }

}
