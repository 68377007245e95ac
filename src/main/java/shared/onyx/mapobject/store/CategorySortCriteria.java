/*
 * Holds how PoiSorter ranks one category. It carries a priority, where lower numbers score higher,
 * and a distance cutoff in kilometres, where zero or below means no cutoff. It also carries a flag
 * that adds much larger name-match bonuses.
 */
package shared.onyx.mapobject.store;

import shared.onyx.mapobject.importer.OsmCategories;

public class CategorySortCriteria {

    private OsmCategories.OsmCategory mCategory;
    private int mPriority;
    /**
     * Given in kilometres; PoiSorter multiplies it by 1000 before comparing it with a distance in
     * metres.
     */
    private double mDistanceCutoffThreshold;
    private boolean mPriorityBoost;

    /**
     * Defaults to no distance cutoff and no priority boost.
     */
    public CategorySortCriteria(OsmCategories.OsmCategory category, int priority) {
        this(category, priority, 0.0);
    }

    public CategorySortCriteria(OsmCategories.OsmCategory category, int priority, double distanceCutoffThreshold) {
        this(category, priority, distanceCutoffThreshold, false);
    }

    public CategorySortCriteria(OsmCategories.OsmCategory category, int priority, double distanceCutoffThreshold, boolean priorityBoost) {
        this.mCategory = category;
        this.mPriority = priority;
        this.mDistanceCutoffThreshold = distanceCutoffThreshold;
        this.mPriorityBoost = priorityBoost;
    }

    public OsmCategories.OsmCategory getCategory() {
        return mCategory;
    }

    public int getPriority() {
        return mPriority;
    }

    public double getDistanceCutoffThreshold() {
        return mDistanceCutoffThreshold;
    }

    public boolean isPriorityBoost() {
        return mPriorityBoost;
    }
}
