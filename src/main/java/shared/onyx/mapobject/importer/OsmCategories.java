/*
 * Builds a fixed catalogue of map object categories and hands it out through one lazily created
 * instance. Each category pairs a numeric code with a display name from StringTable, an icon file
 * and clustering settings. The constructor runs initCategories, which creates every category in
 * turn. Each category appends itself to the all-categories list and, when given one, to the POI or
 * tour list, so list positions follow creation order. Lookups by code use a map built on first
 * use, and placeholder text is resolved to category names through that same lookup.
 */
package shared.onyx.mapobject.importer;

import java.util.HashMap;

import shared.onyx.langjava.StringTable;
import shared.onyx.util.INamed;
import shared.onyx.util.IVectorNsRead;
import shared.onyx.util.StringHelper;
import shared.onyx.util.VectorNS;

public class OsmCategories
{
	/**
	 * Passed as the dontClusterDynamically argument, so categories created with it are reported by
	 * getCategoriesBlockedForDynamicClustering.
	 */
	private static final boolean DontClusterDynamically = true;

	/**
	 * Stays null until the first getInstance call creates the instance.
	 */
	public static OsmCategories mInstance;

	/**
	 * A single category; index and detailIndex hold its positions in the lists passed to its
	 * constructor, and stay -1 for a list that was passed as null.
	 */
	public static class OsmCategory implements INamed
	{
		private int numericRepresentation;
		private String name;
		private int index = -1;
		private int detailIndex = -1;
		private String iconName;
		private boolean dontClusterDynamically;
		private int mMinClusterLevel;
		private boolean mImportWithoutName;
		private int keepHighPriorityPoisUnclusteredThresholdFactor;

		/**
		 * Each shorter constructor supplies one default and delegates: no icon, clustering
		 * allowed, minimum cluster level 1, import without name true, and threshold factor 0.
		 */
		private OsmCategory(VectorNS<OsmCategory> collection, VectorNS<OsmCategory> detailCollection, int value, String name)
		{
			this(collection, detailCollection, value, name, null);
		}
		private OsmCategory(VectorNS<OsmCategory> collection, VectorNS<OsmCategory> detailCollection, int value, String name, String iconName)
		{
			this(collection, detailCollection, value, name, iconName, false);
		}
		private OsmCategory(VectorNS<OsmCategory> collection, VectorNS<OsmCategory> detailCollection, int value, String name, String iconName, boolean dontClusterDynamically)
		{
			this(collection, detailCollection, value, name, iconName, dontClusterDynamically, 1);
		}
		private OsmCategory(VectorNS<OsmCategory> collection, VectorNS<OsmCategory> detailCollection, int value, String name, String iconName, boolean dontClusterDynamically, int minClusterLevel)
		{
			this(collection, detailCollection, value, name, iconName, dontClusterDynamically, minClusterLevel, true);
		}
		private OsmCategory(VectorNS<OsmCategory> collection, VectorNS<OsmCategory> detailCollection, int value, String name, String iconName, boolean dontClusterDynamically, int minClusterLevel, boolean importWithoutName)
		{
			this(collection, detailCollection, value, name, iconName, dontClusterDynamically, minClusterLevel, importWithoutName, 0);
		}
		/**
		 * The position is read as size-1 right after addElement, so it matches the element's place
		 * only as long as nothing is later inserted before it or removed.
		 */
		private OsmCategory(VectorNS<OsmCategory> collection, VectorNS<OsmCategory> detailCollection, int value, String name, String iconName, boolean dontClusterDynamically, int minClusterLevel, boolean importWithoutName, int keepHighPriorityPoisUnclusteredThresholdFactor)
		{
			this.numericRepresentation = value;
			this.name = name;
			this.iconName = iconName;
			this.dontClusterDynamically = dontClusterDynamically;
			this.mMinClusterLevel = minClusterLevel;
			this.mImportWithoutName = importWithoutName;
			this.keepHighPriorityPoisUnclusteredThresholdFactor = keepHighPriorityPoisUnclusteredThresholdFactor;

			if (collection != null)
			{
				collection.addElement(this);
				this.index = collection.size()-1;
			}
			if (detailCollection != null)
			{
				detailCollection.addElement(this);
				this.detailIndex = detailCollection.size()-1;
			}
		}

