/*
 * Stores map points and their clusters in a SQL database through a mapper object, serves spatial,
 * category and text queries, and keeps a cluster hierarchy up to date as points are saved or
 * deleted. Reads go through layered caches: a small per-tile cache, a one-entry cache of the last
 * query, and a write-back object cache keyed by UUID. Saving or deleting a point runs incremental
 * clustering, which walks cluster levels upward, merges or dissolves clusters, and flushes
 * modified objects through the write-back cache. Bulk clustering and integrity validation instead
 * sweep the globe in latitude/longitude tiles.
 */
package shared.onyx.mapobject.store;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.UUID;

import shared.onyx.location.BoundingBox;
import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.location.ClusterAddressSet;
import shared.onyx.location.Coordinate;
import shared.onyx.log.OnyxLogger;
import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.MapObject.MetaType;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.PoiCluster;
import shared.onyx.mapobject.clustering.ClusterStrategyGreedy;
import shared.onyx.mapobject.clustering.PoiGrid;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.mapobject.store.mapper.MapObjectSqlDatabaseMapperV2;
import shared.onyx.sql.IDatabase;
import shared.onyx.sql.SqlHelper;
import shared.onyx.util.CollectionHelper;
import shared.onyx.util.StringHelper;
import shared.onyx.util.VectorNS;

public class SqlMapObjectStore implements IMapObjectStore, IMapObjectWriter, IMapObjectReader {
	
	/**
	 * Database handle shared with the mapper; most operations do nothing when it is null.
	 */
	IDatabase mDatabase;
	MapObjectSqlDatabaseMapperV2 mDatabaseMapper;
	/**
	 * Write-back cache used during incremental clustering: objects changed there are put here and
	 * only written to the database when clearMapObjectCache flushes them.
	 */
	HashMap<UUID, Poi> mMapObjectCache;
	/**
	 * Holds at most one entry, because cacheMapObjectQuery clears the map before each insert; the
	 * key is built from cluster level, address or bounding-box fragment and category fragment.
	 */
	HashMap<String, VectorNS<Poi>> mMapObjectQueryCache;
	/**
	 * Category filter the current tile cache contents were loaded with; a different filter
	 * invalidates all cached tiles.
	 */
	VectorNS<Integer> mMapObjectQueryCacheCategories;
	
	// for debugging
	long timeQuery;
	long timeRead;
	long timeInstantiate;
	long timeCoordinate;
	
	/**
	 * Per-tile results keyed by cluster address, valid only for mTileCacheClusterLevel and the
	 * stored categories; capped at 8 entries.
	 */
	Hashtable<Long, VectorNS<Poi>> mTileCache;
	/**
	 * Starts at -1, and addPois always resolves negative levels before reading tiles, so no lookup
	 * matches until the first tile is cached.
	 */
	int mTileCacheClusterLevel;
	
	/**
	 * When false, saves and deletes skip the incremental clustering updates entirely.
	 */
	boolean mIsClusteringEnabled;


	/**
	 * Builds the mapper on the same database so both work on one connection; clustering starts
	 * enabled.
	 */
	public SqlMapObjectStore(IDatabase database) throws Exception {
		mDatabase = database;
		mMapObjectCache = new HashMap<UUID, Poi>();
		mMapObjectQueryCache = new HashMap<String, VectorNS<Poi>>();
		mTileCache = new Hashtable<>();
		mTileCacheClusterLevel = -1;
		
		mDatabaseMapper = new MapObjectSqlDatabaseMapperV2(database);
		mIsClusteringEnabled = true;
	}
	
	public boolean isClusteringEnabled() {
		return mIsClusteringEnabled;
	}
	
	public void setClusteringEnabled(boolean clusteringEnabled) {
		mIsClusteringEnabled = clusteringEnabled;
	}

	public IDatabase getDatabase()
	{
		return mDatabase;
	}
	
	/**
	 * Empty or null tile results are never cached, so empty tiles are queried again each time. A
	 * change of cluster level or category filter discards every cached tile first. When 8 tiles
	 * are held, the key returned first by the Hashtable enumeration is evicted, which is not
	 * necessarily the oldest tile.
	 */
	public void cacheTile(int clusterLevel, long clusterAddress, VectorNS<Poi> pois, VectorNS<Integer> categories)
	{
		if (pois == null || pois.size() == 0) {
			return;
		}
		if (clusterLevel != mTileCacheClusterLevel || !CollectionHelper.areEquals(categories, mMapObjectQueryCacheCategories)) {
			mTileCache.clear();
			mTileCacheClusterLevel = clusterLevel;
			mMapObjectQueryCacheCategories = categories;
		}

		if (mTileCache.size() >= 8) {
			mTileCache.remove(mTileCache.keys().nextElement());
		}
		mTileCache.put(clusterAddress, pois);
	}

	/**
	 * Returns null on a miss, including whenever the level or category filter differs from what
	 * the cache was filled with.
	 */
	public VectorNS<Poi> getCachedTile(int clusterLevel, long clusterAddress, VectorNS<Integer> categories) {
		VectorNS<Poi> cachedPois = null;
		if (mTileCacheClusterLevel == clusterLevel && CollectionHelper.areEquals(categories, mMapObjectQueryCacheCategories )) {
			cachedPois = mTileCache.get(clusterAddress);
		}
		return cachedPois;
	}


