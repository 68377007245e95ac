/*
 * Holds one map item (a point, a cluster of points or a track) together with its per-level cluster
 * addresses, category, name, JSON properties, parent/child links and data-source origin. Each
 * group of fields has its own dirty flag, and isDirty combines them with the base flag so a store
 * can tell whether the object needs writing. Getters for stored detail first call loadCompletely,
 * which lets a partly read object fetch the rest from its source store on first access. The
 * properties are kept both as a JSON string and as a lazily parsed JSONObject, and the string is
 * rebuilt from the object when the object changes.
 */
package shared.onyx.mapobject;

import java.util.HashSet;
import java.util.UUID;

import shared.onyx.json.JSONObject;
import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.util.VectorNS;

public class MapObject extends PersistableObject
{

    /**
     * Typed constants with an int code. The constructor is private, so these four are the only
     * instances and can be compared with ==.
     */
    public static class MetaType
    {

        public static final MetaType NONE = new MetaType(0);
        public static final MetaType POI = new MetaType(1);
        public static final MetaType POICLUSTER = new MetaType(2);
        public static final MetaType TRACK = new MetaType(3);
        public int value;

        private MetaType(int value)
        {
            this.value = value;
        }

        /**
         * Maps a stored code back to its constant; any value outside 0 to 3 throws a
         * RuntimeException instead of returning null.
         */
        public static MetaType fromInt(int value)
        {
            switch (value)
            {
                case 0:
                    return MetaType.NONE;
                case 1:
                    return MetaType.POI;
                case 2:
                    return MetaType.POICLUSTER;
                case 3:
                    return MetaType.TRACK;
                default:
                    throw new RuntimeException("Unknown MetaType \"" + value
                            + "\"!");
            }
        }
    }

    /**
     * Where the object came from, built the same way as MetaType: a private constructor and four
     * shared instances, with fromInt throwing on codes outside 0 to 3.
     */
    public static class DataSource
    {

        public static final DataSource UNKNOWN = new DataSource(0);
        public static final DataSource USER_POIS = new DataSource(1);
        public static final DataSource OSM = new DataSource(2);
        public static final DataSource KOMPASS = new DataSource(3);
        public int value;

        private DataSource(int value)
        {
            this.value = value;
        }

        public static DataSource fromInt(int value)
        {
            switch (value)
            {
                case 0:
                    return DataSource.UNKNOWN;
                case 1:
                    return DataSource.USER_POIS;
                case 2:
                    return DataSource.OSM;
                case 3:
                    return DataSource.KOMPASS;
                default:
                    throw new RuntimeException("Unknown DataSource \"" + value
                            + "\"!");
            }
        }
    }

    /**
     * Key names for entries in the properties JSON object returned by getProperties.
     */
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_URL = "url";
    public static final String PROPERTY_WEB = "website";
    public static final String PROPERTY_PHONE = "phone";
    public static final String PROPERTY_IMAGE = "imagepath";
    public static final String PROPERTY_THUMBNAIL_URL = "thumburl";
    public static final String PROPERTY_ADDR_COUNTRY = "addr:country";
    public static final String PROPERTY_ADDR_POSTCODE = "addr:postcode";
    public static final String PROPERTY_ADDR_CITY = "addr:city";
    public static final String PROPERTY_ADDR_STREET = "addr:street";
    public static final String PROPERTY_ADDR_HOUSENUMBER = "addr:housenumber";
    /**
     * One cluster address per cluster level, indexed by level from 0 to the maximum level, so the
     * array has max + 1 slots. A negative entry means the object is not shown at that level.
     */
    private long[] mClusterIndices = new long[ClusterAddressCalculator
            .getMaxClusterLevel() + 1];
    private MetaType mType;
    private int mCategory;
    private String mName;
    /**
     * Set by setName and the full constructor. setIsDirty(false) clears it together with the other
     * flags.
     */
    private boolean mIsNameDirty;
    /**
     * Total number of objects this one stands for. The no-argument constructor starts it at 1, and
     * the chained constructors start it at 0.
     */
    private int mOverallChildCount;
    protected HashSet<UUID> mDirectChildIds;
    private UUID mParentId;
    private boolean mIsParentIdDirty;
    private JSONObject mProperties;
    /**
     * Serialized form of mProperties. It is parsed only when getProperties is first called and
     * rebuilt from mProperties when that map is dirty.
     */
    private String mPropertiesAsJsonString;
    private boolean mIsClusterIndexDirty;
    private DataSource mDataSource;
    private String mDataSourceId;
    private boolean mIsDataSourceDirty;
    private double mScore;
    /**
     * False means only part of the data has been read, so getters that call loadCompletely will
     * ask the source store's reader for the rest.
     */
    private boolean mCompletelyLoaded;