		@Override
		public String getName()
		{
			return name;
		}

		public int getKeepHighPriorityPoisUnclusteredThresholdFactor() {
			return keepHighPriorityPoisUnclusteredThresholdFactor;
		}
		public int getCategory()
		{
			return numericRepresentation;
		}
		public String getIconName()
		{
			return iconName;
		}

		public int getIndex()
		{
			return index;
		}
		public int getDetailIndex()
		{
			return detailIndex;
		}

		public int getMinClusterLevel()
		{
			return mMinClusterLevel;
		}

		public boolean getImportWithoutName()
		{
			return mImportWithoutName;
		}
	}

	/**
	 * The first call builds all categories through the private constructor; later calls return
	 * that same object.
	 */
	public static OsmCategories getInstance()
	{
		if (mInstance == null)
			mInstance = new OsmCategories();

		return mInstance;
	}

	private VectorNS<OsmCategory> allCategories;
	private VectorNS<OsmCategory> poiCategories;
	private VectorNS<OsmCategory> tourCategories;
	private HashMap<Integer,OsmCategory> allCategoriesByNumeric;
	private StringHelper placeHolderReplacer;
	/**
	 * Cache for getCategoriesBlockedForDynamicClustering; null until its first call.
	 */
	private int[] NotClusteredCategories;

	public OsmCategory GENERAL_WAYPOINT;
	public OsmCategory GENERAL_NAVPOINT;
	public OsmCategory GENERAL_CAMERA;
	public OsmCategory GENERAL_DESTPOINT;
	public OsmCategory NATURAL_PEAK;
	public OsmCategory TOURISM_ALPINE_HUT;
	public OsmCategory PLACE_CAPITAL;
	public OsmCategory PLACE_CITY;
	public OsmCategory PLACE_TOWN;
	public OsmCategory PLACE_VILLAGE;

	public OsmCategory AMENITY_RESTAURANT;
	public OsmCategory AMENITY_FUEL;
	public OsmCategory AMENITY_FAST_FOOD;
	public OsmCategory AMENITY_CAFE;
	public OsmCategory AMENITY_HOSPITAL;
	public OsmCategory AMENITY_PUB_BAR;
	public OsmCategory AMENITY_TOILETS;
	public OsmCategory AMENITY_ATM;
	public OsmCategory AMENITY_BAR;
	public OsmCategory AMENITY_BUS_STATION;
	public OsmCategory AMENITY_THEATER;
	public OsmCategory AMENITY_CINEMA;
	public OsmCategory AMENITY_NIGHTCLUB;
	public OsmCategory AMENITY_BIERGARTEN;
	public OsmCategory AMENITY_ICE_CREAM;
	public OsmCategory AMENITY_TAXI;

	public OsmCategory TOUR_HIKING;
	public OsmCategory TOUR_MOUNTAINBIKING;
	public OsmCategory TOUR_CYCLING;
	public OsmCategory TOUR_SKITOURING;
	public OsmCategory TOUR_NORDICWALKING;
	public OsmCategory TOUR_HORSERIDING;
	public OsmCategory TOUR_SLEDGING;
	public OsmCategory TOUR_SNOWSHOE;
	public OsmCategory TOUR_SNOWBOARD;
	public OsmCategory TOUR_CLIMBING;
	public OsmCategory TOUR_VIAFERRATA;


