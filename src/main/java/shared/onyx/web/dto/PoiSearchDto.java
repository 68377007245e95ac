/*
 * Describes a point-of-interest search, either by name or by a cluster level, a box of start and
 * end coordinates, and category ids. A BoundingBox is split into four doubles on construction and
 * rebuilt by getBoundingBox, so the object itself holds only plain values and arrays.
 */
package shared.onyx.web.dto;

import shared.onyx.location.BoundingBox;
import shared.onyx.util.VectorNS;

public class PoiSearchDto
{
    public int clusterlevel;
    /**
     * The box corners are stored as separate doubles rather than as a BoundingBox.
     */
    public double lonStart;
    public double latStart;
    public double lonEnd;
    public double latEnd;
    public int[] categories;
    public String searchName;

    public int getClusterlevel() {
        return clusterlevel;
    }

    public void setClusterlevel(int mClusterlevel) {
        this.clusterlevel = mClusterlevel;
    }

    public double getLonStart() {
        return lonStart;
    }

    public void setLonStart(double lonStart) {
        this.lonStart = lonStart;
    }

    public double getLatStart() {
        return latStart;
    }

    public void setLatStart(double latStart) {
        this.latStart = latStart;
    }

    public double getLonEnd() {
        return lonEnd;
    }

    public void setLonEnd(double lonEnd) {
        this.lonEnd = lonEnd;
    }

    public double getLatEnd() {
        return latEnd;
    }

    public void setLatEnd(double latEnd) {
        this.latEnd = latEnd;
    }

    /**
     * Only searchName is set; the cluster level and the coordinates stay 0 and categories stays
     * null.
     */
    public PoiSearchDto(String searchName)
    {
        setSearchName(searchName);
    }

    /**
     * boundingBox and categories must not be null, and each Integer is unboxed, so a null element
     * throws NullPointerException; a list holding 3 and 8 becomes int[]{3,8}.
     */
    public PoiSearchDto(int clusterLevel, BoundingBox boundingBox, VectorNS<Integer> categories)
    {
        this.clusterlevel = clusterLevel;
        this.latStart = boundingBox.getLatStart();
        this.latEnd = boundingBox.getLatEnd();
        this.lonStart = boundingBox.getLonStart();
        this.lonEnd = boundingBox.getLonEnd();
        this.categories = new int[categories.size()];

        for (int i=0; i<this.categories.length;i++)
        {
            this.categories[i] = categories.elementAt(i);
        }

    }

    /**
     * Builds a new box on each call, with the arguments in lon, lat, lon, lat order, so changing
     * the returned box does not change this object.
     */
    public BoundingBox getBoundingBox()
    {
        return new BoundingBox(lonStart,latStart,lonEnd,latEnd);
    }


    public PoiSearchDto()
    {

    }
    /**
     * clusterlevel 4 with categories {1,2} gives "4/" plus the box text, then categories: "1, 2".
     * Null categories leave the quotes empty, and searchName is not included.
     */
    public String toString()
    {
        StringBuilder categoriesStr = new StringBuilder();
        if (categories!=null)
            for (int cur : categories)
            {
                if (categoriesStr.length()>0)
                {
                    categoriesStr.append(", ");
                }
                categoriesStr.append(cur);
            }

        return "" + clusterlevel + "/" + getBoundingBox() + " categories: \"" + categoriesStr + "\"";
    }

    public int[] getCategories() {
        return categories;
    }

    public void setCategories(int[] categories) {
        this.categories = categories;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String nameSearch) {
        this.searchName = nameSearch;
    }
}
