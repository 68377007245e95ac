package shared.onyx.mapobject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.log.OnyxLogger;
import shared.onyx.util.VectorNS;

/**
 * A POI that aggregates child POIs. Loaded children are kept in a map keyed by UUID. Child IDs may
 * be fetched from the source store on demand.
 */
public class PoiCluster extends Poi {

	public static final int NAME_MAX_LENGTH = 50;
	
	private HashMap<UUID, Poi> mChildPois;
	String mTemporaryNameCache;
	private int mChildCountChange;
	
	public PoiCluster() {
		super();
		
		mChildPois = new HashMap<UUID, Poi>();
		setType(MetaType.POICLUSTER);
		setOverallChildCount( 0 );
	}
	
	/**
	 * Create a POI. For parameter details @see MapObject(...)
	 */
	public PoiCluster(UUID uuid, UUID parentId, long[] clusterIndices, MetaType type, int category, 
					  String name, String propertiesAsJsonString, int overallChildCount, HashSet<UUID> childIds, GeoPoint position) {										  
		super(uuid, parentId, clusterIndices, type, category, name, propertiesAsJsonString, overallChildCount, childIds, position, DataSource.UNKNOWN, null);
		mChildPois = new HashMap<UUID, Poi>();	
	}
	
	public PoiCluster(PoiCluster poiCluster) {
		super(poiCluster);
		// The copy shares the same child map, so adding or removing children affects both
		// clusters.
		mChildPois = poiCluster.mChildPois;
	}
	
	/**
	 * Returns always false! PoiCluster is always a aggregator POI no matter if
	 * it contains only user POIs.
	 */
    @Override
    public boolean isUserPoi() {
	    return false;	
    }	

	/**
	 * Returns all direct (loaded) child POIs of this cluster.
	 */
	public Iterable<Poi> getDirectChilds() {
		return mChildPois != null ? mChildPois.values() : null;
	}

	@Override
	public HashSet<UUID> getDirectChildIds() {
		// An empty ID set also triggers a reload from the store.
		if ((mDirectChildIds == null || mDirectChildIds.size() == 0) && getSourceMapObjectStore() != null) {
			mDirectChildIds = getSourceMapObjectStore().getMapObjectReader().getDirectChildIds(getUuid());
		}
		
		return mDirectChildIds;
	}
	
	public int getChildCountChange() {
		return mChildCountChange;
	}
	
	public void addDirectChild(Poi poi) {
		addDirectChild( poi, false );
	}

	public void addDirectChild(Poi poi, boolean updateParentId) {
		if (poi != null) {
			mTemporaryNameCache = null;
			
			// Membership is checked before the ID is added, so adding a child again does not
			// increase the counts a second time.
			boolean poiIsAlreadyChild = getDirectChildIds() != null && getDirectChildIds().contains( poi.getUuid() );
				 
			mChildPois.put( poi.getUuid(), poi );
			addDirectChildId( poi.getUuid() );

			// The test runs before the count is raised, so the first child sets the category and
			// position. A later child with a different category changes the category to 0.
			if (getOverallChildCount() < 1) {
				setCategory(poi.getCategory());
				setPosition(poi.getPosition());
			} 
			else if (getCategory() != poi.getCategory()) {
				// Mixing POI categories => Set category to 0
				setCategory( 0 );
			}

			if (!poiIsAlreadyChild) {
				mChildCountChange += poi.getOverallChildCount();
				addOverallChildCount( poi.getOverallChildCount() );
			}
			if ( updateParentId ) {
				poi.setParentId( getUuid() );
			}
			setIsDirty(true);
		}
	}	
	
	public void removeDirectChild(MapObject poi) {
		removeDirectChild( poi, false );
	}

	public void removeDirectChild(MapObject poi, boolean updateParentId) {
		if (poi != null) {
			mTemporaryNameCache = null;
			
			mChildPois.remove( poi.getUuid() );
			removeDirectChildId( poi.getUuid() );
			
			// Callers must pass an actual child, because the counts are reduced without a
			// membership check.
			mChildCountChange -= poi.getOverallChildCount();
			addOverallChildCount( -poi.getOverallChildCount() );
			if ( updateParentId ) {
				poi.setParentId( null );
			}
			
			setIsDirty(true);
		}
	}
	
