/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: a loaded MIB module. */
package net.percederberg.mibble;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A MIB module: its value and type symbols in the order they are defined, and the macros it defines. */
public class Mib
{
    private final String m_name;
    private final Map<String, Object> m_symbols = new LinkedHashMap<>();
    private final Set<String> m_macros = new HashSet<>();

    Mib(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /** @return the MibValueSymbols and MibTypeSymbols that the module defines */
    public Collection<Object> getAllSymbols()
    {
        return m_symbols.values();
    }

    void addSymbol(String name, Object symbol)
    {
        m_symbols.put(name, symbol);
    }

    void addMacro(String name)
    {
        m_macros.add(name);
    }

    /** @return the value or type symbol of that name, or null */
    Object getSymbol(String name)
    {
        return m_symbols.get(name);
    }

    boolean isMacro(String name)
    {
        return m_macros.contains(name);
    }
}
