/*
 * Groups pois greedily on a grid: each new poi either stays alone or merges with the nearest grid
 * entry within the threshold, forming or extending a PoiCluster. startClusteringWith must run
 * first, since it creates the grids and resets the per-run records that the add and remove methods
 * use. Pois of categories that keep high-priority pois apart are held in lazy lists. Every result
 * getter clusters those held pois first. While tracking is on, changes are recorded in separate
 * added-or-updated, merged, merged-with-check and removed collections for callers to apply
 * afterwards.
 */
package shared.onyx.mapobject.clustering;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.PoiCluster;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.mapobject.store.PoiSorter;
import shared.onyx.util.VectorNS;

public class ClusterStrategyGreedy implements IClusterStrategy {

	/**
	 * The main grid holds the current clustering result; the duplicate grid holds only plain pois
	 * and is consulted only when duplicate checking is on.
	 */
	PoiGrid mPoiGrid, mPoiGridForDuplicateCheck;
	/**
	 * Merge distance for the nearest-neighbour lookup and also the spacing of both grids.
	 */
	double mClusterThreshold;
	boolean mIsTrackingChanges;
	/**
	 * Clusters created in this run and clusters inserted as-is through addPoiWithoutClusterCheck;
	 * only these can absorb further pois in place.
	 */
	HashSet<UUID> mCreatedClusters, mPrefilledClusters;
	/**
	 * Keyed by uuid, so repeated updates of one entry collapse to a single record.
	 */
	HashMap<UUID, Poi> mAddedOrUpdatedPois;
	/**
	 * The first map collects removed plain pois, dissolved clusters and grid pois swallowed by a
	 * new cluster while not pending as added; the second collects pois absorbed into a cluster
	 * through the cluster check.
	 */
	HashMap<UUID, Poi> mMergedPois, mMergedPoisWidthClusterCheck;
	VectorNS<Poi> mRemovedPoisFromClusters;
	boolean mDebugChanges = false;
	boolean mGenerateClusterNames = true;
	boolean mCheckForDuplicates = false;
	/**
	 * Deferred pois keyed by numeric category, waiting for processLazyPois.
	 */
	HashMap<Integer, VectorNS<Poi>> mLazyClusterCategories;
	/**
	 * Flags from the last addPoiWithClusterCheck call, kept so processLazyPois clusters deferred
	 * pois with the same settings.
	 */
	boolean mClusterSameCategoryOnly;
	boolean mUpdateParentIds;
	
	public boolean getCheckForDuplicates() {
		return mCheckForDuplicates;
	}
	public void setCheckForDuplicates(boolean checkForDuplicates) {
		this.mCheckForDuplicates = checkForDuplicates;
	}
	
	/**
	 * Only the tracking containers are allocated here; the grids stay null until
	 * startClusteringWith. The last assignments leave tracking enabled and debug output off.
	 */
	public ClusterStrategyGreedy() {
		mAddedOrUpdatedPois = new HashMap<UUID,Poi>();
		mMergedPois = new HashMap<UUID,Poi>();
		mMergedPoisWidthClusterCheck = new HashMap<UUID, Poi>();
		mCreatedClusters = new HashSet<UUID>();
		mPrefilledClusters = new HashSet<UUID>();
		mRemovedPoisFromClusters = new VectorNS<Poi>();
		mLazyClusterCategories = new HashMap<Integer,VectorNS<Poi>>();
		mIsTrackingChanges = false;
		mDebugChanges = false;
		mIsTrackingChanges = true;
		mDebugChanges = false;
	}
	
	public boolean isTrackingChanges() {
		return mIsTrackingChanges;
	}
	