	/**
	 * Walks allCategories in creation order and collects the code of each category whose flag is
	 * set: 10001, 10002, 10100 to 10103, then 10206. The array is built once, and the same array
	 * object is returned on every later call, so a caller that writes to it changes what others
	 * see.
	 */
	public int[] getCategoriesBlockedForDynamicClustering()
	{
		if (NotClusteredCategories == null)
		{
			// Gathered into a vector first because the count is only known after the loop.
			VectorNS<Integer> categories = new VectorNS<Integer>();
			for (OsmCategory cur: allCategories)
			{
				if (cur.dontClusterDynamically)
					categories.add(cur.getCategory());
			}
			int[] ret = new int[categories.size()];
			for (int i = 0; i < ret.length; i++)
			{
				ret[i] = categories.elementAt(i);
			}
			NotClusteredCategories = ret;
		}
		return NotClusteredCategories;
	}

	/**
	 * initCategories must run before any placeholder is resolved, because getVariable looks names
	 * up through getCategoryByNumeric, which reads allCategories.
	 */
	private OsmCategories()
	{
		initCategories();

		//
		// map poi codes to user visible names
		placeHolderReplacer = new StringHelper()
		{
			@Override
			public String getVariable(String name)
			{
				// Only names starting with "o" are category placeholders; the rest is parsed as a
				// decimal code, e.g. "o10205" resolves to the cafe's name. A non-numeric remainder
				// makes Integer.valueOf throw NumberFormatException, which is not caught here.
				if (name.startsWith("o"))
				{
					String remainingValue = name.substring(1);
					int osmNumericCategory = Integer.valueOf(remainingValue);
					OsmCategory category = getCategoryByNumeric(osmNumericCategory);
					if (category != null)
						return category.getName();
				}
				// This is also reached for a numeric code that has no category, e.g. "o99" becomes
				// "?o99?".
				return "?"+name+"?"; // unresolved placeholders are wrapped in question marks
			}			
		};
	}