	/**
	 * Exceptions are printed and swallowed, so callers cannot tell whether a transaction was
	 * actually opened.
	 */
	public void beginTransaction() {
		if (mDatabase != null) {
			try {
				mDatabase.beginTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void endTransaction() {
		if (mDatabase != null) {
			try {
				mDatabase.endTransaction(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void clearMapObjectQueryCache() {
		mMapObjectQueryCache.clear();
	}
	
	/**
	 * Stores a separate vector holding the same Poi objects, so later additions to the caller's
	 * list do not change the cached result.
	 */
	public void cacheMapObjectQuery(String sql, VectorNS<Poi> mapObjects) {
		clearMapObjectQueryCache();
		VectorNS<Poi> cachedMapObjects = new VectorNS<Poi>();
		cachedMapObjects.addAll(mapObjects);
		mMapObjectQueryCache.put(sql, cachedMapObjects);
	}

	/**
	 * Persists every cached object in one wrapped transaction without triggering clustering again,
	 * then empties the cache; clustering code calls this before and after each update.
	 */
	public void clearMapObjectCache() throws Exception {
		saveOrUpdateMapObjects(mMapObjectCache.values(), true, false);
		mMapObjectCache.clear();	
	}
	
	public void addToMapObjectCache(Poi mapObject) {
		if (mapObject != null) {
			mMapObjectCache.put(mapObject.getUuid(), mapObject);
		}
	}

	public boolean hasClusterCache() {
		return mDatabaseMapper != null ? mDatabaseMapper.hasClusterCache() : false;
	}

	@Override
	public MapObject getMapObject(UUID uuid) {
		return getMapObject(uuid, false);
	}

	/**
	 * Looks in the write-back cache first so unsaved clustering changes are visible; a null uuid
	 * returns null. With caching requested, the loaded object is cast to Poi and cached, so
	 * clustering code that edits it later gets it written on the next flush.
	 */
	public MapObject getMapObject(UUID uuid, boolean cacheMapObject) {
		MapObject mapObject = null;
		if (uuid != null) {
			mapObject = mMapObjectCache.get(uuid);
			if (mapObject == null && mDatabaseMapper != null) {
				mapObject = mDatabaseMapper.getMapObject(uuid, this);
				if (cacheMapObject) {
					addToMapObjectCache((Poi)mapObject);
				}
			}
		}
		return mapObject;
	}
	
	@Override
	public VectorNS<MapObject> getMapObjects(int clusterLevel, BoundingBox boundingBox, boolean keepAllObjectsInOverlappingClusters) {
		VectorNS<MapObject> mapObjects = new VectorNS<MapObject>();
		addPois(mapObjects.<Poi>toType(), clusterLevel, boundingBox, null, keepAllObjectsInOverlappingClusters);
		return mapObjects;
	}

	@Override
	public VectorNS<MapObject> getMapObjects(int clusterLevel, BoundingBox boundingBox, VectorNS<Integer> categories) {
		VectorNS<MapObject> mapObjects = new VectorNS<MapObject>();
		addPois(mapObjects.<Poi>toType(), clusterLevel, boundingBox, categories, true);
		return mapObjects;
	}

	/**
	 * Overload chain: this form enables cluster-address queries, the next picks the cluster cache
	 * when the mapper has one, the next adds the loadPartially setting, and the last does the
	 * work.
	 */
	public void addPois(VectorNS<Poi> mapObjects, int clusterLevel, BoundingBox boundingBox, VectorNS<Integer> categories, boolean keepAllObjectsInOverlappingClusters) {
		addPois(mapObjects, clusterLevel, boundingBox, categories, keepAllObjectsInOverlappingClusters, true);
	}

	/**
	 * Benchmark run: the margin doubles each of 11 iterations, but only iteration 6 queries, when
	 * the margin has grown from 0.0125 to 0.0125 × 2^6 = 0.8. It runs 8 repetitions at an
	 * automatically chosen level with the cluster cache forced on. Timings from repetition 0 are
	 * reset to leave warm-up out.
	 */
	public void benchmark() {
		Coordinate center = new Coordinate(48.180863, 16.263474, 0);
		double margin = 0.0125;
		VectorNS<Poi> mapObjects = new VectorNS<>();
		System.out.println(" ");
		System.out.println(" ");
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>> start query test on " + mDatabase.getDbFilename());

		VectorNS<Integer> categories = new VectorNS<>();
		categories.addElement(OsmCategories.getInstance().NATURAL_PEAK.getCategory());
		categories.addElement(OsmCategories.getInstance().TOURISM_ALPINE_HUT.getCategory());
		categories.addElement(OsmCategories.getInstance().PLACE_CITY.getCategory());
		categories.addElement(OsmCategories.getInstance().PLACE_TOWN.getCategory());
		categories.addElement(OsmCategories.getInstance().PLACE_VILLAGE.getCategory());

		int maxIterations = 11;
		for (int i = 0; i < maxIterations; i++) {
			if (i == 6) {
				timeQuery = 0;
				timeRead = 0;
				timeInstantiate = 0;
				timeCoordinate = 0;
				BoundingBox bb = new BoundingBox(center, margin);
				int reps = 8;
				for (int rep = 0; rep < reps; rep++) {
					System.out.println("iteration " + (i+1) + "." + rep + "/" + maxIterations);
					addPois(mapObjects, -1, bb, categories, true, true, true, true);
					mapObjects.clear();
					if (rep == 0) {
						timeQuery = 0;
						timeRead = 0;
						timeInstantiate = 0;
						timeCoordinate = 0;
					}
				}
				timeQuery /= reps;
				timeRead /= reps;
				timeInstantiate /= reps;
				timeCoordinate /= reps;
				System.out.println(">>> query: " + timeQuery + "ms, read: " + timeRead + "ms, instantiate: " + timeInstantiate + "ms, coord: " + timeCoordinate + "ms, all: " + (timeQuery+timeRead+timeInstantiate) + "ms");
			}
			margin *= 2;
			System.out.println(" ");
		}
	}

	public void addPois(VectorNS<Poi> mapObjects, int clusterLevel, BoundingBox boundingBox, VectorNS<Integer> categories, boolean keepAllObjectsInOverlappingClusters, boolean useClusters) {
		addPois(mapObjects, clusterLevel, boundingBox, categories, keepAllObjectsInOverlappingClusters, useClusters, hasClusterCache());
	}

	public void addPois(VectorNS<Poi> mapObjects, int clusterLevel, BoundingBox boundingBox, VectorNS<Integer> categories, boolean keepAllObjectsInOverlappingClusters, boolean useClusters, boolean useClusterCache) {
		addPois(mapObjects, clusterLevel, boundingBox, categories, keepAllObjectsInOverlappingClusters, useClusters, useClusterCache, loadPartially);
	}

	/**
	 * Appends results to mapObjects rather than replacing them. A non-null but empty category list
	 * means no category matches and returns nothing, while null means no category filter. Any
	 * exception is printed and swallowed, so mapObjects may hold partial results.
	 */
	public void addPois(VectorNS<Poi> mapObjects, int clusterLevel, BoundingBox boundingBox, VectorNS<Integer> categories, boolean keepAllObjectsInOverlappingClusters, boolean useClusters, boolean useClusterCache, boolean loadPartially) {
		boolean log = false;
		if (categories != null && categories.size() == 0) {
			return;
		}
		if (neverUseClustercache) {
			useClusterCache = false;
		}
		if (mDatabase != null && mDatabaseMapper != null) {
			try {
				long start = System.currentTimeMillis();

				// A negative level asks ClusterAddressCalculator for the level that suits the size
				// of the bounding box.
				if (clusterLevel < 0) {
					clusterLevel = ClusterAddressCalculator.getOptimalClusterLevelFor(boundingBox);
				}
				// Cluster-cache path: each address set covers mAddressRange + 1 consecutive
				// addresses per start value. For example, start 100 with range 2 reads tiles 100,
				// 101 and 102, each from the tile cache or else from the stored blob cache.
				if (useClusterCache) {
					VectorNS<ClusterAddressSet> clusterAddresses = ClusterAddressCalculator.calculateClusterAddressesForRangeWithOverflow(clusterLevel, boundingBox);
					for (ClusterAddressSet clusterAddressSet : clusterAddresses) {
						for (long clusterAddressStart : clusterAddressSet.mAddressStartValues) {
							long clusterAddress = clusterAddressStart;
							for (int range = clusterAddressSet.mAddressRange; range >= 0; range--) {
								int poisBefore = mapObjects.size();
								long cacheReadStart = System.currentTimeMillis();
								VectorNS<Poi> cachedPois = getCachedTile(clusterLevel, clusterAddress, categories);
								if (cachedPois != null) {
									mapObjects.insertElements(cachedPois);
								} else {
									VectorNS<Poi> tilePois = new VectorNS<Poi>();
									mDatabaseMapper.addMapObjectsFromDbBlobCache(tilePois, clusterLevel, clusterAddress, categories, this);
									mapObjects.insertElements(tilePois);
									cacheTile(clusterLevel, clusterAddress, tilePois, categories);
								}
								long cacheReadEnd = System.currentTimeMillis();
								if (log) System.out.println(mDatabase.getDbFilename() + ": reading cluster cache for cluster " + clusterLevel + "/" + clusterAddress + ": " + (cacheReadEnd-cacheReadStart) + "ms, read pois: " + (mapObjects.size()-poisBefore) + (cachedPois != null ? " using tile cache" : ""));
								clusterAddress++;
							}
						}
					}
				} else {
					// Only queries into an empty list are cached; otherwise the cached entry would
					// also hold whatever the caller had already put in the list.
					boolean cacheQuery = (mapObjects.size() == 0);
					if (useClusters) {
						VectorNS<ClusterAddressSet> clusterAddresses = ClusterAddressCalculator.calculateClusterAddressesForRangeWithOverflow(clusterLevel, boundingBox);
						// The key captures level, address ranges and categories, so any of them
						// changing misses the one-entry query cache.
						String queryKey = clusterLevel + SqlHelper.betweenClusterAddressFragment("ClusterAddresses", clusterAddresses) + SqlHelper.inFragment("Categories", categories);
						VectorNS<Poi> cachedQueryPois = mMapObjectQueryCache.get(queryKey);
						if (cachedQueryPois != null) {
							mapObjects.addAll(cachedQueryPois);
						} else {
							mDatabaseMapper.addMapObjectsFromPointIndex(mapObjects, clusterLevel, clusterAddresses, categories, loadPartially, this);
							if (cacheQuery) {
								cacheMapObjectQuery(queryKey, mapObjects);
							}
						}
					} else {
						// The bounding-box path keys on the box's string form, so two boxes whose
						// toString values match share an entry.
						String queryKey = clusterLevel + "_BoundingBox_" + boundingBox.toString() + SqlHelper.inFragment("Categories", categories);
						VectorNS<Poi> cachedQueryPois = mMapObjectQueryCache.get(queryKey);
						if (cachedQueryPois != null) {
							mapObjects.addAll(cachedQueryPois);
						} else {
							mDatabaseMapper.addMapObjectsFromPointIndex(mapObjects, clusterLevel, boundingBox, categories, loadPartially, this);
							if (cacheQuery) {
								cacheMapObjectQuery(queryKey, mapObjects);
							}
						}
					}
				}
				long end = System.currentTimeMillis();
				if (log) System.out.println(mDatabase.getDbFilename() + ": executing query took: " + (end-start) + "ms, read pois: " + mapObjects.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Splits the input on spaces and appends a wildcard to each part, joined by single spaces; for
	 * example "alpine hut" becomes "alpine* hut*".
	 */
	private String createSearchPattern(String str) {
		StringBuilder sb = new StringBuilder();
		char delim = 32;
		String[] parts = StringHelper.split(str, delim, 10);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(" ");
			}
			sb.append(parts[i]).append("*");
		}
		return sb.toString();
	}

	/**
	 * The mapper's text search results are re-ordered by PoiSorter using the search center and the
	 * raw pattern with any asterisks removed.
	 */
	@Override
	public VectorNS<MapObject> getMapObjects(String searchPattern, Coordinate searchCenter, int limit) {
		VectorNS<MapObject> mapObjects = mDatabaseMapper.getMapObjects(createSearchPattern(searchPattern), limit, searchCenter, this);
		
		PoiSorter sorter = new PoiSorter();
		String searchTerm = searchPattern.replace("*", "");
		mapObjects = sorter.sort(mapObjects, searchCenter, searchTerm);
		
		return mapObjects;
	}
	

	@Override
	public void saveOrUpdateMapObject(Poi mapObject) throws Exception {
		saveOrUpdateMapObject(mapObject, true);
	}
	
	/**
	 * Any save clears the query cache so stale query results are not served. The stored-in-db and
	 * position-dirty flags are read before the mapper writes, so the clustering choice reflects
	 * the state before this save. A new object is only added to clustering; a stored object that
	 * moved is first removed and then added again; a stored object that did not move leaves
	 * clustering untouched. With a null database both flags stay false, so clustering still treats
	 * the object as new.
	 */
	public void saveOrUpdateMapObject(Poi mapObject, boolean updateClustering) throws Exception {
		clearMapObjectQueryCache();
		boolean isStoredInDb = false, isPositionDirty = false;
		Coordinate oldCoord = null;
		
		if (mDatabase != null) {
			mDatabase.beginTransaction();
		}
		if (mDatabaseMapper != null && mDatabase != null) {
			isStoredInDb = mapObject.isAlreadyStoredInDatabase();
			isPositionDirty = mapObject.isPositionDirty();
			mDatabaseMapper.saveOrUpdateMapObject(mapObject);
		}
		if (updateClustering && (isPositionDirty || !isStoredInDb)) {
			if (isStoredInDb && isPositionDirty) {
				updateClusteringRemovingPoi(mapObject);
			}
			updateClusteringAddingPoi(mapObject);
		}
		if (mDatabase != null) {
			mDatabase.endTransaction(true);
		}

	}

	@Override
	public void saveOrUpdateMapObjects(Iterable<Poi> mapObjects) throws Exception {
		saveOrUpdateMapObjects(mapObjects, true);
	}
	public void saveOrUpdateMapObjects(Iterable<Poi> mapObjects, boolean wrapInTransaction) throws Exception {
		saveOrUpdateMapObjects(mapObjects, wrapInTransaction, true);
	}
	/**
	 * The outer transaction only wraps the loop; each single save still opens and ends its own
	 * transaction inside it.
	 */
	public void saveOrUpdateMapObjects(Iterable<Poi> mapObjects, boolean wrapInTransaction, boolean updateClustering) throws Exception {
		if (mDatabase != null && mapObjects != null) {
			if (wrapInTransaction) {
				mDatabase.beginTransaction();
			}
			for (Poi mapObject : mapObjects) {
				saveOrUpdateMapObject(mapObject, updateClustering);
			}
			if (wrapInTransaction) {
				mDatabase.endTransaction(true);
			}
		}		
	}

	@Override
	public void deleteMapObject(MapObject mapObject) throws Exception {
		deleteMapObject(mapObject, true);
	}
	
	/**
	 * Loads the cluster's children and recurses into nested clusters before deleting each child,
	 * so the deepest descendants are removed first.
	 */
	private void deletePoiClusterChilds(PoiCluster cluster, boolean updateClustering, boolean wrapInTransaction) throws Exception { 
		if (cluster != null && mDatabase != null && mDatabaseMapper != null) {
			mDatabase.beginTransaction();
			cluster.loadChildren(false);
			for (MapObject poi : cluster.getDirectChilds()) {
				if (poi.getType() == MetaType.POICLUSTER) {
					deletePoiClusterChilds((PoiCluster)poi, updateClustering, false);
				}
				mDatabaseMapper.deleteMapObject(poi);
			}
			mDatabase.endTransaction(true);
		}		
	}

	public void deleteMapObject(MapObject mapObject, boolean updateClustering) throws Exception {
		deleteMapObject(mapObject, updateClustering, true);
	}
	/**
	 * Descendants of a cluster are deleted first unless recursion is switched off; dissolving a
	 * cluster during clustering switches it off so its remaining child survives. The stored flag
	 * is read before deletion because only objects that were in the database need removing from
	 * clustering. The UUID is dropped from the write-back cache even without a mapper, so a later
	 * flush cannot write the object back.
	 */
	public void deleteMapObject(MapObject mapObject, boolean updateClustering, boolean deleteClusterChildsRecursively) throws Exception {
		clearMapObjectQueryCache();
		if (mDatabaseMapper != null) {
			if (deleteClusterChildsRecursively && mapObject.getType() == MetaType.POICLUSTER) {
				deletePoiClusterChilds((PoiCluster)mapObject, updateClustering, true);
			}
			boolean wasStoredInDb = mapObject.isAlreadyStoredInDatabase();
			mDatabaseMapper.deleteMapObject(mapObject);
			if (updateClustering && wasStoredInDb && (mapObject.getType() == MetaType.POI || mapObject.getType() == MetaType.POICLUSTER)) {
				updateClusteringRemovingPoi(mapObject);
			}
		}
		mMapObjectCache.remove(mapObject.getUuid());
		
	}

	@Override
	public void deleteMapObjects(Iterable<Poi> mapObjects) throws Exception {
		deleteMapObjects(mapObjects, true);
	}
	public void deleteMapObjects(Iterable<Poi> mapObjects, boolean wrapInTransaction) throws Exception {
		deleteMapObjects(mapObjects, wrapInTransaction, true);
	}
	public void deleteMapObjects(Iterable<Poi> mapObjects, boolean wrapInTransaction, boolean updateClustering) throws Exception {
		if (mDatabase != null) {
			if (wrapInTransaction) {
				mDatabase.beginTransaction();
			}
			for (MapObject mapObject : mapObjects) {
				deleteMapObject(mapObject, updateClustering);
			}
			if (wrapInTransaction) {
				mDatabase.endTransaction(true);
			}
		}		
	}
	
	/**
	 * For every level from 0 to the maximum, loads the objects of each address set's start and
	 * range and saves them as one blob keyed by level and start address; empty ranges store
	 * nothing. Progress is printed per level.
	 */
	public void createDbBlobCache(BoundingBox boundingBox) {
		beginTransaction();
		mDatabaseMapper.createDbBlobTables();
		for (int clusterLevel = 0; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
			VectorNS<ClusterAddressSet> clusterAddresses = ClusterAddressCalculator.calculateClusterAddressesForRangeWithOverflow(clusterLevel, boundingBox);
			VectorNS<Poi> pois = new VectorNS<>();
			for (ClusterAddressSet clusterAddressSet : clusterAddresses) {
				for (long clusterAddressStart : clusterAddressSet.mAddressStartValues) {
					pois.clear();
					mDatabaseMapper.addMapObjects(pois, clusterLevel, clusterAddressStart, clusterAddressSet.mAddressRange, this);
					if (pois.size() > 0) {
						mDatabaseMapper.saveDbBlobClusterCache(clusterLevel, clusterAddressStart, pois);
					}
				}
			}
			System.out.println("Cluster level " + clusterLevel);
		}
		endTransaction();
	}

	@Override
	public IMapObjectReader getMapObjectReader() {
		return this;
	}

	@Override
	public IMapObjectWriter getMapObjectWriter() {
		return this;
	}
	
	/**
	 * The open check also needs the handle, so a null database counts as closed and close does
	 * nothing.
	 */
	private boolean isDbOpen() throws Exception {
		return mDatabase != null && mDatabase.isOpen();
	}

	@Override
	public void close() throws Exception {
		if (isDbOpen()) {
			mDatabase.close();
		}
	}
	
	/**
	 * Expands the area by the level's cluster distance on every side, so existing objects just
	 * outside it can still merge with new points near the edge. Existing objects visible at the
	 * level are loaded with a plain bounding-box query and seeded into the strategy without
	 * checks; change tracking is then switched on, so only the new points' merges are reported.
	 * Added or updated objects get an index for this level, merged ones are hidden from this level
	 * upward, and both are saved without a transaction or incremental clustering.
	 */
	public void updateClusterLevelAreaWithPois(int clusterLevel, BoundingBox boundingBox, VectorNS<Poi> pois, ClusterStrategyGreedy clusterStrategy, boolean updateHigherClusterLevels) throws Exception {
		if (pois != null && pois.size() > 0) {
			int curClusterLevel = clusterLevel;
			double clusterDistance = ClusterAddressCalculator.ClusterDistanceForLevel[clusterLevel];
			BoundingBox boundingBoxL1 = BoundingBox.withLatStartEndLonStartEnd(
					boundingBox.getLatStart() - clusterDistance, boundingBox.getLatEnd() + clusterDistance,
					boundingBox.getLonStart() - clusterDistance, boundingBox.getLonEnd() + clusterDistance);
			VectorNS<Poi> existingClustersAndPois = new VectorNS<>();
			addPois(existingClustersAndPois, clusterLevel, boundingBoxL1, null, false, false, false, false);
			clusterStrategy.startClusteringWith(clusterDistance);
			clusterStrategy.addPoisWithoutClusterCheck(existingClustersAndPois);
			clusterStrategy.setTrackingChanges(true);
			clusterStrategy.addPoisWithClusterCheck(pois, true, true, clusterLevel);
			Collection<Poi> addedOrUpdatedPois = clusterStrategy.getAddedOrUpdatedPois();
			Collection<Poi> removedPois = clusterStrategy.getMergedPois();
			for (Poi poi : addedOrUpdatedPois) {
				poi.updateClusterIndexForLevelWithPosition(curClusterLevel);
			}
			for (MapObject poi : removedPois) {
				poi.hideMapObjectFromClusterLevelAndAbove(curClusterLevel);
			}
			saveOrUpdateMapObjects(addedOrUpdatedPois, false, false);
			saveOrUpdateMapObjects(removedPois, false, false);
		}
	}

	@Override
	public void performClustering() throws Exception {
		mDatabase.beginTransaction();
		mDatabaseMapper.deleteAllClusters();
		mDatabaseMapper.setPoiVisibilityToLevel0();
		int poiCount = mDatabaseMapper.getPoiCount();
		int steps = Math.max(1, poiCount / 500);
		ClusterStrategyGreedy clusterStrategy = new ClusterStrategyGreedy();
		clusterStrategy.setCheckForDuplicates(true);
		for (int clusterLevel = 1; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
			VectorNS<Poi> pois = new VectorNS<>();
			double clusterDistance = ClusterAddressCalculator.ClusterDistanceForLevel[clusterLevel];
			double stepWidth = 180.0 / steps;
			clusterDistance = 0;
			// Each tile ends 0.000001 degrees short of the next start so neighbouring tiles do not
			// both include points on their shared edge.
			BoundingBox boundingBoxL0 = BoundingBox.withLatStartEndLonStartEnd(-90.0, -90.0+stepWidth -0.000001, -180, -180+stepWidth-0.000001);
			int tile = 1;
			// Only used for the progress message; with 90° tiles it gives 64800 / 8100 = 8,
			// matching the tiles actually visited.
			int stepsOverall = (int)(64800 / (stepWidth*stepWidth));
			while (boundingBoxL0.getLatStart() < 90) {
				while (boundingBoxL0.getLonStart() < 180) {
					System.out.println("clustering level " + clusterLevel + ", processing tile " + tile + "/" + stepsOverall);
					tile++;

					addPois(pois, clusterLevel-1, boundingBoxL0, null, false, false, false, false);
					updateClusterLevelAreaWithPois(clusterLevel, boundingBoxL0, pois, clusterStrategy, false);
					boundingBoxL0.move(0, stepWidth);
					pois.removeAllElements();
				}
				boundingBoxL0.move(stepWidth, 0);
				// After a row, the box moves up one step and its longitude resets to -180 for the
				// next row.
				boundingBoxL0.setLonStart(-180);
				boundingBoxL0.setLonEnd(-180+stepWidth -0.000001);
			}
			steps = Math.max(1, steps / 16);
		}
		mDatabase.endTransaction(true);
	}
	
	/**
	 * Refreshes the name of the cluster and of each ancestor, loading each into the write-back
	 * cache so the changes get flushed; the walk ends when the parent id is null, since
	 * getMapObject returns null for a null uuid.
	 */
	private void updateNameAndParents(PoiCluster poiCluster) {
		while(poiCluster != null) {
			poiCluster.updateName(true);
			poiCluster = (PoiCluster)getMapObject(poiCluster.getParentId(), true);
		}
	}
	
	/**
	 * Adds the change to the overall child count of every ancestor, but not to the starting object
	 * itself. For example, a point in cluster A inside cluster B with +1 raises A and B by one
	 * each. The walk stops at a missing parent.
	 */
	private void modifyParentChildCount(MapObject poi, int parentChildCountChange) {
		while (poi != null && poi.getParentId() != null) {
			PoiCluster parent = (PoiCluster)getMapObject(poi.getParentId(), true);
			if (parent == null) {
				break;
			}
			parent.addOverallChildCount(parentChildCountChange);
			poi = parent;
		}
	}

	private void updateClusteringAddingPoi(Poi poi) throws Exception {
		updateClusteringAddingPoi(poi, 0);
	}

	/**
	 * The cache is flushed first so the neighbourhood queries read the latest stored state. Levels
	 * are then tried upward from poiClusterLevel + 1 until the point joins or forms a cluster. The
	 * final flush writes every object changed along the way.
	 */
	private void updateClusteringAddingPoi(Poi poi, int poiClusterLevel) throws Exception {
		if (mIsClusteringEnabled == false) {
			return;
		}
		log("\n>update clustering adding poi: " + poi + " at clusterlevel: " + poiClusterLevel);
		clearMapObjectCache();
		VectorNS<Poi> surroundingPois = new VectorNS<Poi>();
		for (int clusterLevel = poiClusterLevel+1; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
			log("   cluster level " + clusterLevel + ": ");
			double clusterDistance = ClusterAddressCalculator.ClusterDistanceForLevel[clusterLevel];
			BoundingBox boundingBox = new BoundingBox(poi.getPosition().getCoordinate(), clusterDistance);
			surroundingPois.clear();
			addPois(surroundingPois, clusterLevel, boundingBox, null, false, false, false, false);
			// Looks for the closest object within the level's cluster distance among those visible
			// at this level.
			Poi nearestPoi = PoiGrid.getNearestPoi(poi, surroundingPois, clusterDistance, true);

			// Case A: nothing nearby, so the point stays visible at this level and the search
			// continues one level higher.
			if (nearestPoi == null) {
				poi.updateClusterIndexForLevelWithPosition(clusterLevel);
				addToMapObjectCache(poi);
				log("A: no pois within range, just updating cluster index.");
			} else {
				// Case B: the nearest object is a cluster that is not visible one level below, so
				// it begins at this level and the point can join it. The child count is raised
				// only if the point was not already a direct child, so a repeated add does not
				// count twice.
				if (nearestPoi.getType() == MetaType.POICLUSTER && nearestPoi.getClusterIndexForLevel(clusterLevel-1) < 0) {
					PoiCluster cluster = (PoiCluster)nearestPoi;
					log("B: merging with nearby poi cluster: " + cluster, cluster);
					boolean poiWasAlreadyChild = cluster.getDirectChildIds() != null && cluster.getDirectChildIds().contains(poi.getUuid());
					cluster.addDirectChild(poi, true);
					poi.hideMapObjectFromClusterLevelAndAbove(clusterLevel);
					if (!poiWasAlreadyChild) {
						modifyParentChildCount(poi, 1);
					}
					addToMapObjectCache(poi);
					addToMapObjectCache(cluster);
					updateNameAndParents(cluster);
					log("    merged cluster: " + cluster, cluster);
				} else {
					// Case C: the nearest object is a plain point or a cluster already visible
					// below, so a new cluster is formed from it and the new point. If the nearest
					// object had a parent, the new cluster replaces it in that parent.
					PoiCluster newCluster = new PoiCluster();
					UUID nearestPoiParentId = nearestPoi.getParentId();

					log("C creating new cluster and merging with nearby poi/cluster: " + nearestPoi, nearestPoi);

					if (nearestPoiParentId != null) {
						PoiCluster parentCluster = (PoiCluster)getMapObject(nearestPoiParentId, true);
						log("   C1 nearest poi has a parent => replace nearby poi with newly created cluster and update child counts");
						log("   parent cluster before modification: " + parentCluster, parentCluster);

						if (parentCluster != null) {
							parentCluster.removeDirectChild(nearestPoi);
							newCluster.addDirectChild(nearestPoi, true);
							newCluster.addDirectChild(poi, true);
							newCluster.updateName();
							parentCluster.addDirectChild(newCluster);
							addToMapObjectCache(parentCluster);
							// Propagates the one newly added point to the parent's ancestors.
							modifyParentChildCount(parentCluster, 1);
						}
						newCluster.setParentId(nearestPoiParentId);
						log("   parent cluster after modification: " + parentCluster, parentCluster);
					} else {
						newCluster.addDirectChild(nearestPoi, true);
						newCluster.addDirectChild(poi, true);
						log("   C2 nearest poi has no parent => just add the POIs to the new cluster");
					}
					
					// update cluster index for current and all higher levels
					for (int clusterLevelTmp = clusterLevel; clusterLevelTmp <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevelTmp++) {
						// The new cluster takes over the nearest object's visibility, so it gets
						// an index at each level from here up to where that object stops being
						// visible.
						if (nearestPoi.getClusterIndexForLevel(clusterLevelTmp) < 0) {
							break;
						}
						newCluster.updateClusterIndexForLevelWithPosition(clusterLevelTmp);
					}
					nearestPoi.hideMapObjectFromClusterLevelAndAbove(clusterLevel);
					poi.hideMapObjectFromClusterLevelAndAbove(clusterLevel);

					addToMapObjectCache(poi);
					addToMapObjectCache(nearestPoi);
					addToMapObjectCache(newCluster);
					
					updateNameAndParents(newCluster);
					
					log("   resulting new cluster: " + newCluster, newCluster);
				}
				// Once the point is inside a cluster, higher levels are handled by that cluster,
				// so no higher level is searched.
				break;
			}
		}
		clearMapObjectCache();
	}
	
	/**
	 * Starts one level above the object's first visible level; a first visible level below 0
	 * leaves clusterLevel at 0 or less and counts as invalid visibility. The object is removed
	 * from its parent cluster, and the parent's ancestors are decremented and renamed. Both ends
	 * flush the write-back cache, as in the adding path.
	 */
	private void updateClusteringRemovingPoi(MapObject poi) throws Exception {
		if (mIsClusteringEnabled == false) {
			return;
		}
		log("\n>update clustering removing poi: " + poi);
		clearMapObjectCache();
		int clusterLevel = poi.getFirstVisibleClusterLevel() + 1;
		log("first visible cluster level: " + (clusterLevel-1));
		if (clusterLevel > 0) {
			PoiCluster parentCluster = (PoiCluster)getMapObject(poi.getParentId(), true);
			if (parentCluster != null) {
				log("parent cluster before modification: " + parentCluster, parentCluster);
				parentCluster.removeDirectChild(poi, true);
				// A cluster left with one child is dissolved. The child takes over every level
				// from clusterLevel up where the cluster was visible, the cluster is deleted
				// without clustering or recursive child deletion, and the child moves up to the
				// grandparent. The ancestor counts are lowered before the grandparent link is
				// removed, so the walk still reaches the grandparent.
				if (parentCluster.getDirectChildCount() == 1) {
					Poi singleChild = (Poi)getMapObject(parentCluster.getDirectChildIds().iterator().next(), true);
					PoiCluster parentParentCluster = (PoiCluster)getMapObject(parentCluster.getParentId(), true);
					
					modifyParentChildCount(parentCluster, -1);
					if (parentParentCluster != null) {
						parentParentCluster.removeDirectChild(parentCluster);
					}
					parentCluster.removeDirectChild(singleChild, true);
					
					for (int clusterLevelVisibility = clusterLevel; clusterLevelVisibility <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevelVisibility++) {
						if (parentCluster.getClusterIndexForLevel(clusterLevelVisibility) >= 0) {
							singleChild.updateClusterIndexForLevelWithPosition(clusterLevelVisibility);
						}
					}
					
					deleteMapObject(parentCluster, false, false);
					if (parentParentCluster != null) {
						parentParentCluster.addDirectChild(singleChild, true);
						addToMapObjectCache(parentParentCluster);
						addToMapObjectCache(singleChild);
						updateNameAndParents(parentParentCluster);
					}
				} else {
					modifyParentChildCount(parentCluster, -1);
					addToMapObjectCache(parentCluster);
					updateNameAndParents(parentCluster);
				}
				log("parent cluster after modification: " + parentCluster, parentCluster);
			}
		} else {
			log("invalid map object visibility!");
		}
		clearMapObjectCache();
	}
	
	/**
	 * Checks one object and, for a valid cluster, its subtree. A point must have no direct
	 * children, an overall count of 1, visibility at level 0 and an existing parent if it has one.
	 * A cluster needs at least 2 child points, no visibility at level 0, an overall count equal to
	 * its collected child points and at least its direct count, no duplicate children, and
	 * matching parent links. visitedUuids spans the whole run, so an object reached twice fails;
	 * types other than point or cluster pass.
	 */
	private boolean validateMapObject(MapObject mapObject, HashSet<UUID> visitedUuids) {
		if (mapObject.getType() == MetaType.POI) {
			MapObject poi = mapObject;
			if (poi.getDirectChildCount() != 0 || poi.getOverallChildCount() != 1 || poi.getClusterIndexForLevel(0) < 0) { 
				log("Invalid poi: " + poi);
				return false;
			}
			if (poi.getParentId() != null) {
				PoiCluster cluster = (PoiCluster)getMapObject(poi.getParentId());
				if (cluster == null) {
					log("Parent of poi is missing in db or not a cluster: " + poi);
					return false;
				}
			}
			if (visitedUuids.contains(poi.getUuid())) {
				log("Poi is child of multiple elements: " + poi);
				return false;
			}
			visitedUuids.add(poi.getUuid());
		} else if (mapObject.getType() == MetaType.POICLUSTER) {
			PoiCluster poiCluster = (PoiCluster)mapObject;
			VectorNS<Poi> childPois = poiCluster.getChildPois(Integer.MAX_VALUE);
			boolean isValid = true;
			if (poiCluster.getOverallChildCount() <= 1 ||childPois.size() <= 1) { 
				log("poi cluster has less than 2 children");
				isValid = false;
			}

			if (poiCluster.getClusterIndexForLevel(0) >= 0) {
				log("poi cluster visible on level 0: " + poiCluster);
				isValid = false;
			}

			isValid &= (poiCluster.getOverallChildCount() == childPois.size());
			if (poiCluster.getOverallChildCount() != childPois.size()) { 
				log("poiCluster.getOverallChildCount()  == childPois.size(): " + poiCluster.getOverallChildCount() + ", " + childPois.size());
			}
			isValid &= (poiCluster.getOverallChildCount() >= poiCluster.getDirectChildCount());
			if (poiCluster.getOverallChildCount() < poiCluster.getDirectChildCount()) { 
				log("poiCluster.getOverallChildCount() >= poiCluster.getDirectChildCount()");
			}
			isValid &= (poiCluster.getDirectChildCount() == poiCluster.getDirectChildIds().size());
			if (poiCluster.getDirectChildCount() != poiCluster.getDirectChildIds().size()) { 
				log("poiCluster.getOverallChildCount() >= poiCluster.getDirectChildCount()");
			}
			
			// Pairwise comparison of all child points, stopping at the first duplicate UUID found.
			for (int i = 0; i < childPois.size(); i++) {
				MapObject firstPoi = childPois.elementAt(i);
				for (int j = i+1; j < childPois.size(); j++) {
					MapObject secondPoi = childPois.elementAt(j);
					if (firstPoi.getUuid().equals(secondPoi.getUuid())) {
						log("Double included Poi:\n" + firstPoi + " and \n" + secondPoi);
						isValid = false;
						break;
					}
				}
				if (!isValid) {
					break;
				}
			}
			
			VectorNS<Poi> directChildPois = new VectorNS<>();
			for (UUID uuid : poiCluster.getDirectChildIds()) {
				directChildPois.addElement((Poi)getMapObject(uuid));
			}
			for (MapObject directChildPoi : directChildPois) {
				if (!poiCluster.getUuid().equals(directChildPoi.getParentId())) {
					log("\ninvalid child parent relationship between \n   child: " + directChildPoi + "\n   parent: " + poiCluster);
					isValid = false;
					break;
				}
			}
			if (poiCluster.getParentId() != null) {
				MapObject parentObject = getMapObject(poiCluster.getParentId());
				if (parentObject == null) {
					isValid = false;
				}
			}
			if (visitedUuids.contains(poiCluster.getUuid())) {
				log("Poi cluster is child of multiple elements: " + poiCluster);
				return false;
			}
			visitedUuids.add(poiCluster.getUuid());
			// An invalid cluster is logged with its tree, and its children are not checked; a
			// valid one recurses into each direct child and fails as soon as one child fails.
			if (!isValid) {
				OnyxLogger.error("invalid state of Poi/Cluster detected: " + poiCluster);
				poiCluster.printTree();
			} else {
				for (MapObject childObject : directChildPois) {
					if (!validateMapObject(childObject, visitedUuids)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}				
		return true;

	}
	
	@Override
	public boolean validateObjectStoreIntegrity() throws Exception {
		boolean isValidated = true;
		log("");
		int poiCount = mDatabaseMapper.getPoiCount();
		int clusterLevel = ClusterAddressCalculator.getMaxClusterLevel();
		VectorNS<Poi> mapObjects = new VectorNS<>();
		int steps = Math.max(1, poiCount / 80000);
		double stepWidth = 180.0 / steps;
		BoundingBox boundingBoxL0 = BoundingBox.withLatStartEndLonStartEnd(-90.0, -90.0 + stepWidth - 0.000001, -180, -180 + stepWidth - 0.000001);
		HashSet<UUID> visitedUuids = new HashSet<>();
		while (boundingBoxL0.getLatStart() < 90) {
			while (boundingBoxL0.getLonStart() < 180) {
				// This overload does no cluster-address query but uses the cluster cache when the
				// mapper has one.
				addPois(mapObjects, clusterLevel, boundingBoxL0, null, false, false);
				for (MapObject mapObject : mapObjects) {
					if (mapObject instanceof Poi) {
						Poi poi = (Poi)mapObject;
					}
					if (!validateMapObject(mapObject, visitedUuids)) {
						isValidated = false;
					}
				}
				boundingBoxL0.move(0, stepWidth);
				mapObjects.removeAllElements();
			}
			boundingBoxL0.move(stepWidth, 0);
			boundingBoxL0.setLonStart(-180);
			boundingBoxL0.setLonEnd(-180+stepWidth -0.000001);
		}
		return isValidated;
	}
	
	private void log(String msg) {
		log(msg, null);
	}
	private void log(String msg, MapObject poi) {
	}

	public void createIndices() {
		mDatabaseMapper.createIndices();
	}
	public void dropIndices() {
		mDatabaseMapper.dropIndices();
	}
	public void rewritePoiTable(BoundingBox boundingBox) {
		mDatabaseMapper.rewritePoiTable(boundingBox, this);
	}

	@Override
	public HashSet<UUID> getDirectChildIds(UUID uuid) {
		return mDatabaseMapper.getDirectChildIds(uuid);
	}
	
	@Override
	public void loadCompletely(MapObject mapObject) {
		mDatabaseMapper.loadCompletely(mapObject);
	}
	
	@Override
	public void deletePoiClustersAndResetPoiVisibility() {
		mDatabaseMapper.deletePoiClustersAndResetPoiVisibility(this);		
	}

	@Override
	public void updateScheme(IMapObjectProcessor preUpdateFilter) throws Exception {
		if (mDatabaseMapper != null) {
			if (isClusteringEnabled()) {
				mDatabaseMapper.updateScheme(false, false, preUpdateFilter);
				performClustering();
			} else {
				mDatabaseMapper.updateScheme(true, false, preUpdateFilter);
			}
		}
	}

	@Override
	public boolean updateSchemeRequired() {
		return mDatabaseMapper != null ? mDatabaseMapper.updateSchemeRequired() : false;
	}

	/**
	 * When set, addPois never reads the cluster cache, whatever the caller asked for.
	 */
	private boolean neverUseClustercache;

	public boolean getNeverUseClustercache() {
		return neverUseClustercache;
	}

	public void setNeverUseClustercache(boolean neverUseClustercache) {
		this.neverUseClustercache = neverUseClustercache;
	}

	/**
	 * Default for the overloads of addPois that take no loadPartially argument; it is passed to
	 * the mapper's point-index queries.
	 */
	private boolean loadPartially = true;

	public boolean getLoadPartially() {
		return loadPartially;
	}

	public void setLoadPartially(boolean loadPartially) {
		this.loadPartially = loadPartially;
	}
}