	/**
	 * Existing grids are emptied and respaced rather than rebuilt, and all per-run records and
	 * cluster sets are cleared; the lazy category lists are left as they are.
	 */
	public void startClusteringWith(double clusterThreshold) {
		
		if (mPoiGrid != null) {
			// Reuse the existing grid
			mPoiGrid.removeAllElements();
			mPoiGrid.setGridSpacing(clusterThreshold);
			mClusterThreshold = clusterThreshold;
		} else {
			mClusterThreshold = clusterThreshold;
			mPoiGrid = new PoiGrid(clusterThreshold);
		}
		
		if (mPoiGridForDuplicateCheck != null)
		{
			mPoiGridForDuplicateCheck.removeAllElements();
			mPoiGridForDuplicateCheck.setGridSpacing(clusterThreshold);
		} else {
			mPoiGridForDuplicateCheck = new PoiGrid(clusterThreshold);
		}
		
		mAddedOrUpdatedPois.clear();
		mMergedPois.clear();
		mMergedPoisWidthClusterCheck.clear();
		mCreatedClusters.clear();
		mPrefilledClusters.clear();
		mRemovedPoisFromClusters.removeAllElements();
	}
	
	public void removePoisFromClusters(Iterable<Poi> poisToRemove)
	{
		if (poisToRemove != null) {
			for (Poi poiToRemove : poisToRemove)
			{
				removePoiFromClusters(poiToRemove);
			}
		}
	}
	
	/**
	 * Acts on the first entry within the threshold that is either this poi itself or a cluster
	 * whose direct children include it. The trailing break stops the scan after that entry, so at
	 * most one grid entry changes per call.
	 */
	private void removePoiFromClusters(Poi poiToRemove)
	{
		VectorNS<Poi> gridPois = mPoiGrid.getPoisWithinRange(poiToRemove, mClusterThreshold);
		for (Poi gridPoi : gridPois) {
			if (gridPoi.getType() == MapObject.MetaType.POI) {
				if (!gridPoi.getUuid().equals(poiToRemove.getUuid()))
				{
					continue;
				}
				mPoiGrid.removePoi(gridPoi);
				if (mIsTrackingChanges) {
					// A plain poi leaving the grid is reported through getMergedPois.
					mMergedPois.put(gridPoi.getUuid(), gridPoi);
					if (mDebugChanges) {
						System.out.println("> remove existing poi " + gridPoi + "\n  from poi grid");
						System.out.println("  because it matches poi to remove " + poiToRemove);
					}
				}
			} else {
				PoiCluster gridPoiCluster = (PoiCluster)gridPoi;
				if (!gridPoiCluster.getDirectChildIds().contains(poiToRemove.getUuid()))
				{
					continue;
				}
				gridPoiCluster.removeDirectChild(poiToRemove);
				if (mIsTrackingChanges) {
					mAddedOrUpdatedPois.put(gridPoiCluster.getUuid(), gridPoiCluster);
					mRemovedPoisFromClusters.addElement(poiToRemove);
					if (mDebugChanges) {
						System.out.println("> remove poi " + poiToRemove + "\n  from grid cluster " + gridPoiCluster);
						System.out.println("  - added grid cluster to changed pois");
					}
				}
				// A cluster left with one child is dissolved only while tracking: the child
				// returns to the grid as a standalone poi, and the cluster moves from the updated
				// set to the merged set. Without tracking the cluster stays in the grid.
				if (gridPoiCluster.getDirectChildCount() <= 1)
				{
					if (mIsTrackingChanges) {
						gridPoiCluster.loadChildren(false);
						Poi singleChild = gridPoiCluster.getDirectChilds().iterator().next();
						mAddedOrUpdatedPois.put(singleChild.getUuid(), singleChild);
						if (mDebugChanges) {
							System.out.println("  - dissolved grid cluster, because there is only one child left");
							System.out.println("  - added single child " + singleChild + " to changed pois");
						}
						mPoiGrid.removePoi(gridPoiCluster);
						gridPoiCluster.removeDirectChild(singleChild);
						mPoiGrid.addPoi(singleChild);
						mAddedOrUpdatedPois.remove(gridPoiCluster.getUuid());
						mMergedPois.put(gridPoiCluster.getUuid(), gridPoiCluster);
					}
				}
			}
			break;
		}
	}
	