    /**
     * Creates an object with no cluster addresses, no category (-1), an overall child count of 1
     * and no data-source id. It is treated as fully loaded.
     */
    public MapObject()
    {
        super();
        // Start with -1 (no cluster address) at all levels
        for (int i = 0; i < mClusterIndices.length; ++i)
            mClusterIndices[i] = -1;
        this.mType = MapObject.MetaType.NONE;
        this.mCategory = -1;
        mOverallChildCount = 1;
        mIsParentIdDirty = false;
        mIsNameDirty = false;
        mDataSource = DataSource.UNKNOWN;
        mDataSourceId = null;
        mScore = 0.0;
        mCompletelyLoaded = true;
    }

    public MapObject(UUID uuid, UUID parentId, long[] clusterIndices,
                     MetaType type, int category, String name,
                     String propertiesAsJsonString, int overallChildCount,
                     HashSet<UUID> childIds, DataSource dataSource,
                     String dataSourceId)
    {
        super(uuid);
        // A null array leaves every level hidden (-1).
        if (clusterIndices != null)
        {
            // Copies only the overlapping prefix. Extra input entries are dropped, and if the
            // input is shorter, the remaining slots keep Java's default 0 rather than -1. For
            // example, with 5 slots and input {7, 8}, the result is {7, 8, 0, 0, 0}.
            int len = Math.min(mClusterIndices.length, clusterIndices.length);
            for (int i = 0; i < len; i++)
            {
                mClusterIndices[i] = clusterIndices[i];
            }
        } else
        {
            // Start with -1 (no cluster address) at all levels
            for (int i = 0; i < mClusterIndices.length; ++i)
                mClusterIndices[i] = -1;
        }
        this.mType = type;
        this.mCategory = category;
        this.mName = name;
        // Name and parent are flagged dirty because they came from outside and may differ from
        // what is stored.
        mIsNameDirty = true;
        this.mPropertiesAsJsonString = propertiesAsJsonString;
        mOverallChildCount = overallChildCount;
        mDirectChildIds = childIds;
        mParentId = parentId;
        mIsParentIdDirty = true;
        mDataSource = dataSource;
        mDataSourceId = dataSourceId;
        mCompletelyLoaded = true;
    }

    /**
     * Uses no children, an overall child count of 0 and an unknown data source.
     */
    public MapObject(UUID uuid, UUID parentId, long[] clusterIndices,
                     MetaType type, int category, String name,
                     String propertiesAsJsonString)
    {
        this(uuid, parentId, clusterIndices, type, category, name,
                propertiesAsJsonString, 0, null, DataSource.UNKNOWN, null);
    }

    public MapObject(UUID uuid, UUID parentId, long[] clusterIndices,
                     MetaType type, int category, String name)
    {
        this(uuid, parentId, clusterIndices, type, category, name, null);
    }

    public MapObject(MapObject mapObject)
    {
        super(mapObject);
        // Note this is no deep clone, but a shallow one!
        // This is not much of an issue, as long as we only replace
        // entire Arrays or the String in the members of the clone and
        // never (!) change individual values in them.

        mClusterIndices = mapObject.mClusterIndices;
        mIsClusterIndexDirty = mapObject.mIsClusterIndexDirty;
        mType = mapObject.mType;
        mCategory = mapObject.mCategory;
        mName = mapObject.mName;
        mIsNameDirty = mapObject.mIsNameDirty;
        mPropertiesAsJsonString = mapObject.mPropertiesAsJsonString;
        // The properties are copied through a string round trip, so editing the copy's parsed
        // properties does not change the original's.
        mProperties = (mapObject.mProperties != null)
                ? new JSONObject(mapObject.mProperties.toString()) : null;
        mOverallChildCount = mapObject.mOverallChildCount;
        // The child-id set is shared, so adding or removing a child on either object also changes
        // the other.
        mDirectChildIds = mapObject.mDirectChildIds;
        mParentId = mapObject.mParentId;
        mIsParentIdDirty = mapObject.mIsParentIdDirty;
        mDataSource = mapObject.mDataSource;
        mDataSourceId = mapObject.mDataSourceId;
        mIsDataSourceDirty = mapObject.mIsDataSourceDirty;
        mCompletelyLoaded = mapObject.mCompletelyLoaded;
    }

