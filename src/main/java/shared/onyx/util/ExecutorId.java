/*
 * Identifies an executor slot by an int value, with named constants for the program's background
 * task groups. Equality and hashCode use only the value, so constants built with the same number,
 * such as the two tour fetchers at 335, are interchangeable, and aliases such as SAVE_TRACK reuse
 * an existing instance.
 */
package shared.onyx.util;

public class ExecutorId
{
    /**
     * Incremented by every constructor call; Executor copies it into MAX_EXE to size its slot
     * arrays.
     */
    public static int ExecutorIdCount;

    /**
     * Value 0 selects the default slot; Executor also maps a null id to it.
     */
    public static final ExecutorId Default = new ExecutorId(0);
    public static final ExecutorId MAP_LOADER_TASK_ID = new ExecutorId(124);
    public static final ExecutorId ROUTER_TASK_ID = new ExecutorId(981);
    public static final ExecutorId POI_PROVIDER_STORE_TASK_ID = new ExecutorId(332);
    public static final ExecutorId POI_PROVIDER_TASK_ID = new ExecutorId(333);
    public static final ExecutorId POI_PROVIDER_TASK_NET_ID = new ExecutorId(334);
    public static final ExecutorId TASK_TOUR_FETCHER = new ExecutorId(335);
    public static final ExecutorId TASK_TOUR_CONTENT_FETCHER = new ExecutorId(335);
    public static final ExecutorId ALTITUDE_LOADER_ID = MAP_LOADER_TASK_ID;
    public static final ExecutorId TASK_ID = new ExecutorId(17);
    public static final ExecutorId TASK_ID_NET = new ExecutorId(29);
    public static final ExecutorId ELEVATION = new ExecutorId(18);
    public static final ExecutorId TEXTURE_MAP = new ExecutorId(19);
    public static final ExecutorId LIFE_TRACKING = new ExecutorId(3457);
    public static final ExecutorId LOCATION_PROVIDER = new ExecutorId(123);
    public static final ExecutorId SAVE_TRACK = LOCATION_PROVIDER;
    public static final ExecutorId INIT_3D = LOCATION_PROVIDER;
    public static final ExecutorId PAINTER = new ExecutorId(1111);
    public static final ExecutorId NMS = new ExecutorId(101);
    public static final ExecutorId LICENSE_INFO = new ExecutorId(102);

    private int mValue;

    /**
     * Public, so ids created at run time also count toward ExecutorIdCount, but only those made
     * before Executor loads affect MAX_EXE.
     */
    public ExecutorId(int val)
    {
        ExecutorIdCount++;
        mValue = val;

    }

    @Override
    public String toString()
    {
        return "Id(" + mValue + ")";
    }

    public int getValue()
    {
        return mValue;
    }

    @Override
    public int hashCode()
    {
        return getValue();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ExecutorId)
        {
            return getValue() == ((ExecutorId) other).getValue();
        } else
        {
            return false;
        }
    }
    

}