	public void addPoiWithClusterCheck(Poi newPoi, boolean clusterSameCategoryOnly) {
		addPoiWithClusterCheck(newPoi, clusterSameCategoryOnly, false);
	}	
	
	/**
	 * Starts from name1 when non-empty and leaves it unchanged when the names are equal or when a
	 * brace-started name is already contained in the other. Otherwise name2 is appended after a
	 * comma, but only while the current name is shorter than NAME_MAX_LENGTH. Example: "Cafe" and
	 * "Bar" give "Cafe, Bar"; an empty name1 with "Bar" gives "Bar"; two nulls give null.
	 */
	private String createAggregateName(String name1, String name2)
	{
		String name = null;
		if (name1 != null && name1.length() > 0)
		{
			name = name1;
		}
		if (name1 != null && name1.equals(name2))
		{
			// Same name -> no need to aggregate
		} else if (name1 != null && name2 != null && name2.startsWith("{") && name1.indexOf(name2) >= 0) {
			// New cluster name already included -> no need to aggregate
		} else if (name1 != null && name1.startsWith("{") && name2 != null && name2.indexOf(name1) >= 0) {
			// Existing cluster name already included -> no need to aggregate
		} else if (name == null || name.length() < PoiCluster.NAME_MAX_LENGTH) {
			if (name2 != null && name2.length() > 0)
			{
				if (name != null && name.length() > 0)
				{
					name +=  ", " + name2;
				} else {
					name = name2;
				}
				// Only use short name up to 50 chars, omit the rest
				if (name != null && name.length() > PoiCluster.NAME_MAX_LENGTH)
				{
					// Normally 47 kept characters plus "..." give 50. Example: with "}" at index
					// 60 and no "{o" from index 47 on, cut becomes 61 and the result is 61
					// characters plus "...".
					int cut = 47;
					int start = name.indexOf("{o", cut);
					int end = name.indexOf("}", cut);
					if (start == -1 && end >= 0 || start > -1 && end < start) {
						// There is a cluster closer boundary within a name, but no cluster open boundary, or it came after the close boundary
						// -> Omitting using ... now would cause a malformated cluster structure, so let's include in name too.
						cut = end + 1;
					}
					name = name.substring(0, cut) + "...";
				}
			}
		}
		return name;
	}
	
	/**
	 * A poi whose category demands a higher minimum cluster level goes into the grid alone without
	 * a proximity check, though later pois can still merge with it; every other poi takes the
	 * normal path, lazy handling included.
	 */
	public void addPoiWithClusterCheck(Poi newPoi, boolean clusterSameCategoryOnly, boolean updateParentIds, int clusterLevel)
	{
		OsmCategories.OsmCategory cat = OsmCategories.getInstance().getCategoryByNumeric(newPoi.getCategory());
		if (cat != null && clusterLevel < cat.getMinClusterLevel()) {
			// Category requires specific minimum cluster level -> exclude early during grid clustering
			mPoiGrid.addPoi(newPoi);
			if (mIsTrackingChanges) {
				// This results in a stand alone Poi, being full member of the newly "clustered points" list
				mAddedOrUpdatedPois.put(newPoi.getUuid(), newPoi);
				if (mDebugChanges) {
					System.out.println("> add poi " + newPoi);
				}
			}
		} else {
			addPoiWithClusterCheck(newPoi, clusterSameCategoryOnly, updateParentIds);			
		}
	}
	
	/**
	 * Defaults to honouring lazy handling for high-priority categories.
	 */
	public void addPoiWithClusterCheck(Poi newPoi, boolean clusterSameCategoryOnly, boolean updateParentIds) {
		addPoiWithClusterCheck(newPoi, clusterSameCategoryOnly, updateParentIds, true);
	}
	
