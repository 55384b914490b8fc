/*
 * Resolves a MIB name, given relative to a MibNode or to an object identifier, into an
 * AsnObjectIdentifier, and formats other identifiers as suffixes below it. Construction runs init
 * once; init walks the dot-separated path through MibNode.findDescendent and switches to parsing
 * integer components as soon as a segment does not resolve. Instances compare and test equal by
 * identifier components only, so two spellings that resolve to the same oid are equal. Other
 * classes in the package read the private state through the static ...Of accessors.
 */
package com.valtarex.protocols.snmp;

/* package */class MibName implements Comparable
{
    /**
     * Name exactly as passed, before trimming; nameOf returns this form.
     */
    private String mibName;

    private boolean scalar;

    private AsnObjectIdentifier oid;

    /**
     * Node found for the name with any bracketed part cut off; stays null when built from an oid
     * or when findDescendent finds nothing.
     */
    private MibNode node;
    
	/**
	 * Built once at class load by unmaskString: messages[2] is the scalar suffix tested in init,
	 * messages[0] is appended to paths that have no '[', and messages[1] is the regular expression
	 * passed to split.
	 */
	private static final String[] messages = {
		unmaskString(toMaskedChars("")), unmaskString(toMaskedChars("")), unmaskString(toMaskedChars(""))};

    /**
     * Both private constructors hand their work to init; the package constructors that take a
     * ConstructorTag call them and never read the tag.
     */
    private MibName(MibNode node, String name) throws ExceptionUnknownMibName
    {
        init(node, node.getOid(), name);
    }

    private MibName(AsnObjectIdentifier oid, String name) throws ExceptionUnknownMibName
    {
        init(null, oid, name);
    }

    /* package */MibName(MibNode node, String name, ConstructorTag tag) throws ExceptionUnknownMibName
    {
        // this takes a MibNode as its base
        this(node, name); // do the work in the real constructor
    }

    /* package */MibName(AsnObjectIdentifier oid, String name, ConstructorTag tag) throws ExceptionUnknownMibName
    {
        // this takes an oid as its base
        this(oid, name); // do the work in the real constructor
    }

    /**
     * Orders lexicographically by component, then by length, so {1,3,6} against {1,3,6,1} returns
     * 3 - 4 = -1 and {1,3,7} sorts after both.
     */
    public int compareTo(Object o)
    {
        int cmp = 0;
        int loc1[] = oid.getOidValue();
        int loc2[] = ((MibName) o).getOid().getOidValue();
        int i = 0;
        while ((i < loc1.length) && (i < loc2.length))
        {
            cmp = loc1[i] - loc2[i];
            if (cmp != 0) return cmp;
			i++;
        }
        return loc1.length - loc2.length;
    }

    public boolean equals(Object o)
    {
        return compareTo(o) == 0;
    }

    /**
     * Fills every field in one pass; throws ExceptionUnknownMibName when a segment neither
     * resolves to a node nor parses as an integer.
     */
    private void init(MibNode base, AsnObjectIdentifier oid, String name) throws ExceptionUnknownMibName
    {
        mibName = name;
        name = name.trim();
        scalar = name.endsWith(messages[2]);
        // the path keeps any index part, name loses it
        String path = name;
        if (base != null)
        {
            // Only the part before '[' is looked up as a node; the full text, index included,
            // stays in path.
            int i = name.indexOf('[');
            if (i != -1)
            {
                name = name.substring(0, i);
            }

            node = base.findDescendent(name);
        }

        // Tested on the untrimmed original name, not on the trimmed copy.
        if (mibName.indexOf('[') == -1)
        {
            path = path + messages[0];
        }

        String dots[] = path.split(messages[1]);
        int loc[] = null;
        int len = 0;
        MibNode next;

        for (int i = 0; i < dots.length; i++)
        {
            // Empty segments, as from leading or doubled separators, are skipped.
            if (dots[i].length() == 0) continue;

            next = null;
            if (base != null)
            {
                next = base.findDescendent(dots[i]);
            }

            if (next == null)
            {
                // Allocated once, at the first unresolved segment, with room for the base
                // components plus one per remaining segment; with a base oid of 4 components, 3
                // segments and i = 1, that is 4 + 2 = 6 slots, and len counts how many are filled.
                if (loc == null)
                {
                    // the node reached so far, or the oid given as base
                    int baseLoc[] = (base != null ? base.getOid() : oid).getOidValue();
                    if (baseLoc == null)
                    {
                        baseLoc = new int[0];
                    }
                    loc = new int[baseLoc.length + (dots.length - i)];
                    System.arraycopy(baseLoc, 0, loc, 0, baseLoc.length);
                    len = baseLoc.length;
                }

                try
                {
                    loc[len++] = Integer.parseInt(dots[i]);
                }
                catch (NumberFormatException e)
                {
                    // The message is the base node's full name, or the base oid's string form,
                    // followed by the name; the root node adds nothing.
                    String nodeStr = "";
                    if (base != null)
                    {
                        if (base != MibNode.getRoot())
                            nodeStr = base.getFullName() + "";
                    }
                    else if (oid != null) nodeStr = oid.getStringValue() + "";
                    throw new ExceptionUnknownMibName(nodeStr + name);
                }

            }
            // Once a segment fails to resolve, base becomes null, so every later segment skips
            // findDescendent and must be numeric.
            base = next;
        }

        if (base != null)
        {
            this.oid = base.getOid();
        }
        else
        {
            // Drops the unused slots left by skipped empty segments.
            if (len != loc.length)
            {
                int tmp[] = new int[len];
                System.arraycopy(loc, 0, tmp, 0, len);
                loc = tmp;
            }

            this.oid = new AsnObjectIdentifier(loc);
        }
    }

    /**
     * Returns null unless checkForOid starts with this oid, an empty string when the two are
     * equal, and otherwise the extra components as child names, bracketing the numeric part from
     * the first component without a known child. Example: this oid {1,3} and check {1,3,2,7},
     * where child 2 is named x and has no child 7, gives "x", then ".", then the dot is removed,
     * then "[7]", so "x[7]".
     */
    private String formatOid(AsnObjectIdentifier checkForOid)
    {
        int oidLocLength[] = oid.getOidValue();
        int oidLoc[] = checkForOid.getOidValue();
        if (oidLoc.length < oidLocLength.length)
        {
            return null;
        }
        for (int i = 0; i < oidLocLength.length; i++)
        {
            if (oidLocLength[i] != oidLoc[i])
            {
                return null;
            }
        }
        if (oidLocLength.length == oidLoc.length)
        {
            return "";
        }
        StringBuffer ret = new StringBuffer();
        boolean ukwn = false;
        MibNode curNode = getNode();
        // With no node, the whole suffix is numeric and bracketed.
        if (curNode == null)
        {
            ukwn = true;
            ret.append('[');
        }

        for (int i = oidLocLength.length; i < oidLoc.length; i++)
        {
            int num = oidLoc[i];
            MibNode n = null;
            if (curNode != null)
            {
                n = curNode.getChild(num);
                if (n == null)
                {
                    ukwn = true;
                    if (i != oidLocLength.length)
                    {
                        // remove .
                        ret.setLength(ret.length() - 1);
                    }
                    ret.append('[');
                }
            }
            if (n != null)
                ret.append(n.getName());
            else
                ret.append(num + "");

            if (i < (oidLoc.length - 1))
                ret.append('.');
            // A null here keeps every later component numeric.
            curNode = n;
        }
        if (ukwn)
            ret.append(']');

        return ret.toString();
    }

    private AsnObjectIdentifier getOid()
    {
        return oid;
    }

    private boolean isScalar()
    {
        return scalar;
    }

    private MibNode getNode()
    {
        return node;
    }

    private String getName()
    {
        return mibName;
    }

    // package access to the private members
    static AsnObjectIdentifier oidOf(MibName mibName)
    {
        return mibName.getOid();
    }

    static MibNode nodeOf(MibName mibName)
    {
        return mibName.getNode();
    }

    static boolean scalarOf(MibName mibName)
    {
        return mibName.isScalar();
    }

    static String nameOf(MibName mibName)
    {
        return mibName.getName();
    }

    static String formatOidOf(MibName mibName, AsnObjectIdentifier checkForOid)
    {
        return mibName.formatOid(checkForOid);
    }

	/**
	 * Single-character input has its first char XORed with 10; longer input is returned as its
	 * char array unchanged.
	 */
	private static char[] toMaskedChars(String s)
	{
        char[] cc = s.toCharArray();
        if(cc.length < 2)
        {
        	cc[0] = (char) (cc[0] ^ 10);
        }
        return cc;
	}

	/**
	 * XORs each char in place with a key picked by its index mod 5, then returns the interned
	 * string.
	 */
	private static String unmaskString(char[] cc)
	{
        int len = cc.length;
        for(int i = 0; i < len; i++)
        {
        	switch(i % 5)
        	{
	        	case 0:
	        		cc[i] = (char) (cc[i] ^ 92);
	        		break;
	        	case 1:
	        		cc[i] = (char) (cc[i] ^ 98);
	        		break;
	        	case 2:
	        		cc[i] = (char) (cc[i] ^ 122);
	        		break;
	        	case 3:
	        		cc[i] = (char) (cc[i] ^ 105);
	        		break;
	        	default:
	        		cc[i] = (char) (cc[i] ^ 10);
	        		break;
        	}
        }
        return new String(cc).intern();
	}
}
