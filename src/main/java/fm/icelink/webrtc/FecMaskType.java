/*
 * Defines two FEC mask kinds, each carrying a fixed integer, with a static table that maps the
 * integer back to its constant.
 */
package fm.icelink.webrtc;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FecMaskType
{
	Random(1),
	Bursty(2);
	
    private final int value;
	
    FecMaskType(int value) 
    {
        this.value = value;
    }
    
    public int getAssignedValue() 
    {
        return value;
    }
    
	private static final Map<Integer, FecMaskType> lookup = new HashMap<Integer, FecMaskType>();
	
    static 
    {
        for(FecMaskType t : EnumSet.allOf(FecMaskType.class))
            lookup.put(t.getAssignedValue(), t);
    }
    
    /**
     * Returns null for any value other than 1 or 2.
     */
    public static FecMaskType getByAssignedValue(int assignedValue) 
    {
        return lookup.get(assignedValue); 
    }	
}
