/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the type of a symbol. */
package net.percederberg.mibble;

import net.percederberg.mibble.type.Constraint;

/**
 * A type: the symbol it was referred to by, and the constraint and named numbers of the types that have
 * them. A plain MibType is an OBJECT IDENTIFIER, or a macro's type that MibbleLoader does not read.
 */
public class MibType implements Cloneable
{
    /**
     * This type can be instantiated here, unlike Mibble, where MibType is abstract.
     */
    private MibTypeSymbol m_referenceSymbol;
    protected Constraint m_constraint;
    protected MibValueSymbol[] m_symbols;

    /** @return the type symbol that this type was referred to by, or null */
    public MibTypeSymbol getReferenceSymbol()
    {
        return m_referenceSymbol;
    }

    /** @return a copy of this type, with the reference, constraint and named numbers that are given */
    MibType derive(MibTypeSymbol reference, Constraint constraint, MibValueSymbol[] symbols)
    {
        MibType type;
        try
        {
            type = (MibType) clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
        if (reference != null)
            type.m_referenceSymbol = reference;
        if (constraint != null)
            type.m_constraint = constraint;
        if (symbols != null)
            type.m_symbols = symbols;
        return type;
    }
}
