package com.valtarex.protocols.snmp;

/**
 * A constraint on the values of a MIB node.
 */
public interface MibConstraint
{
    /**
     * Checks if the given value meets the constraint
     * 
     * @param obj The value to check
     * @return true for valid, false for not
     */
    boolean isValid(Object obj);
}
