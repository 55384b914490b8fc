/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the type INTEGER. */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;

/** INTEGER and the SMI's integer types (Integer32, Counter32, ...), with named numbers. */
public class IntegerType extends MibType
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