    /**
     * Adopts the caller's array as is, and its length becomes the number of levels that the
     * visibility methods scan.
     */
    public void setClusterIndices(long[] clusterIndices)
    {
        this.mClusterIndices = clusterIndices;
        setIsClusterIndexDirty(true);
    }

    /**
     * A level outside the array returns -1, the same value as a hidden level, so callers cannot
     * tell the two cases apart.
     */
    public long getClusterIndexForLevel(int clusterLevel)
    {
        loadCompletely();
        // Note that -1 is an invalid ClusterAddress.
        return (0 <= clusterLevel && clusterLevel < mClusterIndices.length)
                ? mClusterIndices[clusterLevel] : -1;
    }

    /**
     * Writes -1 into the array in place. A negative level is clamped to 0. For example, with 5
     * levels and clusterLevel 3, slots 3 and 4 become -1 and slots 0 to 2 are kept.
     */
    public void hideMapObjectFromClusterLevelAndAbove(int clusterLevel)
    {
        for (int i = Math.max(0, clusterLevel); i < mClusterIndices.length; ++i)
            mClusterIndices[i] = -1;
        setIsClusterIndexDirty(true);
    }

    /**
     * Does nothing for an out-of-range level or a null coordinate. The dirty flag is set only when
     * the computed address differs from the stored one, so recomputing an unchanged position does
     * not trigger a write.
     */
    public void updateClusterIndexForLevelWithPosition(int clusterLevel,
                                                       Coordinate coord)
    {
        if (0 <= clusterLevel && clusterLevel < mClusterIndices.length)
        {
            if (coord != null)
            {
                long newClusterIndex = ClusterAddressCalculator.calculateClusterAddress(clusterLevel,
                        coord.getLatitude(), coord.getLongitude());
                if (mClusterIndices[clusterLevel] != newClusterIndex)
                {
                    mClusterIndices[clusterLevel] = newClusterIndex;
                    setIsClusterIndexDirty(true);
                }
            }
        }
    }

    /**
     * Returns the lowest level with a non-negative address, or -1 if none has one. For example,
     * {-1, -1, 5, 7} gives 2 and {-1, -1, -1} gives -1.
     */
    public int getFirstVisibleClusterLevel()
    {
        loadCompletely();
        int visibleClusterLevel = 0;
        while (visibleClusterLevel < mClusterIndices.length
                && mClusterIndices[visibleClusterLevel] < 0)
        {
            ++visibleClusterLevel;
        }
        if (mClusterIndices.length <= visibleClusterLevel)
            visibleClusterLevel = -1;
        return visibleClusterLevel;
    }

    /**
     * Scans downward from the top level. For example, {-1, 3, -1} gives 1, and an all-negative
     * array runs the index down to -1, which is returned as is.
     */
    public int getLastVisibleClusterLevel()
    {
        loadCompletely();
        int visibleClusterLevel = mClusterIndices.length - 1;
        while (visibleClusterLevel >= 0
                && mClusterIndices[visibleClusterLevel] < 0)
        {
            --visibleClusterLevel;
        }
        return visibleClusterLevel;
    }

    public boolean isClusterIndexDirty()
    {
        return mIsClusterIndexDirty;
    }

    /**
     * Looks only at the parsed JSONObject. A string set through setPropertiesAsJsonString does not
     * count as a change.
     */
    public boolean isPropertiesDirty()
    {
        return mProperties != null && mProperties.isMapDirty();
    }