	public int getChildCount() {
		return mChildPois.size();
	}
	
	/**
	 * Adds all POIs recursively from child clusters to the given vector.
	 */
	private void getChildPois(int maxNumberToLoad, VectorNS<Poi> childPois) {
		getChildPoisInternal(this, maxNumberToLoad, childPois, 0);
	}
	
	/**
	 * Limits how deep nested clusters are followed. Subtrees below this depth are logged and
	 * skipped.
	 */
	final int MAX_RECURSION_COUNT = 20;
	
	/**
	 * Adds all POIs recursively from child clusters to the given vector.
	 * 
	 * @param origin starting PoiCluster
	 */
	private void getChildPoisInternal(PoiCluster origin, int maxNumberToLoad, VectorNS<Poi> childPois, int cnt) {
		// Loads direct children only; deeper levels are loaded as the recursion reaches them.
		loadChildren( false );	// don't load recursively here since getChildPoisInternal() is called recursively
		
		Iterator<Poi> it = getDirectChilds().iterator();
		while (it.hasNext()) {
			Poi child = it.next();
			if ( child == null ) {
				continue;
			}
			if (child.getType() == MetaType.POICLUSTER) {
				if ( cnt >= MAX_RECURSION_COUNT ) {
					OnyxLogger.error( "getChildPois MAX_RECURSION_COUNT reached, origin: " + origin.getUuid() );
				}
				else {
					((PoiCluster) child).getChildPoisInternal( origin, maxNumberToLoad, childPois, cnt+1 );
				}
			} else {
				// The limit is checked only when a leaf POI is reached. The break ends this
				// cluster's loop, and outer levels stop at their next leaf.
				if (childPois.size() >= maxNumberToLoad) {
					break;
				}
				else {
					childPois.addElement(child);
				}
			}
		}
	}
	
	/**
	 * Returns all POIs recursively from child clusters.
	 * 
	 * @param maxNumberToLoad Maximum number of POIs to load
	 */
	public VectorNS<Poi> getChildPois(int maxNumberToLoad) {
		VectorNS<Poi> childPois = new VectorNS<Poi>();
		getChildPois( maxNumberToLoad, childPois );
		
		return childPois;
	}	
	

	/**
	 * Loads all the children (and their children and their children...) recursively into the POI cache  
	 * if the loadRecursively flag is true. Otherwise it will load just all direct child POIs into the POI cache.
	 */
	public void loadChildren(boolean loadRecursively) {
		// Without a source store, only children that are already loaded are known.
		if (getSourceMapObjectStore() != null) {
			for (UUID uuid : getDirectChildIds()) {
				Poi poi = mChildPois.get( uuid );
				if ( poi == null ) {
					poi  = (Poi) getSourceMapObjectStore().getMapObjectReader().getMapObject( uuid );
					// poi can be null if the direct child id list is out of sync with the store
					if ( poi == null ) {
						System.out.println("Failed to load POI with ID " + uuid);
					} else {
						mChildPois.put( uuid, poi );
					}
				} 

				if (loadRecursively && poi != null && poi.getType() == MetaType.POICLUSTER) {
					((PoiCluster) poi).loadChildren( loadRecursively );
				}
			}
		}
	}
	
	public boolean containsPoiId(UUID uuid) {
		return mChildPois.containsKey( uuid );
	}
	
	/**
	 * Tests if a POI is a child of this cluster.
	 * @param poi the POI to look for
	 * @return Returns true if POI is child of this cluster, otherwise false is returned.
	 */
	public boolean containsPoi(MapObject poi) {
		boolean containsPoi = false;
		if (poi != null) {
			containsPoi = containsPoiId( poi.getUuid() );
		}
		
		return containsPoi;
	}
	
	/**
	 * Unlike Poi.setPosition, this updates levels upward only until the first level whose index is
	 * negative. Higher levels stay unset.
	 */
	public void setPosition(GeoPoint position) {
		mPosition = position;
		
		if (mPosition != null) {
			for (int clusterLevel = 0; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++ ) {
				if (getClusterIndexForLevel(clusterLevel) >= 0) {
					updateClusterIndexForLevelWithPosition(clusterLevel, mPosition.getCoordinate());
				}
				else {
					break;	// stop at the first level without a cluster index
				}
			}
		}
		
		mIsPositionDirty = true;
	}
	
