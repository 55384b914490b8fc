package com.valtarex.protocols.snmp;

/**
 * This class provides for a range of acceptable lengths of a String MIB value.
 */
public class StringLengthMibConstraint extends IntRangeMibConstraint
{
    /**
     * Constructor
     * 
     * @param low the shortest acceptable length
     * @param high the longest acceptable length
     */
    public StringLengthMibConstraint(int low, int high)
    {
        super(low, high);
    }

    /**
     * Checks if the given value is a String of an acceptable length
     * 
     * @param obj The value to check
     * @return true for valid, false for not
     */
    @Override
    public boolean isValid(Object obj)
    {
        return obj instanceof String && super.isValid(((String) obj).length());
    }
}
