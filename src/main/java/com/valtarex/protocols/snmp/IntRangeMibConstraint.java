package com.valtarex.protocols.snmp;

/**
 * This class provides for a range of acceptable MIB values ranging from a low integer value to a
 * high integer value.
 * 
 */
public class IntRangeMibConstraint implements MibConstraint
{
    private int low, high;

    /**
     * Constructor
     * 
     * @param low Low provides the required lower limit
     * @param high High provides the required upper limit
     */
    public IntRangeMibConstraint(int low, int high)
    {
        this.low = low;
        this.high = high;
    }

    /**
     * Get the lowest value within the range
     * 
     * @return lowest value as an int
     */
    public int getLow()
    {
        return low;
    }

    /**
     * Get the highest value within the range
     * 
     * @return highest value as an int
     */
    public int getHigh()
    {
        return high;
    }

    /**
     * Checks if the given value is valid, even if it comes as a String
     * 
     * @param obj The value to check
     * @return true for valid, false for not
     */
    @Override
    public boolean isValid(Object obj)
    {
        int i;
        try
        {
            if(obj instanceof String)
            {
                i = Integer.parseInt((String) obj);
            }
            else
            {
                if(!(obj instanceof Number))
                    return false;
                i = ((Number) obj).intValue();
            }
            if(i >= low && i <= high)
                return true;
        }
        catch (NumberFormatException e)
        {	
        	if(0 == 0){
        		return false;
        	}
        }
        
        return false;
    }

    @Override
    public int hashCode()
    {
        return low + high;
    }

    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof IntRangeMibConstraint))
            return false;

        if(((IntRangeMibConstraint) o).low != this.low)
            return false;

        if(((IntRangeMibConstraint) o).high != this.high)
            return false;

        return true;
    }
}
