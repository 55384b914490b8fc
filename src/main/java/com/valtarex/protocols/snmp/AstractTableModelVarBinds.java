/*
 * Exposes a VarBindList to Swing as a three-column table of name, syntax number and value text,
 * with one row per varbind. Mutators change the held list and then call fireTableDataChanged so
 * attached views reload. Reads go straight to the list and turn any lookup failure into an empty
 * cell.
 */
package com.valtarex.protocols.snmp;

import javax.swing.table.AbstractTableModel;

/**
 * Provides a Table model with the varbind list of a message. Each row of the table corresponds to a varbind. The table
 * has three columns: the name of the varbind, its type and its value.
 *
 *
 */
public class AstractTableModelVarBinds
    extends AbstractTableModel
{
    VarBindList m_vblist;
    String m_szColumns[];

    public AstractTableModelVarBinds()
    {
        super();
        m_vblist = new VarBindList();
        // Column titles come from the constant table in the order 2, 0, 1, matching the column
        // indexes used in getValueAt.
        m_szColumns = new String[]
            {
                stringTable[2], stringTable[0], stringTable[1]
            };
    }

    public void addVarBind(VarBind v)
    {
        m_vblist.addVarBind(v);
        // Without this event, attached JTables keep showing the old row count.
        this.fireTableDataChanged();
    }

    /**
     * An invalid index is ignored silently and no change event is fired.
     */
    public void removeVarBindAt(int aIndex)
    {
        try
        {
            m_vblist.removeVarBindAt(aIndex);
            this.fireTableDataChanged();
        }
        catch (ExceptionInvalidIndex ex)
        {

        }

    }

    public int getColumnCount()
    {
        return m_szColumns.length;
    }

    public Object getValueAt(int rowIndex, int colIndex)
    {
        VarBind vb;
        try
        {
            // Any exception, such as an out-of-range row, is caught below and gives an empty cell.
            vb = m_vblist.varbindAt(rowIndex);

            if (colIndex == 0)
            {
                return vb.getName();
            }

            if (colIndex == 1)
            {
                // Syntax is shown as its numeric code, not as a name.
                return Integer.toString(vb.getSyntax());
            }

            if (colIndex == 2)
            {
                return vb.getStringValue();
            }
        }
        catch (Exception ex)
        {
        }
        // Also reached for any column index other than 0 to 2.
        return "";
    }

    public int getRowCount()
    {
        return m_vblist.size();
    }

    public String getColumnName(int aIndex)
    {
        return m_szColumns[aIndex];
    }

    /**
     * Returns the held list itself, so changes made through it fire no table event.
     */
    public VarBindList getVarBindList()
    {
        return m_vblist;
    }

    /**
     * Replaces the whole list and refreshes views; no null check is made here.
     */
    public void setVarBindList(VarBindList aValue)
    {
        this.m_vblist = aValue;
        this.fireTableDataChanged();
    }

    /**
     * Column titles built at class load; they must be declared as three entries because the
     * constructor reads indexes 0 to 2.
     */
    private static final String[] stringTable =
    {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    /**
     * First decoding step of the stored constants
     */
    private static char[] decodeChars(String str)
    {
        char[] t = str.toCharArray();
        // a single char gets an extra xor
        if (t.length < 2)
        {
            t[0] = (char) (t[0] ^ 0x17);
            return t;
        }
        return t;
    }

    /**
     * Each char is XOR-ed with one of five keys chosen by its index modulo 5, and the result is
     * interned.
     */
    private static String decodeString(char[] decCharArray)
    {
        for (int i = 0, len = decCharArray.length; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    decCharArray[i] = (char) (decCharArray[i] ^ 'P');
                    break;
                case 1:
                    decCharArray[i] = (char) (decCharArray[i] ^ 'C');
                    break;
                case 2:
                    decCharArray[i] = (char) (decCharArray[i] ^ 'L');
                    break;
                case 3:
                    decCharArray[i] = (char) (decCharArray[i] ^ 'K');
                    break;
                default:
                    decCharArray[i] = (char) (decCharArray[i] ^ 23);
            }
        }
        return new String(decCharArray).intern();
    }

}
