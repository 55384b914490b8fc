/*
 * Insertion-ordered map of MIB keys in which get, put and remove first normalize each plain key
 * with formatOid. A key ending with the suffix marker s[0] switches each method to bulk mode: get
 * and remove use matchPattern to collect every entry under the given prefix, keyed by its
 * remainder, and put stores each entry of a supplied map under that prefix. Each method copies
 * AbstractMibAccess.stopFlag once on entry, and a nonzero value cuts its loops short after the
 * first pass.
 */
package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This Map is used by any class that supports a wildcard in the getting and setting of MIB values
 * MIB objects stored within this map are represented by integers delimited by '.'.
 * 
 */
@SuppressWarnings("serial")
public class MibMap extends LinkedHashMap
{
    private static final String[] s = {xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))};

    /*
     * A key with the wildcard suffix returns a map of all entries whose keys start with the given
     * parts, keyed by the remaining part of each key.
     */
    @Override
    public Object get(Object mib)
    {
    	// Read once here, so a change during the scan has no effect; a nonzero value limits the
    	// scan to the first stored entry.
    	int stopFlag = AbstractMibAccess.stopFlag;
    	
        String szIndex = (String) mib;

        // Plain keys get the same normalization that put applied when it stored them, so an
        // equivalent spelling finds the entry.
        if(!hasSuffixMarker(szIndex))
        {
            return super.get(formatOid(szIndex, 0));
        }
        else
        {
            String[] inputOidSplit = szIndex.split(s[6]);
            MibMap entries = new MibMap();
            for(Iterator<?> iterator = this.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iterator.next();

                String oid = matchPattern((String) entry.getKey(), inputOidSplit);
                if(oid != null)
                {
                    // Goes through this class's put, so the remainder key is normalized again
                    // before it is stored.
                    entries.put(oid, entry.getValue());
                }
                
                if(stopFlag != 0)
                	break;
                
            }
            
            return entries;
        }
    }
    
    @Override
    public Object remove(Object mib)
    {
    	int stopFlag = AbstractMibAccess.stopFlag;
        String szIndex = (String) mib;

        if(!hasSuffixMarker(szIndex))
        {
            return super.remove(formatOid(szIndex, 0));
        }
        else
        {
            String[] inputOidSplit = szIndex.split(s[7]);
            MibMap removeEntries = new MibMap();
            Map.Entry entry;
            for(Iterator<?> iterator = this.entrySet().iterator(); iterator.hasNext();)
            {
                entry = (Map.Entry) iterator.next();

                String oid = matchPattern((String) entry.getKey(), inputOidSplit);
                if(oid != null)
                {
                    removeEntries.put(oid, entry.getValue());
                    // Removing through the iterator keeps the scan valid; calling remove on the
                    // map here would make the iterator throw ConcurrentModificationException.
                    iterator.remove();
                }
                
                if(stopFlag != 0)
                	break;
                
            }

            return removeEntries;
        }
    }
    
    /*
     * A key with the wildcard suffix puts every entry of the given map under that key prefix.
     */
    @Override
    public Object put(Object mib, Object map)
    {
    	int stopFlag = AbstractMibAccess.stopFlag;
        String szMib = (String) mib;

        if(!hasSuffixMarker(szMib))
        {
            return super.put(formatOid(szMib, 0), map);
        }
        else
        {
            String[] inputOidSplit = szMib.split(s[5]);
            Map.Entry entry;
            MibMap allSetEntryValues = new MibMap();

            // In this mode the value must be a Map, or the cast throws ClassCastException.
            for(Iterator<?> iterator = ((Map) map).entrySet().iterator(); iterator.hasNext();)
            {
                entry = (Map.Entry) iterator.next();
                // The sub-key is appended straight after the whole marked key, marker included,
                // and the result is normalized.
                String oid = formatOid(szMib + (String) entry.getKey(), 0);
                // The recursive put returns the previous value for that key, which is recorded
                // under the same key; null marks a new entry.
                allSetEntryValues.put(oid, put(oid, entry.getValue()));
                
                if(stopFlag != 0)
                	break;
            }

            return allSetEntryValues;
        }
    }

    /**
     * Returns the part of a stored key past the given prefix, or null if a fragment differs, the
     * prefix is longer, or nothing remains, skipping empty fragments on both sides. Example:
     * stored fragments 1,3,6,1 against input 1,3 match twice and use up the input with actualIndex
     * at 2, so the result is formatOid of the key from fragment 2; input 1,3,6,1 leaves nothing
     * over and gives null.
     */
    private String matchPattern(String actualOid, String[] inputOidSplit)
    {
    	int stopFlag = AbstractMibAccess.stopFlag;
    	
        String[] actualOidSplit = actualOid.split(s[4]);
        int actualIndex = 0;
        int inputIndex = 0;

        while(actualIndex < actualOidSplit.length && inputIndex < inputOidSplit.length)
        {
            if((actualOidSplit[actualIndex].length() == 0) && (actualIndex < actualOidSplit.length))
            {
                actualIndex++;
                if(stopFlag == 0)
                    continue;
            }

            if((inputOidSplit[inputIndex].length() == 0) && (inputIndex < inputOidSplit.length))
            {
                inputIndex++;
                if(stopFlag == 0)
                    continue;
            }

            if(!(actualOidSplit[actualIndex].equals(inputOidSplit[inputIndex])))
            {
                return null;
            }
            
            actualIndex++;
            inputIndex++;
            
            // With stopFlag nonzero the method gives up after one matching fragment pair, so it
            // reports no key.
            if(stopFlag != 0)
            	return null;
        }

        if(actualIndex != actualOidSplit.length && inputIndex == inputOidSplit.length)
        {
            return formatOid(actualOid, actualIndex);
        }
        else
        {
            return null;
        }
    }
    
    private boolean hasSuffixMarker(String szCheck)
    {
        return szCheck.endsWith(s[0]);
    }
    
    /**
     * Rebuilds a key from fragment start onward, dropping empty fragments while stopFlag is 0 and
     * joining the rest with '.'. Trailing fragments that match the pattern s[3] are wrapped in
     * brackets; if none match, s[1] is appended instead. Example: fragments a,b,c,d with start 0,
     * where only c and d match, give a.b[c.d].
     */
    private String formatOid(String fullOid, int start)
    {
    	int stopFlag = AbstractMibAccess.stopFlag;
    	
        String[] oidFragments = fullOid.split(s[2]);
        StringBuffer oidBuffer = new StringBuffer();

        int numSkipAtEnd = oidFragments.length;

        // Counts back over trailing fragments that match s[3], never past start; numSkipAtEnd ends
        // as the index of the first bracketed fragment.
        while(numSkipAtEnd > start && oidFragments[numSkipAtEnd - 1].matches(s[3]))
        {
            numSkipAtEnd--;
            
            if(stopFlag != 0)
            	break;
        }

        for(int index = start; index < oidFragments.length; index++)
        {
            if(oidFragments[index].length() != 0 || stopFlag != 0)
            {
                if(numSkipAtEnd == index)
                {
                    oidBuffer.append('[');
                }
                else if(index > start && oidBuffer.length() > 0)
                {
                    oidBuffer.append('.');
                }

                oidBuffer.append(oidFragments[index]);
            }
            
            if(stopFlag != 0)
            	break;

        }

        if(numSkipAtEnd < oidFragments.length)
        {
            oidBuffer.append(']');
        }
        
        if(numSkipAtEnd == oidFragments.length)
        {
            oidBuffer.append(s[1]);
        }

        return oidBuffer.toString();
    }

    private static char[] toKeyedChars(String text)
    {
        char[] chars = text.toCharArray();
        
        if(chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 108);
        }
        
        return chars;
    }
    
    /**
     * XORs each char in place with the value picked by its index modulo 5 and returns the interned
     * String; all eight entries of s come from here.
     */
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, l = chars.length; i < l; i++)
        {
            char ch;
            
            switch(i % 5)
            {
                case 0  : ch = (char) (chars[i] ^ 31);
                break;
                case 1  : ch = (char) (chars[i] ^ 100);
                break;
                case 2  : ch = (char) (chars[i] ^ 121);
                break;
                case 3  : ch = (char) (chars[i] ^ 87);
                break;
                default : ch = (char) (chars[i] ^ 108);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