	/**
	 * Null-safe length, used to compare the sizes of property JSON strings.
	 */
	int lengthOfString(String str) {
		return (str == null ? 0 : str.length());
	}
	
	/**
	 * Handles one poi in order: deferral for high-priority categories, then the duplicate check,
	 * then the nearest-entry lookup. With no entry in range the poi stands alone. Otherwise it
	 * joins that entry if the entry is a cluster known to this run. Any other nearest entry, plain
	 * poi or unknown cluster, is paired with the new poi under a fresh PoiCluster.
	 */
	public void addPoiWithClusterCheck(Poi newPoi, boolean clusterSameCategoryOnly, boolean updateParentIds, boolean respectCategoryKeepUnclusteredPois) {
		Poi gridPoi = null;
		// Stored so that processLazyPois re-enters this method with the same flags.
		mClusterSameCategoryOnly = clusterSameCategoryOnly;
		mUpdateParentIds = updateParentIds;
		
		// Clusters never take the lazy path, and processLazyPois passes false here so deferred
		// pois are not deferred again.
		if (respectCategoryKeepUnclusteredPois && newPoi.getType() != MapObject.MetaType.POICLUSTER)
		{
			OsmCategories.OsmCategory cat = OsmCategories.getInstance().getCategoryByNumeric(newPoi.getCategory());
			if (cat != null && cat.getKeepHighPriorityPoisUnclusteredThresholdFactor() > 0)
			{			
				// Lazy cluster handling for high priority POI types to keep them unclustered as much as possible
				VectorNS<Poi> lazyPois = mLazyClusterCategories.get(newPoi.getCategory());
				if (lazyPois == null) {
					lazyPois = new VectorNS<Poi>();
					mLazyClusterCategories.put(newPoi.getCategory(), lazyPois);
				}
				lazyPois.add(newPoi);
				return;
			}
		}

		// Only plain pois are checked, and only against earlier plain pois in the duplicate grid,
		// never against clusters.
		if (getCheckForDuplicates() && newPoi.getType() == MapObject.MetaType.POI) {
			gridPoi = mPoiGridForDuplicateCheck.getNearestPoiWithinRange(newPoi, mClusterThreshold, false);
			boolean isDuplicate = false;
			if (gridPoi != null)
			{
				if (gridPoi.isSimilarTo(newPoi))
				{
					// Instead of throwing away new Duplicate, we will copy over property and altitude info from newPoi to oldPoi, if it has more details
					boolean changed = false;
					// The surviving poi keeps the longer properties JSON and takes the newcomer's
					// altitude when its own is not above zero; if either changed, it is recorded
					// as updated.
					if (lengthOfString(newPoi.getPropertiesAsJsonString()) > lengthOfString(gridPoi.getPropertiesAsJsonString()))
					{
						gridPoi.setPropertiesAsJsonString(newPoi.getPropertiesAsJsonString());
						changed = true;
					}
					if (gridPoi.getPosition().getCoordinate().getAltitude() <= 0 && newPoi.getPosition().getCoordinate().getAltitude() > 0)
					{
						gridPoi.getPosition().getCoordinate().setAltitude(newPoi.getPosition().getCoordinate().getAltitude());
						changed = true;
					}
					if (changed && !mAddedOrUpdatedPois.containsKey(gridPoi.getUuid())) {
						mAddedOrUpdatedPois.put(gridPoi.getUuid(), gridPoi);
					}
					// The duplicate is deleted from its source store; any exception there is
					// ignored so clustering goes on.
					try
					{
						newPoi.getSourceMapObjectStore().getMapObjectWriter().deleteMapObject(newPoi);
					} catch (Exception ex) {}
					return; // -> DUPLICATE, DON'T add to grid!
				}
			}
			if (!isDuplicate)
			{
				mPoiGridForDuplicateCheck.addPoi(newPoi);
			}
		}
		
		// Restricted to the same category when clusterSameCategoryOnly is set.
		gridPoi = mPoiGrid.getNearestPoiWithinRange(newPoi, mClusterThreshold, clusterSameCategoryOnly);
		if (gridPoi == null) {
			mPoiGrid.addPoi(newPoi);
			if (mIsTrackingChanges) {
				// This results in a stand alone Poi, being full member of the newly "clustered points" list
				mAddedOrUpdatedPois.put(newPoi.getUuid(), newPoi);
				if (mDebugChanges) {
					System.out.println("> add poi " + newPoi);
				}
			}
		} else {
			if (mCreatedClusters.contains(gridPoi.getUuid()) || mPrefilledClusters.contains(gridPoi.getUuid())) {
				PoiCluster gridPoiCluster = (PoiCluster)gridPoi;
				// A poi that is already a direct child is not added again; for a cluster child,
				// only its pending child-count change is added to the parent.
				boolean newPoiAlreadyContainedInGridCluster = gridPoiCluster.getDirectChildIds().contains(newPoi.getUuid());
				if (newPoiAlreadyContainedInGridCluster) {
					if (newPoi.getType() == MapObject.MetaType.POICLUSTER) {
						PoiCluster newPoiCluster = (PoiCluster)newPoi;
						gridPoiCluster.addOverallChildCount(newPoiCluster.getChildCountChange());
						if (mIsTrackingChanges) {
							if (!mAddedOrUpdatedPois.containsKey(gridPoiCluster.getUuid())) {
								mAddedOrUpdatedPois.put(gridPoiCluster.getUuid(), gridPoiCluster);
							}
							if (mDebugChanges) {
								System.out.println("> update child count of existing grid cluster " + gridPoiCluster);
								System.out.println("  - added grid cluster to changed pois");
								gridPoiCluster.printTree();
								System.out.println();
							}
						}
					}
				} else {
					// Aggregation is skipped when the cluster has no name or its name has already
					// reached NAME_MAX_LENGTH.
					if (mGenerateClusterNames && gridPoiCluster.getName() != null && gridPoiCluster.getName().length()<PoiCluster.NAME_MAX_LENGTH)
					{
						String name = createAggregateName(gridPoiCluster.getName(), newPoi.getName());
						gridPoiCluster.setName(name);
					}
					gridPoiCluster.addDirectChild(newPoi, updateParentIds);
					if (mIsTrackingChanges) {
						mAddedOrUpdatedPois.put(gridPoiCluster.getUuid(), gridPoiCluster);
						mMergedPoisWidthClusterCheck.put(newPoi.getUuid(), newPoi);
						if (mDebugChanges) {
							System.out.println("> merge into existing cluster: new poi " + newPoi + "\n  into existing grid cluster " + gridPoiCluster);
							System.out.println("  - added grid cluster to changed pois");
							gridPoiCluster.printTree();
							System.out.println();
						}
					}
				}
			} else {
				// A poi whose nearest entry is itself is left as is rather than paired with
				// itself.
				if (newPoi.getUuid().equals(gridPoi.getUuid())) {
					return; // dont't allow for both poi a and b the exact same poi
				}
				// Create new "NON DB" parent poi cluster
				PoiCluster newPoiCluster = new PoiCluster();

				newPoiCluster.addDirectChild(gridPoi, updateParentIds);
				newPoiCluster.addDirectChild(newPoi, updateParentIds);
				// The grid entry is replaced by the new cluster; newPoi itself never enters the
				// grid.
				mPoiGrid.removePoi(gridPoi);
				mPoiGrid.addPoi(newPoiCluster);
				if (mGenerateClusterNames)
				{
					String name = createAggregateName(gridPoi.getName(), newPoi.getName());
					newPoiCluster.setName(name);
				}
				// Registered regardless of tracking so that later pois can join this cluster in
				// place.
				mCreatedClusters.add(newPoiCluster.getUuid());
				if (mIsTrackingChanges) {					
					mAddedOrUpdatedPois.put(newPoiCluster.getUuid(), newPoiCluster);
					
					// If the grid poi was added in the same update interval, it is simply dropped from the added pois
					boolean wasAdded = (mAddedOrUpdatedPois.remove(gridPoi.getUuid()) != null);
					
					// A grid poi not pending as added goes to mMergedPois, while one still pending
					// goes to the with-check set; newPoi always lands in the with-check set.
					if (!wasAdded) {
						mMergedPois.put(gridPoi.getUuid(), gridPoi);
					} else {
						mMergedPoisWidthClusterCheck.put(gridPoi.getUuid(), gridPoi);
					}
					mMergedPoisWidthClusterCheck.put(newPoi.getUuid(), newPoi);
					
					if (mDebugChanges) {
						System.out.println("> create new poi cluster: new poi " + newPoi + "\n  with existing grid poi " + gridPoi);					
						System.out.println("  - added poi cluster to changed pois");
						System.out.println("  - added grid poi to merged pois");
						newPoiCluster.printTree();
						System.out.println();
					}
				}
			}
		}
	}
	
