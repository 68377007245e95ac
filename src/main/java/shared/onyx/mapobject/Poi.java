package shared.onyx.mapobject;

import java.util.HashSet;
import java.util.UUID;

import shared.onyx.location.BoundingBox;
import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.nav.INavCommand;
import shared.onyx.nav.NavCommandType;
import shared.onyx.nav.impl.NavCommand;
import shared.onyx.util.Phonemes;

/**
 * A map object with a single position. Changes to the position are tracked by their own dirty
 * flag, kept alongside the flag held by MapObject.
 */
public class Poi extends MapObject {	
	protected GeoPoint mPosition;

	private String mDocumentUrl;
	protected boolean mIsPositionDirty;
	private INavCommand mCachedNavCommand;
	private boolean readOnly;
	private PoiOperation[] poiOperations;
	private Object metaInfo;

	private boolean disabled;
	
	public Poi() {
		super();
		setType( MetaType.POI );
		mIsPositionDirty = false;
	}

	/**
	 * Create a POI. For parameter details @see MapObject(...)
	 */
	public Poi(UUID uuid, UUID parentId, long[] clusterIndices, MetaType type, int category, String name, String propertiesAsJsonString, 
			   int overallChildCount, HashSet<UUID> childIds, GeoPoint position, DataSource dataSource, String dataSourceId) {
		super(uuid, parentId, clusterIndices, type, category, name, propertiesAsJsonString, overallChildCount, childIds, dataSource, dataSourceId);
		mPosition = position;
		mIsPositionDirty = false;
	}
	
    /**
     * Convenient POI constructor that sets the POI's position using a GeoPoint.
     * @param uuid
     * @param parentId
     * @param clusterIndices
     * @param type
     * @param category
     * @param name
     * @param propertiesAsJsonString
     * @param position
     * @param dataSource
     * @param dataSourceId
     */
	public Poi(UUID uuid, UUID parentId, long[] clusterIndices, MetaType type, int category, String name, String propertiesAsJsonString, 
			   GeoPoint position, DataSource dataSource, String dataSourceId) {
		// A plain POI counts as one overall child, itself, and has no child IDs.
		this(uuid, parentId, clusterIndices, type, category, name, propertiesAsJsonString, 1, null, position, dataSource, dataSourceId);
	}
	
	public Poi( String name, int category, GeoPoint position ) {
		// this() sets the type to POI. setPosition then computes cluster indices for every level,
		// so the new POI starts out position-dirty.
		this();
		setPosition( position );
		setName( name );
		setCategory( category );
	}
	
	public Poi( String name, int category, Coordinate position ) {
		this( name, category, new GeoPoint( position ) );
	}
	
	/**
	 * Create a copy of this POI. Please note that the mSourceMapObjectStore is not set.
	 */
	public Poi( Poi poi ) {
		super( poi );
		// The GeoPoint reference is shared with the source, not copied. readOnly, metaInfo,
		// disabled, poiOperations, the document URL and the cached nav command all start at their
		// defaults.
		mPosition = poi.mPosition;
		mIsPositionDirty = poi.mIsPositionDirty;
	}
	
	public void setMetaInfo(Object metaInfo) {
        this.metaInfo = metaInfo;
	}
	
    public Object getMetaInfo() {
        return metaInfo;
    }


    public boolean getReadOnly() {
        return readOnly;
    }
    
    public boolean isUserPoi() {
        return ! getReadOnly();
    }

    public void  setReadOnly(boolean f) {
        readOnly = f;
    }

	
	/**
	 * Updates ClusterIndex for a cluster level using the coordinate of the PoiCluster. 
	 * Please note that this method only computes a new ClusterIndex for that cluster level,
	 * but it does NOT update the surrounding PoiClusters immediately that have to adopt
	 * the new cluster index too! See {@link Poi#setPosition(GeoPoint)}.
	 */
	public void updateClusterIndexForLevelWithPosition(int clusterLevel) {
		if (getPosition() != null) {
			updateClusterIndexForLevelWithPosition(clusterLevel, getPosition().getCoordinate());
		}
	}