	/**
	 * Returns 3, the camera's code, which is the lowest of all codes created in initCategories.
	 */
	public int getMinimalPoiCategory()
	{
		return GENERAL_CAMERA.getCategory();
	}
	/**
	 * Creation order decides list positions. poiCategories gets waypoint 0, navpoint 1, camera 2
	 * and peak 3, because destpoint is skipped. tourCategories gets hiking 0 through via ferrata
	 * 10. Reordering these lines changes getIndex, getDetailIndex and getCategoryForTrackTypeIndex
	 * results.
	 */
	private void initCategories()
	{
		allCategories = new VectorNS<OsmCategory>();
		poiCategories = new VectorNS<OsmCategory>();
		tourCategories = new VectorNS<OsmCategory>();

		GENERAL_WAYPOINT = new OsmCategory(allCategories, poiCategories, 4, StringTable.mPoiCategory_Waypoint, "poi_wp.svg");
		GENERAL_NAVPOINT = new OsmCategory(allCategories, poiCategories, 5, StringTable.mPoiCategory_Navpoint, "poi_wp.svg");
		GENERAL_CAMERA = new OsmCategory(allCategories, poiCategories, 3, StringTable.mPoiCategory_Camera, "poi_cam.svg");
		// With a null detail list, destpoint is only in allCategories and its detailIndex stays
		// -1.
		GENERAL_DESTPOINT = new OsmCategory(allCategories, null, 6, StringTable.mPoiCategory_DestinationPt, "poi_wp.svg");

		// The peak is the only category created with importWithoutName false and a nonzero
		// threshold factor, here 2.
		NATURAL_PEAK = new OsmCategory(allCategories, poiCategories, 10001, StringTable.mPoiCategory_Peak, "poi_peak.svg", DontClusterDynamically, 1, false, 2);
		TOURISM_ALPINE_HUT = new OsmCategory(allCategories, poiCategories, 10002, StringTable.mPoiCategory_AlpineHut, "poi_hut.svg", DontClusterDynamically);

		// The capital gets Integer.MAX_VALUE as minimum cluster level and the city gets 5; all
		// other categories keep the default of 1.
		PLACE_CAPITAL = new OsmCategory(allCategories, poiCategories, 10100, StringTable.mPoiCategory_Capital, "poi_city.svg", DontClusterDynamically, Integer.MAX_VALUE);
		PLACE_CITY = new OsmCategory(allCategories, poiCategories, 10101, StringTable.mPoiCategory_City, "poi_city.svg", DontClusterDynamically, 5);
		PLACE_TOWN = new OsmCategory(allCategories, poiCategories, 10102, StringTable.mPoiCategory_Town, "poi_village.svg", DontClusterDynamically);
		PLACE_VILLAGE = new OsmCategory(allCategories, poiCategories, 10103, StringTable.mPoiCategory_Village, "poi_village.svg", DontClusterDynamically);

		AMENITY_RESTAURANT = new OsmCategory(allCategories, poiCategories, 10202, StringTable.mPoiCategory_Restaurant, "poi_restaurant.svg");
		AMENITY_FUEL = new OsmCategory(allCategories, poiCategories, 10203, StringTable.mPoiCategory_Fuel, "poi_fuel.svg");
		AMENITY_FAST_FOOD = new OsmCategory(allCategories, poiCategories, 10204, StringTable.mPoiCategory_Fastfood, "poi_fastfood.svg");
		AMENITY_CAFE = new OsmCategory(allCategories, poiCategories, 10205, StringTable.mPoiCategory_Cafe, "poi_cafe.svg");
		AMENITY_HOSPITAL = new OsmCategory(allCategories, poiCategories, 10206, StringTable.mPoiCategory_Hospital, "poi_hospital.svg", DontClusterDynamically);
		AMENITY_PUB_BAR = new OsmCategory(allCategories, poiCategories, 10207, StringTable.mPoiCategory_Pub, "poi_pub.svg");
		AMENITY_TOILETS = new OsmCategory(allCategories, poiCategories, 10208, StringTable.mPoiCategory_Toilets, "poi_toilet.svg");
		AMENITY_ATM = new OsmCategory(allCategories, poiCategories, 10209, StringTable.mPoiCategory_Atm, "poi_atm.svg");
		AMENITY_BAR = new OsmCategory(allCategories, poiCategories, 10210, StringTable.mPoiCategory_Bar, "poi_pub.svg");
		AMENITY_BUS_STATION = new OsmCategory(allCategories, poiCategories, 10211, StringTable.mPoiCategory_BusStation, "poi_bus.svg");
		AMENITY_THEATER = new OsmCategory(allCategories, poiCategories, 10212, StringTable.mPoiCategory_Theater, "poi_theater.svg");
		AMENITY_CINEMA = new OsmCategory(allCategories, poiCategories, 10213, StringTable.mPoiCategory_Cinema, "poi_cinema.svg");
		AMENITY_NIGHTCLUB = new OsmCategory(allCategories, poiCategories, 10214, StringTable.mPoiCategory_Nightclub, "poi_nightclub.svg");
		AMENITY_BIERGARTEN = new OsmCategory(allCategories, poiCategories, 10215, StringTable.mPoiCategory_Biergarten, "poi_beergarden.svg");
		AMENITY_ICE_CREAM = new OsmCategory(allCategories, poiCategories, 10216, StringTable.mPoiCategory_IceCream, "poi_icecream.svg");
		AMENITY_TAXI = new OsmCategory(allCategories, poiCategories, 10217, StringTable.mPoiCategory_Taxi, "poi_taxi.svg");

		// Tour categories

		TOUR_HIKING = new OsmCategory(allCategories, tourCategories, 1301, StringTable.mSportsWandern, "wandern.svg");
		TOUR_MOUNTAINBIKING = new OsmCategory(allCategories, tourCategories, 1302, StringTable.mSportsMountainbiken, "mtb.svg");
		TOUR_CYCLING = new OsmCategory(allCategories, tourCategories, 1303, StringTable.mSportsRadfahren, "rad.svg");
		TOUR_SKITOURING = new OsmCategory(allCategories, tourCategories, 1304, StringTable.mSportsSkitouren, "ski.svg");
		TOUR_NORDICWALKING = new OsmCategory(allCategories, tourCategories, 1305, StringTable.mSportsNordicWalking, "walking.svg");
		TOUR_HORSERIDING = new OsmCategory(allCategories, tourCategories, 1306, StringTable.mSportsReiten, "reiten.svg");
		TOUR_SLEDGING = new OsmCategory(allCategories, tourCategories, 1307, StringTable.mSportsRodeln, "rodeln.svg");
		TOUR_SNOWSHOE = new OsmCategory(allCategories, tourCategories, 1308, StringTable.mSportsSchneeschuh, "sschuh.svg");
		TOUR_SNOWBOARD = new OsmCategory(allCategories, tourCategories, 1309, StringTable.mSportsSnowboard, "board.svg");
		TOUR_CLIMBING = new OsmCategory(allCategories, tourCategories, 1310, StringTable.mSportsKlettern, "klettern.svg");
		TOUR_VIAFERRATA = new OsmCategory(allCategories, tourCategories, 1311, StringTable.mSportsKlettersteig, "klettersteig.svg");
	}