	/**
	 * Names the cluster after a few children: loaded children first, then more fetched from the
	 * store when fewer than three are loaded. That top-up requires a source store. Hashtable order
	 * is unspecified, so the order of names can vary.
	 */
	private void buildName( PoiCluster origin, StringBuilder name, int cnt ) {
		if ( name.length() < NAME_MAX_LENGTH ) {
			int count = 0;
			Hashtable<UUID, Poi> pois = new Hashtable<UUID, Poi>();
			
			for ( Iterator<Poi> it = getDirectChilds().iterator(); it.hasNext() && ( count < 3 ); ) {
				Poi poi = it.next();
				pois.put( poi.getUuid(), poi );
				count++;
			}
			 
			if ( count < 3 ) {
				for ( UUID uuid : getDirectChildIds() ) {
					if ( ! pois.containsKey( uuid ) ) {
						Poi poi = (Poi) getSourceMapObjectStore().getMapObjectReader().getMapObject( uuid );
						if ( poi == null ) {
							continue;
						}
						pois.put( poi.getUuid(), poi );
						count++;
						if ( count >= 3 ) {
							break;
						}
					}
				}
			}
			
			for ( Iterator<Poi> it = pois.values().iterator(); it.hasNext(); ) {
				MapObject child = it.next();
				if ( child.getType() == MapObject.MetaType.POICLUSTER ) {
					((PoiCluster) child).updateName( false );
				}
				if ( name.length() > 0 ) {
					name.append( ", " );
				}
				name.append( child.getName() );
				
				
				// Keeps 46 characters and adds "...", so a 62-character name becomes 49
				// characters.
				if ( name.length() > NAME_MAX_LENGTH ) {
					name.delete(NAME_MAX_LENGTH - 4, name.length()); 
					name.append("...");
					break;
				}
			}
		}
	}
	
	public void updateName() {
		updateName(false);
	}

	public void updateName(boolean forceUpdate) {
		// Rebuilds only when forced or when the name is unset. Nested clusters are refreshed
		// without forcing, so they keep any name they already have.
		if ( forceUpdate || getName() == null) {
			StringBuilder builder = new StringBuilder();
			buildName( this, builder, 0 );
			setName( builder.toString() );
		}
	}
	
	/**
	 * Returns "POICLUSTER " followed by basic information about the POI.
	 */
	public String toString() {
		// Requires a position. getDirectChildIds may read from the store.
		return "POICLUSTER [name:" +getName() + 
				", position:" + mPosition.getCoordinate().getLatitude() + ", " + mPosition.getCoordinate().getLongitude() +
				", cluster level visibility: " + (getClusterIndexForLevel(0) >= 0 ? "0 " : "") + 
											     (getClusterIndexForLevel(1) >= 0 ? "1 " : "") +
												 (getClusterIndexForLevel(2) >= 0 ? "2 " : "") +
												 (getClusterIndexForLevel(3) >= 0 ? "3 " : "") + 
												 (getClusterIndexForLevel(4) >= 0 ? "4 " : "") + 
												 (getClusterIndexForLevel(5) >= 0 ? "5 " : "") +
												 (getClusterIndexForLevel(6) >= 0 ? "6 " : "") + 
												 (getClusterIndexForLevel(7) >= 0 ? "7 " : "") + 
												 (getClusterIndexForLevel(8) >= 0 ? "8 " : "") +
											     ", direct children: " + getDirectChildIds().size() +
											     ", overall children: " + getOverallChildCount() +
											     ", UUID: " + getUuid() + 
											     ", parentId: " + getParentId() +
												 "]";
	}
	
	protected void printTree(int level) {
		super.printTree(level);
		
		// Direct children are loaded first so the tree shows stored children too.
		loadChildren( false );
		Iterator<Map.Entry<UUID, Poi>> it = mChildPois.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Poi> entry = it.next();
			Poi poi = entry.getValue();
			if ( poi != null ) {
				poi.printTree(level + 1);
			} else {
				System.out.println( indentedString( "POI " + entry.getKey(), level + 1 ) );
			}
		}
	}
}