	public GeoPoint getPosition() {
		return mPosition;
	}
	
	/**
	 * Set POI's position and recompute its ClusterIndex for all cluster levels.
	 * 
	 * Please note that this method only computes a new ClusterIndex for an lowest
	 * cluster level to the highest and it does NOT update the surrounding PoiClusters 
	 * immediately that have to adopt the new cluster index too!	
	 */
	public void setPosition(GeoPoint position) {
		mPosition = position;

		// A null position leaves the existing cluster indices untouched.
		if (mPosition != null) {
			int maxClusterLevel = ClusterAddressCalculator.getMaxClusterLevel();
			// Levels run from 0 up to and including the maximum level.
			for (int clusterLevel= 0; clusterLevel <= maxClusterLevel; clusterLevel++ ) {
					updateClusterIndexForLevelWithPosition(clusterLevel, mPosition.getCoordinate());
			}
		}
		
		// This is set even for a null position, so clearing the position still counts as a change.
		mIsPositionDirty = true;
	}
	
	public boolean isPositionDirty() {
		return mIsPositionDirty;
	}
	
	public boolean isDirty() {
		return mIsPositionDirty || super.isDirty();
	}
	
	/**
	 * Sets the dirty flag for this POI. Setting this flag to FALSE also resets
	 * the position dirty flag.
	 */
	public void setIsDirty(boolean isDirty) {
		super.setIsDirty(isDirty);
		
		// Passing true leaves the position flag as it was. Only false clears both flags.
		if (!isDirty) {
			mIsPositionDirty = isDirty;
		}
	}
	
	public String getResolvedName() {
		String name = super.getResolvedName();
		// An unnamed navpoint falls back to the name of its nav command type.
		if (name == null || name.length() == 0) {
			INavCommand navCommand = getNavCommand();
			if (navCommand != null) {
				name = navCommand.getNavCommandType().getName();
			}
		}
		
		return name;
	}

	
	public String getIconName() {
		// Only GENERAL_NAVPOINT POIs take their icon from the nav command type. All other POIs use
		// the MapObject icon.
		if (getCategory() == OsmCategories.getInstance().GENERAL_NAVPOINT.getCategory()) {
        	INavCommand navCommand = getNavCommand();
        	if (navCommand != null && navCommand.getNavCommandType() != null ) {
        		return navCommand.getNavCommandType().getNavImageName();
        	}
        }
		
		return super.getIconName();
	}
	
	/**
	 * Returns true if the POI should be always visible no matter  the current map zoom level 
	 */
	public boolean showAlways() {
		return getCategory() == OsmCategories.getInstance().GENERAL_DESTPOINT.getCategory();
	}
	
	public String toString() {
		// Requires a non-null position. Only cluster levels 0 to 8 are listed.
		return "POI [name:" +getName() + 
				", position:" + mPosition.getCoordinate().getLatitude() + ", " + mPosition.getCoordinate().getLongitude() + ", " + mPosition.getCoordinate().getAltitude() + "m" +
				", cluster level visibility: " + (getClusterIndexForLevel(0) >= 0 ? "0 " : "") + 
											     (getClusterIndexForLevel(1) >= 0 ? "1 " : "") +
												 (getClusterIndexForLevel(2) >= 0 ? "2 " : "") +
												 (getClusterIndexForLevel(3) >= 0 ? "3 " : "") + 
												 (getClusterIndexForLevel(4) >= 0 ? "4 " : "") + 
												 (getClusterIndexForLevel(5) >= 0 ? "5 " : "") +
												 (getClusterIndexForLevel(6) >= 0 ? "6 " : "") + 
												 (getClusterIndexForLevel(7) >= 0 ? "7 " : "") + 
												 (getClusterIndexForLevel(8) >= 0 ? "8 " : "") +
											     ", UUID: " + getUuid() +
											     ", parentId: " + getParentId() +
												 "]";
	}
	