	/**
	 * Defaults to leaving parent ids unchanged.
	 */
	public void addPoisWithClusterCheck(Iterable<Poi> pois, boolean clusterSameCategoryOnly) {
		addPoisWithClusterCheck(pois, clusterSameCategoryOnly, false);
	}		
	
	/**
	 * Only pois of the given meta type are inserted; the others are skipped entirely.
	 */
	public void addPoisWithClusterCheck(Iterable<Poi> pois, boolean clusterSameCategoryOnly, MapObject.MetaType metaType) {
		if (pois != null) {
			for (Poi poi : pois) {
				if (poi.getType() == metaType) {
					addPoiWithClusterCheck(poi, clusterSameCategoryOnly, false);
				}
			}
		}
	}
	
	public void addPoisWithClusterCheck(Iterable<Poi> pois, boolean clusterSameCategoryOnly, boolean updateParentIds, int clusterLevel)
	{
		if (pois != null) {
			for (Poi poi : pois) {
				addPoiWithClusterCheck(poi, clusterSameCategoryOnly, updateParentIds, clusterLevel);
			}
		}
	}
	
	public void addPoisWithClusterCheck(Iterable<Poi> pois, boolean clusterSameCategoryOnly, boolean updateParentIds)
	{
		if (pois != null) {
			for (Poi poi : pois) {
				addPoiWithClusterCheck(poi, clusterSameCategoryOnly, updateParentIds);
			}
		}
	}
	