    /**
     * Reports only the base flag, which setCategory, setType, the overall-count setters and the
     * child-id setters raise. It leaves out the name, parent, cluster, data-source and property
     * flags.
     */
    public boolean isMapObjectDataDirty()
    {
        return super.isDirty();
    }

    public void setIsClusterIndexDirty(boolean isClusterIndexDirty)
    {
        this.mIsClusterIndexDirty = isClusterIndexDirty;
    }

    /**
     * True if any change is pending: the base flag, edited properties, cluster addresses, parent,
     * name or data source.
     */
    @Override
    public boolean isDirty()
    {
        return super.isDirty() || (mProperties != null && mProperties
                .isMapDirty()) || isClusterIndexDirty() || mIsParentIdDirty
                || mIsNameDirty || mIsDataSourceDirty;
    }

    /**
     * Clearing resets every flag, including the dirty state of the properties map. Setting to true
     * raises only the base flag.
     */
    @Override
    public void setIsDirty(boolean isDirty)
    {
        super.setIsDirty(isDirty);
        if (!isDirty)
        {
            mIsClusterIndexDirty = false;
            mIsParentIdDirty = false;
            mIsNameDirty = false;
            mIsDataSourceDirty = false;
            if (mProperties != null)
            {
                mProperties.setMapDirty(false);
            }
        }
    }

