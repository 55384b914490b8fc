package com.valtarex.protocols.snmp;

/**
 * This class provides for a single acceptable integer MIB value.
 */
public class IntMibConstraint extends IntRangeMibConstraint
{
    /**
     * Constructor
     * 
     * @param value the only acceptable value
     */
    public IntMibConstraint(int value)
    {
        super(value, value);
    }
}