	/**
	 * Inserts the poi as-is, with nothing recorded as added or updated; a cluster inserted this
	 * way is registered as prefilled so later pois can join it.
	 */
	public void addPoiWithoutClusterCheck(Poi poi)
	{
		mPoiGrid.addPoi(poi);
		if (poi.getType() == MapObject.MetaType.POICLUSTER) {
			mPrefilledClusters.add(poi.getUuid());
		}
		if (mDebugChanges) {
			System.out.println("> adding poi without cluster check: " + poi);
		}
	}
	
	public void addPoisWithoutClusterCheck(Iterable<Poi> pois)
	{
		if (pois != null) {
			for (Poi poi : pois) {
				addPoiWithoutClusterCheck(poi);
			}
		}
	}
	
	/**
	 * Deferred pois are clustered first so the grid is complete; returns null when no run has been
	 * started.
	 */
	public VectorNS<Poi> getAllClusteredPois()
	{
		processLazyPois();
		VectorNS<Poi> clusteredPois = null;
		if (mPoiGrid != null) {
			clusteredPois = mPoiGrid.getAllPois();
		}
		return clusteredPois;
	}

	/**
	 * Changing the flag discards the added, updated and merged records; the removed list and the
	 * cluster sets are kept.
	 */
	public void setTrackingChanges(boolean isTrackingChanges) {
		this.mIsTrackingChanges = isTrackingChanges;
		mAddedOrUpdatedPois.clear();
		mMergedPois.clear();
		mMergedPoisWidthClusterCheck.clear();
	}

