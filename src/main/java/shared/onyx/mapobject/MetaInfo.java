/*
 * Holds the descriptive data of a map entry: type, category, name, overall child count, direct
 * child ids and JSON properties, on top of the identity and dirty state of PersistableObject. The
 * properties are kept as a string and parsed into a JSONObject on first access. The child ids can
 * be packed into a flat byte array for storage and read back from one, at 16 bytes per id.
 */
package shared.onyx.mapobject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import shared.onyx.json.JSONObject;

public class MetaInfo extends PersistableObject
{

    /**
     * A separate type from MapObject.MetaType with the same four codes, so values of the two types
     * cannot be mixed or compared with each other.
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
                    throw new RuntimeException("Unknown MetType \"" + value
                            + "\"!");
            }
        }
    }

    public static final String DESCRIPTION = "description";
    public static final String URL = "url";
    private MetaType mType;
    private int mCategory;
    private String mName;
    private int mOverallChildCount;
    private Collection<UUID> mDirectChildIds;
    private JSONObject mProperties;
    private String mPropertiesAsJsonString;

    /**
     * Leaves type, name and properties null and the category at Java's default 0.
     */
    public MetaInfo()
    {
        super();
        this.mOverallChildCount = 0;
    }

    /**
     * The overall child count keeps Java's default 0, and the properties are parsed only later in
     * getProperties.
     */
    public MetaInfo(UUID uuid, MetaType type, int category, String name,
                    String propertiesAsJsonString)
    {
        super(uuid);
        this.mType = type;
        this.mCategory = category;
        this.mName = name;
        this.mPropertiesAsJsonString = propertiesAsJsonString;
    }

    public MetaType getType()
    {
        return mType;
    }

    public void setType(MetaType type)
    {
        this.mType = type;
    }

    public int getCategory()
    {
        return mCategory;
    }

    public JSONObject getProperties()
    {
        // Unlike MapObject, only a null string gives a fresh empty object; an empty string is
        // passed to the JSONObject parser.
        if (mProperties == null)
        {
            if (mPropertiesAsJsonString != null)
            {
                mProperties = new JSONObject(mPropertiesAsJsonString);
            } else
            {
                mProperties = new JSONObject();
            }
        }
        return mProperties;
    }

    public String getPropertiesAsJsonString()
    {
        // Rebuilds the string from the parsed object while that object is marked dirty, otherwise
        // returns the stored string.
        if (mProperties != null && mProperties.isMapDirty())
        {
            mPropertiesAsJsonString = mProperties.toString();
        }
        return mPropertiesAsJsonString;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Setters here raise the base dirty flag directly through setIsDirty(true).
     */
    public void setCategory(int category)
    {
        this.mCategory = category;
        setIsDirty(true);
    }

    public void setName(String name)
    {
        this.mName = name;
        setIsDirty(true);
    }

    public Collection<UUID> getChildIds()
    {
        return mDirectChildIds;
    }

    public void setChildIds(Collection<UUID> childIds)
    {
        this.mDirectChildIds = childIds;
        setIsDirty(true);
    }

    public void setOverallChildCount(int overallChildCount)
    {
        this.mOverallChildCount = overallChildCount;
        setIsDirty(true);
    }

    public void addOverallChildCount(int addOverallChildCount)
    {
        // For example, adding 2 to a count of 5 stores 7 and marks the object dirty.
        setOverallChildCount(mOverallChildCount + addOverallChildCount);
    }

    public int getOverallChildCount()
    {
        return mOverallChildCount;
    }

    /**
     * Writes each id as two big-endian longs, most significant half first, so 3 children give 48
     * bytes. A null or empty collection returns null instead of an empty array.
     */
    public byte[] getChildIdsAsByteArray() throws IOException
    {
        byte[] bytes = null;
        if (mDirectChildIds != null && mDirectChildIds.size() > 0)
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(
                    mDirectChildIds.size() * 16);
            DataOutputStream out = new DataOutputStream(byteStream);
            long mostSignificantBits, leastSignificantBits;
            for (UUID childId : mDirectChildIds)
            {
                mostSignificantBits = childId.getMostSignificantBits();
                leastSignificantBits = childId.getLeastSignificantBits();
                out.writeLong(mostSignificantBits);
                out.writeLong(leastSignificantBits);
            }
            out.flush();
            bytes = byteStream.toByteArray();
        }
        return bytes;
    }

    /**
     * Reverses getChildIdsAsByteArray, replacing the collection with an ArrayList in stored order.
     * A null or empty array leaves the current ids untouched, and no dirty flag is raised.
     */
    public void setChildIdsFromByteArray(byte[] bytes) throws IOException
    {
        if (bytes != null && bytes.length > 0)
        {
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(bytes));
            ArrayList<UUID> directChildIds = new ArrayList<UUID>();
            long mostSignificantBits, leastSignificantBits;
            // Reads one 16-byte id per loop until no bytes remain. If the length is not a multiple
            // of 16, readLong hits the end of the stream and throws EOFException.
            while (in.available() > 0)
            {
                mostSignificantBits = in.readLong();
                leastSignificantBits = in.readLong();
                directChildIds.add(
                        new UUID(mostSignificantBits, leastSignificantBits));
            }
            mDirectChildIds = directChildIds;
        }
    }

}