    public boolean isParentIdDirty()
    {
        return mIsParentIdDirty;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Returns the name after OsmCategories has replaced its placeholders. getName returns the raw
     * stored text.
     */
    public String getResolvedName()
    {
        return OsmCategories.getInstance().resolvePlaceHolders(mName);
    }

    /**
     * Returns null when the numeric category is not known to OsmCategories, for example the
     * default -1.
     */
    public String getIconName()
    {
        String iconName = null;
        OsmCategories.OsmCategory category
                = OsmCategories.getInstance().getCategoryByNumeric(
                getCategory());
        if (category != null)
            iconName = category.getIconName();
        return iconName;
    }

    /**
     * Raises only the name flag, so isMapObjectDataDirty stays unchanged while isDirty becomes
     * true.
     */
    public void setName(String name)
    {
        this.mName = name;
        mIsNameDirty = true;
    }

    public int getCategory()
    {
        return mCategory;
    }

    public String getCategoryName()
    {
        String categoryName = null;
        OsmCategories.OsmCategory category
                = OsmCategories.getInstance().getCategoryByNumeric(
                getCategory());
        if (category != null)
            categoryName = category.getName();
        return categoryName;
    }

    public void setCategory(int category)
    {
        mCategory = category;
        setDirty();
    }

    /**
     * On first call, parses the stored string, or creates an empty object when the string is null
     * or empty. The same instance is returned afterwards, so callers edit it in place and its
     * dirty flag feeds isDirty.
     */
    public JSONObject getProperties()
    {
        loadCompletely();
        if (mProperties == null)
        {
            if (mPropertiesAsJsonString != null
                    && mPropertiesAsJsonString.length() > 0)
            {
                mProperties = new JSONObject(mPropertiesAsJsonString);
            } else
            {
                mProperties = new JSONObject();
            }
        }
        return mProperties;
    }

    /**
     * Rebuilds the string only while the parsed map is marked dirty. The map's flag is not cleared
     * here, so the string is rebuilt on each call until setIsDirty(false).
     */
    public String getPropertiesAsJsonString()
    {
        loadCompletely();
        if (mProperties != null && mProperties.isMapDirty())
        {
            mPropertiesAsJsonString = mProperties.toString();
        }
        return mPropertiesAsJsonString;
    }

    /**
     * Drops the parsed object so the next getProperties parses the new string. No dirty flag is
     * raised.
     */
    public void setPropertiesAsJsonString(String jsonProps)
    {
        mPropertiesAsJsonString = jsonProps;
        mProperties = null;
    }

    public MetaType getType()
    {
        return mType;
    }

    public void setType(MetaType type)
    {
        this.mType = type;
        setDirty();
    }

    public static VectorNS<MapObject> createNewMapObjectsForClusterLevel(
            int clusterLevel, VectorNS<MapObject> mapObjects)
    {
        VectorNS<MapObject> newMapObjects = new VectorNS<MapObject>();
        return newMapObjects;
    }

    public int getOverallChildCount()
    {
        return mOverallChildCount;
    }

    /**
     * Marks the object dirty only when the value actually changes.
     */
    public void setOverallChildCount(int overallChildCount)
    {
        if (this.mOverallChildCount != overallChildCount)
        {
            this.mOverallChildCount = overallChildCount;
            setDirty();
        }
    }

    /**
     * The argument may be negative. For example, a count of 3 plus -1 stores 2 and marks the
     * object dirty.
     */
    public void addOverallChildCount(int addOverallChildCount)
    {
        setOverallChildCount(getOverallChildCount() + addOverallChildCount);
    }

    public HashSet<UUID> getDirectChildIds()
    {
        return mDirectChildIds;
    }

    public int getDirectChildCount()
    {
        return (mDirectChildIds != null) ? mDirectChildIds.size() : 0;
    }

    /**
     * Creates the set on first use. Adding an id that is already present does nothing and does not
     * mark the object dirty.
     */
    public void addDirectChildId(UUID uuid)
    {
        if (mDirectChildIds == null)
        {
            mDirectChildIds = new HashSet<UUID>();
        }
        if (!mDirectChildIds.contains(uuid))
        {
            mDirectChildIds.add(uuid);
            setDirty();
        }
    }

    /**
     * Marks the object dirty whenever a set exists, even if the id was not in it. A null set is
     * left as null.
     */
    public void removeDirectChildId(UUID uuid)
    {
        if (mDirectChildIds != null)
        {
            mDirectChildIds.remove(uuid);
            setDirty();
        }
    }

    /**
     * Stores the caller's set itself, so later changes the caller makes to that set are seen by
     * this object.
     */
    public void setDirectChildIds(HashSet<UUID> directChildIds)
    {
        this.mDirectChildIds = directChildIds;
        setDirty();
    }

    public UUID getParentId()
    {
        loadCompletely();
        return mParentId;
    }

    /**
     * Raises its own parent flag instead of the base flag, matching setName.
     */
    public void setParentId(UUID parentId)
    {
        this.mParentId = parentId;
        mIsParentIdDirty = true;
    }

    public boolean isNameDirty()
    {
        return mIsNameDirty;
    }

    public DataSource getDataSource()
    {
        loadCompletely();
        return mDataSource;
    }

    /**
     * Reference comparison works here because each code has exactly one DataSource instance.
     */
    public void setDataSource(DataSource dataSource)
    {
        if (dataSource != mDataSource)
        {
            mDataSource = dataSource;
            mIsDataSourceDirty = true;
        }
    }

    public String getDataSourceId()
    {
        loadCompletely();
        return mDataSourceId;
    }

    public void setDataSourceId(String dataSourceId)
    {
        if (dataSourceId != mDataSourceId)
        {
            mDataSourceId = dataSourceId;
            mIsDataSourceDirty = true;
        }
    }

    public boolean isDataSourceDirty()
    {
        return mIsDataSourceDirty;
    }

    /**
     * Not part of any dirty check and not copied by the copy constructor, so a copy starts at 0.0.
     */
    public double getScore()
    {
        return mScore;
    }

    public void setScore(double score)
    {
        mScore = score;
    }

    /**
     * Runs the store reader only once, and only when a source store is attached. Without a store
     * the flag stays false and the load is tried again on the next getter. If the reader throws,
     * the flag is not set.
     */
    private void loadCompletely()
    {
        if (!mCompletelyLoaded && getSourceMapObjectStore() != null)
        {
            getSourceMapObjectStore().getMapObjectReader().loadCompletely(this);
            mCompletelyLoaded = true;
        }
    }

    public boolean isCompletelyLoaded()
    {
        return mCompletelyLoaded;
    }

    /**
     * Setting this to false makes the next getter that calls loadCompletely pull the rest of the
     * data from the source store.
     */
    public void setCompletelyLoaded(boolean completelyLoaded)
    {
        this.mCompletelyLoaded = completelyLoaded;
    }

    public int getPriority()
    {
        int prio = 0;
        return prio;
    }

}