	public boolean isDebugChanges() {
		return mDebugChanges;
	}

	public void setDebugChanges(boolean debugChanges) {
		this.mDebugChanges = debugChanges;
	}
	
	/**
	 * Handles each category's deferred pois separately, sorted with PoiScoreSorter after their
	 * score is set from priority. A poi with priority above zero stays standalone and is recorded
	 * as added when no kept poi of that category lies within the widened range. Otherwise it, like
	 * every poi with priority not above zero, goes through normal clustering with deferral turned
	 * off.
	 */
	private void processLazyPois() {
		
		if (mLazyClusterCategories.size() > 0) {
			for (VectorNS<Poi> pois : mLazyClusterCategories.values()) {
				if (pois.size() > 0) {
					OsmCategories.OsmCategory cat = OsmCategories.getInstance().getCategoryByNumeric(pois.lastElement().getCategory());
					PoiGrid grid = new PoiGrid(mClusterThreshold);
					for (Poi poi : pois) {
						poi.setScore(poi.getPriority());
					}
					pois.sort(new PoiSorter.PoiScoreSorter());
					
					VectorNS<Poi> unclusteredPois = new VectorNS<Poi>();
					for (Poi poi : pois) {
						boolean keepPoiUnclustered = true;
						if (poi.getPriority() <= 0) {
							// Not high priority: normal clustering without keeping it unclustered
							addPoiWithClusterCheck(poi, mClusterSameCategoryOnly, mUpdateParentIds, false);
							continue;
						}
						
						// The range is widened by the category factor; for example, a threshold of
						// 100 and a factor of 2 search within 200.
						Poi nearUnclusteredPoi = (Poi)grid.getNearestPoiWithinRange(poi, mClusterThreshold * cat.getKeepHighPriorityPoisUnclusteredThresholdFactor());
						keepPoiUnclustered = (nearUnclusteredPoi == null);
						if (keepPoiUnclustered) {			
							unclusteredPois.add(poi);
							mAddedOrUpdatedPois.put(poi.getUuid(), poi);
							grid.addPoi(poi);
						} else {
							addPoiWithClusterCheck(poi, mClusterSameCategoryOnly, mUpdateParentIds, false);
						}
					}
				}			
			}	
		}
		
		// Cleared afterwards, so repeated getter calls do not process the same pois again.
		mLazyClusterCategories.clear();
	}
	
	/**
	 * values() is a live view of the map, so later clustering calls change what the caller holds.
	 */
	public Collection<Poi> getAddedOrUpdatedPois()
	{
		processLazyPois();
		return mAddedOrUpdatedPois.values();
	}
	
	public Collection<Poi> getMergedPois()
	{
		processLazyPois();
		return mMergedPois.values();
	}
	
	public Collection<Poi> getMergedPoisWithClusterCheck()
	{
		processLazyPois();
		return mMergedPoisWidthClusterCheck.values();
	}

	/**
	 * One-shot run: reset with the threshold, insert every poi with parent ids left unchanged,
	 * then return the grid contents.
	 */
	@Override
	public VectorNS<Poi> clusterPois(VectorNS<Poi> pois, double clusterThreshold, boolean clusterSameCategoryOnly) {
		
		startClusteringWith(clusterThreshold);
		addPoisWithClusterCheck(pois, clusterSameCategoryOnly, false);
		return getAllClusteredPois();
	}
	
	public Iterable<Poi> getRemovedPoisFromClusters()
	{
		processLazyPois();
		return mRemovedPoisFromClusters;
	}

	public boolean isGenerateClusterNames() {
		return mGenerateClusterNames;
	}

	public void setGenerateClusterNames(boolean mGenerateClusterNames) {
		this.mGenerateClusterNames = mGenerateClusterNames;
	}
}
