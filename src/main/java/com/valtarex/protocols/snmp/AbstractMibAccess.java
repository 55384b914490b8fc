/*
 * Turns MIB names and Java values into SNMP variable-binding lists and back, while subclasses send
 * the actual get, get-next and set requests. A write flattens a name-to-value map, which may be
 * nested, into one list. A read splits the names into those fetched directly with get and those
 * walked with repeated get-next, and gathers the values into a map keyed by name plus index. On
 * each path, an error status of 1 with more than one binding halves the request and retries both
 * halves until each part is accepted. Names are resolved against the tree returned by
 * MibNode.getRoot().
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMibAccess
{
	/**
	 * Sends one request and returns the agent's reply. Callers read hasError, getErrorStatus and,
	 * after getNext, getErrorIndex from it, and expect the reply's bindings in the order they were
	 * sent.
	 */
	protected abstract SnmpResponse get(VarBindList vbl);
	
	protected abstract SnmpResponse getNext(VarBindList vbl);
	
	protected abstract SnmpResponse set(VarBindList vbl);
	
	/**
	 * Message texts for the exceptions thrown below. Index 5 is also used as a regex pattern in
	 * collectNextRows.
	 */
	private static final String[] strings = new String[] {
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars(""))
	};

    /**
     * Wraps one name and value in a map so the map-based overload does the work.
     */
    public void set(String mibName, Object value) throws SnmpOperationException {
        Map map = new HashMap();
        map.put(mibName, value);
        set(map);
    }
    
	/**
	 * Sends every value in one set request and splits it only when the agent answers with status 1
	 * (tooBig in SNMP). Any other error status, or status 1 on a single binding, throws.
	 */
	public void set(Map mibValueMap) throws SnmpOperationException {
        VarBindList vbl = new VarBindList();
		
		try {
			// A null OID with the root node means the top-level keys are resolved from the root of
			// the tree.
			collectVarBinds(null, MibNode.getRoot(), mibValueMap, vbl);
		} catch (ExceptionUnknownMibName e) {
 			throw new SnmpOperationException(strings[9],e);
		}
		
		// Works as a queue of pending lists. Split halves go to the front, so the first half is
		// retried before anything queued after it.
		List varBindLists = new LinkedList();
		varBindLists.add(vbl);
		
		while (varBindLists.size() > 0) {
			VarBindList nextVbl = (VarBindList)varBindLists.remove(0);
			SnmpResponse setResponse = set(nextVbl);
			
			if (setResponse.hasError()) {
				if (setResponse.getErrorStatus() == 1
					 && nextVbl.size() > 1) {
					//  split the failed list in half and retry both halves
					try {
						// We'll create 2 smaller VarBindLists to attempt.
						VarBindList firstVbl = new VarBindList();
						// With 5 bindings, splitPoint is 2: firstVbl receives positions 2 to 4,
						// and nextVbl is cut down to positions 0 and 1.
						int splitPoint = nextVbl.size() / 2;
						
						for (int i=splitPoint; i < nextVbl.size(); i++) {
							firstVbl.addVarBind(nextVbl.varbindAt(i));
							if (stopFlag != 0)
							{
								break;
							}
						}
						while (nextVbl.size() > splitPoint) {
						    nextVbl.removeVarBindAt(splitPoint);
							if (stopFlag != 0)
							{
								break;
							}
						}
						// Adding firstVbl and then nextVbl at index 0 leaves the lower half first
						// in the queue.
						varBindLists.add(0, firstVbl);
						varBindLists.add(0, nextVbl);
					}
					catch (ExceptionInvalidIndex e) {
						throw new SnmpOperationException(strings[10],setResponse,e);
					}
				} 
				else {
					throw new SnmpOperationException(strings[11],setResponse);
				}
			}
			if (stopFlag != 0)
			{
		        break;
			}
		}
	}
	
	/**
	 * Recurses into nested maps. A nested key is resolved relative to the OID and node of its
	 * parent key, so the map {"a": {"b": 5}} yields one binding for the name b under a. A key that
	 * cannot be resolved throws ExceptionUnknownMibName.
	 */
	private void collectVarBinds(AsnObjectIdentifier oid, MibNode mibNode, Map mibValueMap, VarBindList vbl) throws ExceptionUnknownMibName  {
		int[] oidArray = oid == null ? new int[0] : oid.getOidValue();
		
		for (Iterator iter = mibValueMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String)entry.getKey();
			
			MibName mibName = mibNode != null 
							  ? new MibName(mibNode, key, null)
							  : new MibName(oid, key, null);
			Object value = entry.getValue();
			
			// A map value stands for a subtree, not a leaf, so it adds no binding of its own.
			if (value instanceof Map) {
				collectVarBinds(
					MibName.oidOf(mibName), 
					MibName.nodeOf(mibName),
					(Map)value,
					vbl);
				if (stopFlag == 0)
				{
					continue;
				}
			} 
			// The node is passed so the conversion can choose the ASN type the MIB declares for
			// that name.
			AsnObject asnObj = AsnMibConversionHelper.convertFromJavaToAsn(value, MibName.nodeOf(mibName));
			vbl.addVarBind(new VarBind(MibName.oidOf(mibName), asnObj));
			if (stopFlag != 0)
			{
				break;
			}
		}
	}
	
	/**
	 * Looks up the single name in the map returned for a one-element set. It returns null if no
	 * entry was stored under that exact name.
	 */
	public Object get(String mibName) throws SnmpOperationException {
		Set set = new HashSet();
		set.add(mibName);
		return get(set).get(mibName);
	}
	
	/**
	 * Fetches values for a set of names. Names that MibName.isScalarOf rejects are read directly
	 * with get, and names it accepts are walked with get-next. Values land in one MibMap, with
	 * walked entries keyed by name plus index. Unknown names throw before any request is sent.
	 */
	public MibMap get(Set mibNames) throws SnmpOperationException {
		MibNode root = MibNode.getRoot();
		
		List tableMibNames = new ArrayList();
		List scalarMibNames = new ArrayList();
		
		try {
			for(Iterator iter = mibNames.iterator(); iter.hasNext();) {
				String name = (String)iter.next();
				MibName mibName = new MibName(root, name, null);
				if (MibName.isScalarOf(mibName)) {
					scalarMibNames.add(mibName);
					if (stopFlag == 0)
					{
						continue;
					}
				}
				tableMibNames.add(mibName);
				if (stopFlag != 0)
				{
					break;
				}
			}
		} catch (ExceptionUnknownMibName e) {
			throw new SnmpOperationException(strings[0],e);
		}
		
		MibMap result = new MibMap();
		
		fetchValues(result, tableMibNames, 0, tableMibNames.size());
		
		// The walked names are sorted so their order in scalarVarbindList matches the list in
		// walkNext and collectNextRows, which pair bindings to names by position.
		Collections.sort(scalarMibNames);
		
		VarBindList scalarVarbindList = buildVarBindList(scalarMibNames, 0, scalarMibNames.size());
		
		try {
			Enumeration enumeratedVarbinds = scalarVarbindList.varbinds();
			
			while (enumeratedVarbinds.hasMoreElements()) {
    			VarBind varbind = (VarBind)enumeratedVarbinds.nextElement();
                // name each binding by its OID string
                varbind.setName(varbind.getOidName().getStringValue());
				if (stopFlag != 0)
				{
					break;
				}
	        }
			
		} catch (ExceptionUnknownMibName e) {
			throw new SnmpOperationException(strings[1],e);
		} catch (ExceptionInvalidArgument e) {
			throw new SnmpOperationException(strings[2],e);
		} catch (ExceptionNoValue e) {
			throw new SnmpOperationException(strings[3],e);
		}
		
		// The walk consumes scalarMibNames and removes each name from the list once its subtree is
		// exhausted.
		walkNext(result, scalarVarbindList, scalarMibNames, scalarMibNames.size());
		if (true==AsnObject.stopFlagTrigger)
		{
			AbstractMibAccess.stopFlag++;
		}
		return result;
	}
	
	private VarBindList buildVarBindList(
		List mibNames, int offset, int length) {
		VarBindList result = new VarBindList();
		AsnNull asnNull = new AsnNull();
		for (int i=0; i < length; i++) {
			MibName mibName = (MibName)mibNames.get(offset + i);
			result.addVarBind(new VarBind(MibName.oidOf(mibName), asnNull));
			if (stopFlag != 0)
			{
				break;
			}
		}
		return result;
	}
	
	/**
	 * Reads names offset to offset+length-1 with get requests. With status 1 and more than one
	 * binding, it recurses on the two halves: length 5 becomes requests of 2 and 3. Any other
	 * error throws.
	 */
	private void fetchValues(
		Map result,
		List mibNames, 
		int offset,
		int length
	) throws SnmpOperationException {
		if (length == 0) {
			return;
		}
		
		VarBindList vbl = buildVarBindList(mibNames, offset, length);
		
		SnmpResponse response = get(vbl);
		
		if (response.hasError()) {
		    if (response.getErrorStatus() == 1
			    	&& vbl.size() > 1) {
				// split the request in half and retry both halves
			    int mid = length / 2;
			    fetchValues(result, mibNames, offset, mid);
			    fetchValues(result, mibNames, offset + mid, length - mid);
			    if (stopFlag == 0)
			    {
			    	return;
			    }
			}
			throw new SnmpOperationException(strings[4],response);
		}
		
		Enumeration enumeratedVarbinds = response.getVarBindList().varbinds();
		while (enumeratedVarbinds.hasMoreElements()) {
			VarBind varbind = (VarBind)enumeratedVarbinds.nextElement();
			// Pairs each returned binding with the name at the same position. This relies on the
			// agent answering in request order.
			MibName mibName = (MibName)mibNames.get(offset++);
			Object value = AsnMibConversionHelper.convertFromAsnToJava(varbind.getAsnObject(), MibName.nodeOf(mibName));
			result.put(MibName.nameOf(mibName), value);
			if (stopFlag != 0)
			{
				break;
			}
		}
	}
	
	/**
	 * Repeats get-next until no names remain. After each reply, the returned OIDs become the next
	 * request, so each binding steps forward through its own subtree.
	 */
	private void walkNext(
		Map result,
		VarBindList vbl,
		List mibNames,
		int length
	) throws SnmpOperationException {
		SnmpResponse response = null;
		try {
			while (length > 0) {
				response = getNext(vbl);
				int newLength;
				if (response.hasError()) {
				    if (response.getErrorStatus() == 1
				    		&& vbl.size() > 1) {
				        // split the request in half and walk each half with its own bindings
				        int mid = length / 2;
				        VarBindList first = new VarBindList();
				        VarBindList second = new VarBindList();
				        for (int i = 0; i < length; i++) {
				            (i < mid ? first : second).addVarBind(vbl.varbindAt(i));
				        }
				        // Each half gets its own copy of its names, because the recursive walks
				        // remove entries as their subtrees end.
				        walkNext(result, first, new ArrayList(mibNames.subList(0, mid)), mid);
				        walkNext(result, second, new ArrayList(mibNames.subList(mid, length)), length - mid);
				        return;
				    } else if (response.getErrorStatus() == 2) {
					    // drop the bindings from the reported one onward
					    int errorIndex = response.getErrorIndex() - 1; // errorIndex is "1-relative" so we need to subtract 1.
					    // Removes every binding from the reported one to the end: with length 4
					    // and error index 3, i is 2, so positions 2 and 3 go and the walk
					    // continues with 2.
					    for(int i=errorIndex; i < length; ) {
							mibNames.remove(i);
							vbl.removeVarBindAt(i);
							length--;
							if (stopFlag != 0)
							{
								break;
							}
					    }
					    if (stopFlag != 0)
					    {
					    	throw new SnmpOperationException(strings[6],response);
					    }
					} else {
					    throw new SnmpOperationException(strings[6],response);
					}
				} 
				else {
					// Returns how many bindings are still inside their requested subtree. Those
					// survivors are moved to the front of the reply's list.
					newLength = collectNextRows(result, response.getVarBindList(), mibNames, length);
					
					// The next request asks for the successors of the OIDs just returned, each
					// with a null value.
					vbl = new VarBindList();
					VarBindList outgoingVbl = response.getVarBindList();
					int numberToExtract = newLength;
					for (int i = 0; i < numberToExtract; i ++) {
						VarBind oldVarBind = outgoingVbl.varbindAt(i);
						vbl.addVarBind(new VarBind(oldVarBind.getOidName(), new AsnNull()));
						if (stopFlag != 0)
						{
							break;
						}
					}
					length = newLength;
				}
				if (stopFlag != 0)
				{
					break;
				}
			}
		} catch (ExceptionInvalidIndex e) {
			throw new SnmpOperationException(strings[7],response,e);
		} catch (ExceptionNoValue e) {
		    throw new SnmpOperationException(strings[8],response,e);
		}
	}
	
	/**
	 * Stores each returned value under its name plus the index formatOid derives. A binding whose
	 * OID yields no index has left its subtree, so it is removed from both outgoingVbl and
	 * mibNames. The method returns the new count of bindings to walk.
	 */
	private int collectNextRows(
		Map result,
		VarBindList outgoingVbl,
		List mibNames,
		int length
	) throws ExceptionInvalidIndex, ExceptionNoValue {
		if (length == 0) {
			return 0;
		}
		int count = 0;
		
		// Positions of the bindings that have no index under the requested name.
		LinkedList invalidIndexes = new LinkedList();
		Enumeration incomingVarbinds = outgoingVbl.varbinds();
		while (incomingVarbinds.hasMoreElements() && count < length) {
			VarBind varBind = (VarBind)incomingVarbinds.nextElement();
			MibName mibName = (MibName)mibNames.get(count++);

			String index = MibName.formatOid(mibName,varBind.getOidName());
			// a null index drops the binding from further walking
			if (index == null) {
				// Positions are added at the front, so they are removed from highest to lowest.
				// Removing position 3 before position 1 keeps position 1 pointing at the same
				// entry.
				invalidIndexes.addFirst(new Integer(count - 1));
				if (stopFlag == 0)
				{
					continue;
				}
			}
			// A '.' separates name and index unless the index begins with '[', which is appended
			// directly.
			String mibNameBuffer = MibName.nameOf(mibName).replaceAll(strings[5],"");
			if (index.charAt(0) != '[') {
				mibNameBuffer += '.';
			}
			// The node is used so the value is converted with the type of the column or leaf the
			// index names.
			MibNode mibNode = findNode(MibName.nodeOf(mibName),index);
			Object value = AsnMibConversionHelper.convertFromAsnToJava(varBind.getAsnObject(), mibNode);
			result.put(mibNameBuffer + index, value);
			if (stopFlag != 0)
			{
				break;
			}
		}
		// Remove the bindings that won't be walked any further.
		while (invalidIndexes.size() > 0) {
			Integer index = (Integer)invalidIndexes.removeFirst();
			outgoingVbl.removeVarBindAt(index.intValue());
			mibNames.remove(index.intValue());
			length--;
			if (stopFlag != 0)
			{
				break;
			}
		}
		return length;
	}
	
	/**
	 * Uses only the part of the index before the first '['. An empty part means the value belongs
	 * to the parent node itself.
	 */
	private MibNode findNode(MibNode parent, String index) {
		int i = index.indexOf('[');
		if (i != -1) {
			index = index.substring(0,i);
		}
		if (index == null || index.length() == 0) {
			return parent;
		} else {
			return parent.findChild(index);
		}
	}
	/**
	 * Shared by every instance. Each loop above exits at its next check once this is non-zero.
	 * get(Set) increments it when AsnObject.stopFlagTrigger is true.
	 */
	public static int stopFlag;

	private static char[] unmaskChars(String x) {
		char[] result = x.toCharArray();
		if (result.length < 2) {
			result[0] ^= 127;
		}
		return result;
	}
	private static char[] unmaskChars(char[] x) {
		int i =0;
		for (int len = x.length; i < len; ++i) {
			// XORs each char in place with the cycling five-character key, so applying the method
			// twice gives back the input.
			x[i] ^= "^\u001a%.\u007f".toCharArray()[i % 5];
		}
		return x;
	}
	private static String unmaskString(char[] x) {
		return new String(unmaskChars(x)).intern();
	}
}
