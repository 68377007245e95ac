/*
 * Ranks search results for a name query. Each map object gets a score from its category's
 * criteria, its distance to the search position and how its name matches the term. Objects with a
 * negative score are dropped, and the rest are ordered by descending score. The constructor
 * installs a fixed criteria table, which setCategorySortCriterias replaces; unlisted categories
 * use priority 99 with no cutoff or boost. calcScore writes into each object, so sorting changes
 * the objects it is given.
 */
package shared.onyx.mapobject.store;

import java.util.HashMap;

import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.util.IComparator;
import shared.onyx.util.VectorNS;

public class PoiSorter {

    HashMap<Integer, CategorySortCriteria> mCategorySortCriteria;
    CategorySortCriteria mDefaultCriteria = new CategorySortCriteria(null, 99, 0.0, false);

    /**
     * Orders by descending score by swapping the arguments to Double.compare.
     */
    public static class PoiScoreSorter implements IComparator {


        public int compare(Object o1, Object o2) {

            MapObject p1 = (MapObject) o1;
            MapObject p2 = (MapObject) o2;

            return Double.compare(p2.getScore(), p1.getScore());
        }
    }

    public PoiSorter() {
        mCategorySortCriteria = new HashMap<Integer, CategorySortCriteria>();

        VectorNS<CategorySortCriteria> csc = new VectorNS<CategorySortCriteria>();

        // With a boost, name matches add far more than priority can, so boosted categories rank
        // above unboosted ones that match equally well.
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().NATURAL_PEAK, 1, 0.0, true));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().TOURISM_ALPINE_HUT, 2, 0.0, true));

        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().PLACE_CAPITAL, 2, 0.0, true));
        // The cutoff is in kilometres, so cities more than 1000 km from the search position are
        // excluded.
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().PLACE_CITY, 10, 1000.0, true));

        // PRIO 15 POIs
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().GENERAL_CAMERA, 15, 0.0, false));

        // PRIO 18 POIs
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().PLACE_TOWN, 18, 500.0, true));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().PLACE_VILLAGE, 18, 100.0, true));

        // PRIO 20 POIs
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_BAR, 20, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_BIERGARTEN, 20, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_CAFE, 20, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_FAST_FOOD, 20, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_ICE_CREAM, 20, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_NIGHTCLUB, 20, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_PUB_BAR, 20, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_RESTAURANT, 20, 50.0));

        // PRIO 21 POIs
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_THEATER, 21, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_CINEMA, 21, 50.0));

        // PRIO 22 POIs
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_ATM, 22, 50.0));

        // PRIO 23 POIs
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_BUS_STATION, 23, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_FUEL, 23, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_HOSPITAL, 23, 50.0));
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_TAXI, 23, 50.0));

        // PRIO 24 POIs
        csc.addElement(new CategorySortCriteria(OsmCategories.getInstance().AMENITY_TOILETS, 24, 25.0));

        setCategorySortCriterias(csc);

    }


    /**
     * Replaces the whole table. Each criteria needs a non-null category, and a later entry with
     * the same category id overwrites an earlier one.
     */
    public void setCategorySortCriterias(VectorNS<CategorySortCriteria> categorySortCriterias) {

        mCategorySortCriteria.clear();
        for (CategorySortCriteria criteria : categorySortCriterias) {
            mCategorySortCriteria.put(criteria.getCategory().getCategory(), criteria);
        }

    }

    /**
     * Returns a new list, which is empty for null input. The term is compared with the lowercased
     * name, so it must already be lower case, and it must be non-null whenever a named Poi is
     * scored.
     */
    VectorNS<MapObject> sort(VectorNS<MapObject> pois, Coordinate searchPosition, String searchTerm) {

        VectorNS<MapObject> sortedPois = new VectorNS<MapObject>();

        if (pois != null) {
            for (MapObject poi : pois) {

                calcScore(poi, searchPosition, searchTerm);
                // A negative score marks an object outside its cutoff; objects that are not Poi
                // keep a score of 0 and stay in the list.
                if (poi.getScore() >= 0)
                    sortedPois.add(poi);
            }

            sortedPois.sort(new PoiScoreSorter());
        }

        return sortedPois;
    }

    private void calcScore(MapObject poi, Coordinate searchPosition, String searchTerm) {

        // Resetting first means non-Poi objects end with 0 rather than a stale score.
        poi.setScore(0.0);

        if (poi instanceof Poi) {
            CategorySortCriteria criteria = mCategorySortCriteria.get(poi.getCategory());
            if (criteria == null)
                criteria = mDefaultCriteria;

            // distance to search position
            double distance = 0;
            // Without a search position every distance is 0, so every cutoff passes and every
            // object gets the full distance score.
            if (searchPosition != null)
                distance = ((Poi)poi).getPosition().getCoordinate().distanceWithoutAltitude(searchPosition);

            // do not include data with distance > threshold
            double cutoffThreshold = criteria.getDistanceCutoffThreshold();
            // For example, a village with a 100 km cutoff that lies 150000 m away gets -1, while a
            // threshold of zero never cuts anything off.
            if (cutoffThreshold <= 0.0 || distance <= criteria.getDistanceCutoffThreshold() * 1000) {

                // *****
                // calculate matcher
                boolean exactMatch =false;
                boolean startsWith=false;
                boolean contains=false;
                if (poi.getName()!=null) {
                    String lowerName = poi.getName().toLowerCase();
                    exactMatch = lowerName.equals(searchTerm);
                    // Each weaker match is implied by a stronger one, so an exact match sets all
                    // three flags.
                    startsWith = exactMatch || lowerName.startsWith(searchTerm);
                    contains = startsWith || lowerName.contains(searchTerm);
                }

                // *****
                // calculate score
                double score = 0.0d;

                // score according the geographic distance (relative to the mean earth radius in meters)
                // -> if distance = 0 -> distScore = maxDist
                // -> if distance = earth radius -> distScore = 0
                double maxDist = 10.0;
                // For example, at 637.1 km this adds 10 - 1 = 9.
                score +=  maxDist - ((distance / 6.371E06) * maxDist);

                // score according the priority
                double maxPrio = 100.0;
                // Priority 1 adds 9900 and priority 99 adds 100.
                score += ((100 - criteria.getPriority() ) * (maxPrio));

                // score according the match
                score +=  ( (contains ? 1:0) * Math.pow(10,4));
                // Each bonus is its own power of ten. The largest unboosted total is 1119910,
                // which stays below the 10^7 that any boosted match adds.
                score +=  ( (contains && criteria.isPriorityBoost() ? 1:0) * Math.pow(10,7));
                score +=  ( (startsWith ? 1:0) * Math.pow(10,5));
                score +=  ( (startsWith && criteria.isPriorityBoost() ? 1:0) * Math.pow(10,8));
                score +=  ( (exactMatch? 1:0) * Math.pow(10,6));
                // For example, a boosted priority-1 exact match at distance 0 scores 10 + 9900 +
                // 1111110000 = 1111119910.
                score +=  ( (exactMatch && criteria.isPriorityBoost() ? 1:0) * Math.pow(10,9));

                poi.setScore(score);
            } else {
                // The value -1 is the marker that sort uses to drop the object.
                poi.setScore(-1);  // invalid poi!
            }

        }

    }


}
