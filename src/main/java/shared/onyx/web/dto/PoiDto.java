/*
 * Carries a POI, or a cluster of POIs, for the web API in public fields with matching getters. The
 * five-argument constructor fills identity and position; cluster, childCount and properties are
 * set afterwards through setters or the fields.
 */
package shared.onyx.web.dto;

/**
 * A POI or cluster as sent over the web API.
 */
public class PoiDto
{
    public String id;
    public String name;
    public int category;
    public double latitude;
    public double longitude;
    /**
     * The five-argument constructor leaves cluster and childCount at false and 0, and properties
     * at null, until the setters run.
     */
    public boolean cluster;
    public int childCount;
    public PropertyEntry[] properties;

    /**
     * One named property value.
     */
    public static class PropertyEntry
    {
        public String name;
        public String value;

        public PropertyEntry(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public PropertyEntry()
        {

        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public PoiDto(String id, String name, int category, double latitude, double longitude)
    {
        this.id = id;
        this.name = name;
        this.category = category;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Leaves every field at its default: null texts and properties, 0 for numbers, false for
     * cluster.
     */
    public PoiDto()
    {

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * The spelling is the callers'.
     */
    public double getLongitue() {
        return longitude;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public PropertyEntry[] getProperties() {
        // Returns the array itself, so changes to its entries show in this object.
        return properties;
    }

    public void setProperties(PropertyEntry[] properties) {
        this.properties = properties;
    }
}
