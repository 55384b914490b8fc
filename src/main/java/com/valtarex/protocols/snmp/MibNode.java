package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the MIB tree: the MIBs that define it, and the name, access, status, index, type,
 * constraints and named values that the first of them gives.
 */
public class MibNode
{
    private static final MibNode root = new MibNode(new AsnObjectIdentifier());

    private final AsnObjectIdentifier oid;
    private final Map children = new TreeMap();
    private final Map mibs = new LinkedHashMap();
    private final List indexes = new ArrayList();
    private final List constraints = new ArrayList();
    private final Map symbols = new LinkedHashMap();
    private String name;
    private boolean readable, writable;
    private String description;
    private int status;
    private String typeSymbol;
    private int type;

    private MibNode(AsnObjectIdentifier oid)
    {
        this.oid = oid;
        this.name = "" + getId();
    }

    /**
     * @return the root of the MIB tree
     */
    public static MibNode getRoot()
    {
        return root;
    }

    /**
     * Get the node of the given OID, created with the nodes above it where they are missing
     */
    public static MibNode getNode(AsnObjectIdentifier oid)
    {
        MibNode node = root;
        int[] ids = oid.getOidValue();
        for (int i = 0; i < ids.length; i++)
        {
            MibNode child = (MibNode) node.children.get(Integer.valueOf(ids[i]));
            if (child == null)
            {
                int[] childIds = new int[i + 1];
                System.arraycopy(ids, 0, childIds, 0, i + 1);
                child = new MibNode(new AsnObjectIdentifier(childIds));
                node.children.put(Integer.valueOf(ids[i]), child);
            }
            node = child;
        }
        return node;
    }

    /**
     * @return the nodes below this one, in the order of their ids
     */
    public Collection getChildren()
    {
        return children.values();
    }

    /**
     * @return the names of the MIBs that define this node, each with the property given when it was loaded
     */
    public Map getMibs()
    {
        return mibs;
    }

    public void addMib(String mibName, String property)
    {
        mibs.put(mibName, property);
    }

    public AsnObjectIdentifier getOid()
    {
        return oid;
    }

    /**
     * @return the last sub identifier of the OID
     */
    public int getId()
    {
        int[] ids = oid.getOidValue();
        return ids == null ? 0 : ids[ids.length - 1];
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isReadable()
    {
        return readable;
    }

    public void setReadable(boolean readable)
    {
        this.readable = readable;
    }

    public boolean isWritable()
    {
        return writable;
    }

    public void setWritable(boolean writable)
    {
        this.writable = writable;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return the status: 1 optional, 2 mandatory, 3 current, 4 deprecated, 5 obsolete, 0 none given
     */
    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * @return the index nodes of a table entry
     */
    public List getIndexes()
    {
        return indexes;
    }

    public void addIndex(MibNode index)
    {
        indexes.add(index);
    }

    /**
     * @return the name of the type that the syntax refers to, or null
     */
    public String getTypeSymbol()
    {
        return typeSymbol;
    }

    public void setTypeSymbol(String typeSymbol)
    {
        this.typeSymbol = typeSymbol;
    }

    /**
     * @return the type: 1 integer, 2 real, 3 octet string, 4 sequence, 5 sequence of, 6 display string,
     *         7 admin string, 8 IP address, 9 MAC address, 255 other, 0 none given
     */
    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public List getConstraints()
    {
        return constraints;
    }

    public void addConstraint(MibConstraint constraint)
    {
        constraints.add(constraint);
    }

    /**
     * @return the named values, each name with its value
     */
    public Map getSymbols()
    {
        return symbols;
    }

    public void addNamedValue(String name, Object value)
    {
        symbols.put(name, value);
    }

    @Override
    public String toString()
    {
        return name + "(" + oid.getStringValue() + ")";
    }
}