	public static String indentedString(String str, int indentationLevel) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indentationLevel; i++) {
			sb.append(' ');
		}
		sb.append(str);
		return sb.toString();
	}
	
	/**
	 * Recursively prints this POI/PoiCluster, it's direct childs and their direct childs and so on 
	 * as a tree, taking care of proper indentation. This makes only sense for PoiClusters, 
	 * for POIs we could also just call toString().
	 */
	protected void printTree(int level) {
		// Each tree level is indented by three spaces.
		System.out.println(indentedString(toString(), 3*level));
	}
	
	/**
	 * Recursively prints this POI/PoiCluster, it's direct childs and their direct childs and so on 
	 * as a tree, taking care of proper indentation. This makes only sense for PoiClusters, 
	 * for POIs we could also just call toString().
	 */
	public void printTree() {
		printTree(0);
	}
	
    public static BoundingBox boundingBoxFromPois(Iterable<Poi> pois) {
        // The minimums start at +MAX_VALUE and the maximums at -MAX_VALUE. Double.MIN_VALUE would
        // be wrong here, because it is the smallest positive double. With an empty iterable these
        // extremes are passed on unchanged. Every POI in the iterable must have a position.
        double latMin = Double.MAX_VALUE;
        double latMax = -Double.MAX_VALUE;
        double lonMin = Double.MAX_VALUE;
        double lonMax = -Double.MAX_VALUE;
        if (pois != null) {
	        for (Poi poi : pois) {
	            double lat = poi.getPosition().getCoordinate().getLatitude();
	            double lon = poi.getPosition().getCoordinate().getLongitude();
	            if (latMin > lat) latMin = lat;
	            if (latMax < lat) latMax = lat;
	            if (lonMin > lon) lonMin = lon;
	            if (lonMax < lon) lonMax = lon;
	        }
        } else {
        	// A null collection yields a zero-size box at 0,0.
        	latMin = latMax = lonMin = lonMax = 0.0;
        }
        return BoundingBox.withLatStartEndLonStartEnd( latMin, latMax, lonMin, lonMax );
    }	

    public void setImagePath(String imagePath) {
        getProperties().put("imagepath", imagePath);
    }

    public String getImagePath() {
        return getProperties().optString("imagepath");
    }
    
    public String getUrl() {
        // "url" takes precedence; "website" is used only when "url" is empty.
        String ret = getProperties().optString("url");
        if (ret == null || ret.length() == 0) {
        	ret = getProperties().optString("website");
        }
        return ret;
    }

	public String getPhone() {
		return getProperties().optString("phone");
	}
	
	
    /**
     * Skips null or whitespace-only text. The separator goes only between two parts, never at the
     * start.
     */
    private static void appendIfNotEmpty(StringBuilder sb, String sep, String text) {
     	if (text != null && text.trim().length() > 0) {
    		if (sb.length() > 0) {
    			sb.append(sep);
    		}
    		sb.append(text);
    	}
    }
    
	/**
	 * For example, country "DE", postcode "12345", city "X", street "Main St" and house number "5"
	 * give "DE-12345 X\nMain St 5". If the country is empty, the postcode comes first with no
	 * dash.
	 */
	public String getAddress() {
		StringBuilder addr = new StringBuilder();
		appendIfNotEmpty(addr, " ", getProperties().optString("addr:country"));
		appendIfNotEmpty(addr, "-", getProperties().optString("addr:postcode"));
		appendIfNotEmpty(addr, " ", getProperties().optString("addr:city"));
		appendIfNotEmpty(addr, "\n", getProperties().optString("addr:street"));
		appendIfNotEmpty(addr, " ", getProperties().optString("addr:housenumber"));
		return addr.toString();
	}

	
    public void setUrl(String url) {
        getProperties().put("url", url);
    }

    public String getThumbNailUrl() {
        return getProperties().optString("thumburl");
    }
    

    public void setThumbNailUrl(String url) {
        getProperties().put("thumburl", url);
    }

    public void setDocumentUrl(String docUrl) {
    	mDocumentUrl = docUrl;
    }
    
    public String getDocumentUrl() {
    	return mDocumentUrl;
    }
    
    public void setNavCommandType(NavCommandType navCommandType) {
    	// An explicitly set nav command replaces any lazily created one.
    	mCachedNavCommand = new NavCommand(navCommandType, this);
    }
    
    public INavCommand getNavCommand() {
    	// The nav command is created lazily, only for GENERAL_NAVPOINT POIs, and only once. Other
    	// categories return whatever setNavCommandType stored, or null.
    	if (getCategory() == OsmCategories.getInstance().GENERAL_NAVPOINT.getCategory() && mCachedNavCommand == null) {
    		mCachedNavCommand = NavCommand.createFromPoi(this);
    	}

    	return mCachedNavCommand;
    }
    
    @Override
    public int getPriority() {
    	int prio;
    	if (getCategory() == OsmCategories.getInstance().NATURAL_PEAK.getCategory() ||
    		getCategory() == OsmCategories.getInstance().TOURISM_ALPINE_HUT.getCategory()) {
    		// Peaks and alpine huts are ranked by altitude, truncated to an int: 2962.7 gives
    		// 2962. These POIs must have a position.
    		prio = (int) getPosition().getCoordinate().getAltitude(); 
    	} else {
    		prio = super.getPriority();
    	}
    	

    	return prio;
    }
    
	static int duplicateCount = 0;

	public void setDisabled( boolean disabled ) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}
	
	/**
	 * A distance and a minimum name similarity that together count as a match. maxDistance is in
	 * the units of distanceWithoutAltitude.
	 */
	public static class SimilarityParams {
        public double maxDistance;
        public double minSimilarity;
        
        public SimilarityParams(double maxDistance, double minSimilarity) {
            this.maxDistance = maxDistance;
            this.minSimilarity = minSimilarity;
        }
    }
	
	/**
	 * The rules are tried in order, and any single match is enough.
	 */
	static SimilarityParams[] defaultParams = { new SimilarityParams( 10.0 /* 10m */, 0.4 ),
								                new SimilarityParams( 20.0 /* 20m */, 0.6 ),
								                new SimilarityParams( 50.0 /* 50m but only if... */, 1.0 ) /* name identical */ };
	public boolean isSimilarTo(Poi poi) {
		return isSimilarTo( poi, defaultParams );
	}

	public boolean isSimilarTo(Poi poi, SimilarityParams[] params) {
		boolean similar = false;
		// Height differences are ignored.
		double distance = getPosition().getCoordinate().distanceWithoutAltitude( poi.getPosition().getCoordinate() );
		double similarity = 0.0;
 
		// Only equal names take the exact-match shortcut with similarity 1.0. Names beginning with
		// "{o" always go through Phonemes.similarity.
		if ( getName() != null && poi.getName() != null && ! getName().startsWith("{o") && getName().length() == poi.getName().length() && getName().equals( poi.getName() ) ) {
			similarity = 1.0;
		} else {
			similarity = Phonemes.similarity( getName(), poi.getName()  );
		}

		for (SimilarityParams param : params) {
			// Distance must be strictly below the limit; similarity may equal the minimum. With
			// the defaults: 8 apart at 0.4 matches; 15 apart at 0.5 does not; 45 apart needs
			// identical names.
			if ( distance < param.maxDistance && similarity >= param.minSimilarity ) {
				similar = true;
				break;
			}
		}
		return similar;
	}

	public PoiOperation[] getPoiOperations() {
		return poiOperations;
	}

	public void setPoiOperations(PoiOperation[] poiOperations) {
		this.poiOperations = poiOperations;
	}
	
}
