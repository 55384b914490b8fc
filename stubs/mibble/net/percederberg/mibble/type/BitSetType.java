/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the type BITS. */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;

/** BITS, with its named bits. */
public class BitSetType extends MibType
{
    /** @return the named numbers, or null */
    public MibValueSymbol[] getAllSymbols()
    {
        return m_symbols;
    }

    /** @return the constraint, or null */
    public Constraint getConstraint()
    {
        return m_constraint;
    }
}