	/**
	 * Maps a track type index to its tourCategories position, e.g. 0 gives hiking and 10 gives via
	 * ferrata; a negative index or one of 11 and above falls back to GENERAL_WAYPOINT.
	 */
	public OsmCategory getCategoryForTrackTypeIndex(int trackTypeIndex)
	{
		OsmCategory cat = GENERAL_WAYPOINT; // fallback is user waypoint
		if (trackTypeIndex >= 0 && trackTypeIndex < tourCategories.size())
			cat = tourCategories.elementAt(trackTypeIndex);
		return cat;
	}

	/**
	 * Uses the StringHelper built in the constructor, whose getVariable override turns
	 * "o"-prefixed codes into category names.
	 */
	public String resolvePlaceHolders(String text)
	{
		return placeHolderReplacer.replaceVariables(text);
	}

	public IVectorNsRead<OsmCategory> getPoiCategories()
	{
		return poiCategories;
	}

	/**
	 * Names follow poiCategories order, so a POI category's name sits at its getDetailIndex
	 * position.
	 */
	public String[] getPoiCategoryNames()
	{
		IVectorNsRead<OsmCategory> poiCategories = getPoiCategories();
		String[] categoryNames = new String[poiCategories.size()];
		for (int i = 0; i < categoryNames.length; i++)
			categoryNames[i]= poiCategories.elementAt(i).getName();
		return categoryNames;
	}

	/**
	 * The inner name, "o" plus the code, is what getVariable parses; 10205 gives "{o10205}".
	 */
	public String placeHolderForCategory(int category)
	{
		return "{o"+category+"}";
	}

	/**
	 * The map is built from allCategories on the first call and never rebuilt, which holds because
	 * the list only changes during construction. An unknown code returns null, and if two
	 * categories shared a code the later one would win.
	 */
	public OsmCategory getCategoryByNumeric(int numericValue)
	{
		if (allCategoriesByNumeric == null)
		{
			HashMap<Integer, OsmCategory> hash = new HashMap<Integer, OsmCategory>();
			for (OsmCategory cur : allCategories)
				hash.put(cur.numericRepresentation, cur);
			allCategoriesByNumeric = hash;
		}
		return allCategoriesByNumeric.get(numericValue);
	}

	/**
	 * Returns the position in allCategories, e.g. code 3 (camera) gives 2 because waypoint and
	 * navpoint were created before it.
	 */
	public int getIndexByCategory(int category)
	{
		OsmCategory cat = getCategoryByNumeric(category);
		return allCategories.indexOf(cat);
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public OsmCategory getByIndex(int index)
	{
		if (index >=0 && index < allCategories.size())
			return allCategories.elementAt(index);
		return null;
	}

}
