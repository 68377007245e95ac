/*
 * Turns an OpenStreetMap binary stream into Poi objects by reading the same data twice through
 * Osmosis readers. The first pass records the ids of nodes used by ways that carry a registered
 * filter tag. The second pass stores the coordinates of those nodes as they arrive. It turns
 * matching nodes into POIs at their own position and matching ways into POIs at the centre of
 * their nodes' bounding box. Filters and import properties must be registered before importPois is
 * called, and each POI goes to the IImportHandler between its beginImport and endImport calls.
 */
package onyx.cli.actions.osmpois;

import crosby.binary.osmosis.OsmosisReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openstreetmap.osmosis.core.container.v0_6.EntityContainer;
import org.openstreetmap.osmosis.core.domain.v0_6.Entity;
import org.openstreetmap.osmosis.core.domain.v0_6.Node;
import org.openstreetmap.osmosis.core.domain.v0_6.Tag;
import org.openstreetmap.osmosis.core.domain.v0_6.Way;
import org.openstreetmap.osmosis.core.domain.v0_6.WayNode;
import org.openstreetmap.osmosis.core.task.v0_6.RunnableSource;
import org.openstreetmap.osmosis.core.task.v0_6.Sink;

import shared.onyx.mapobject.GeoPoint;
import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.importer.IImportHandler;
import shared.onyx.mapobject.importer.Importer;
import shared.onyx.mapobject.importer.OsmCategories;

public class OsmImporter extends Importer {

	/**
	 * The constructor takes longitude first and latitude second, matching the call in pass 2.
	 */
	private class OsmLocation {
		public double latitude;
		public double longitude;

		public OsmLocation(double longitude, double latitude)
		{
			this.latitude = latitude;
			this.longitude = longitude;
		}	
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Data
	/////////////////////////////////////////////////////////////////////////////////////////
	HashMap<String, HashMap<String, Integer>> mFilterTags = new HashMap<String, HashMap<String, Integer>>();
	/**
	 * Maps an OSM tag key to the property name stored on the POI, or to the marker ${name} to use
	 * the tag as a fallback name; e.g. 'contact:phone' maps to 'phone'.
	 */
	HashMap<String, String> mImportProperties = new HashMap<String, String>();
	/**
	 * Match counters for nodes, ways and relations, keyed 'key-value' (e.g. 'amenity-cafe') and
	 * kept in insertion order for the printout. Each filter pair needs an entry in each map,
	 * because the increments unbox the stored value.
	 */
	LinkedHashMap<String, Integer> mCount = new LinkedHashMap<String, Integer>();
	LinkedHashMap<String, Integer> mCount_way = new LinkedHashMap<String, Integer>();
	LinkedHashMap<String, Integer> mCount_rel = new LinkedHashMap<String, Integer>();
	/**
	 * After pass 1, each needed node id maps to null. Pass 2 replaces the null with the location
	 * when that node is read, so containsKey means 'needed' and get returns the location once it
	 * is known.
	 */
	HashMap<Long, OsmLocation> mNodeLocations = new HashMap<Long, OsmLocation>();
	HashSet<Long> mRequiredNodeLocations = new HashSet<Long>();
	
	/**
	 * Turns on the node counters and the per-category statistics printed after pass 2.
	 */
	boolean mLogStatistics = false;

	/////////////////////////////////////////////////////////////////////////////////////////
	// Properties
	/////////////////////////////////////////////////////////////////////////////////////////
	public void setFilter(HashMap<String, HashMap<String, Integer>> filterTags) {
		// Replaces the whole filter map and rebuilds all three counter maps with a zero for each
		// pair; e.g. {place: {city, town}} gives the keys 'place-city' and 'place-town'.
		mFilterTags = filterTags;
		mCount.clear();
		mCount_way.clear();
		mCount_rel.clear();
		
		for (Map.Entry<String, HashMap<String, Integer>> entry : mFilterTags.entrySet()) {
			for (String value : entry.getValue().keySet()) {
				mCount.put(entry.getKey() + "-" + value, 0);
				mCount_way.put(entry.getKey() + "-" + value, 0);
				mCount_rel.put(entry.getKey() + "-" + value, 0);
			}
		}
	}
	
	public void addFilter(String key, String value, OsmCategories.OsmCategory category) {
		// The value map for a key is created on first use, so several values can share one key
		// such as 'amenity'. Adding the same pair again overwrites its category and resets its
		// counters to zero.
		HashMap<String, Integer> keyMap = mFilterTags.get(key);
		if (keyMap == null) {
			keyMap = new HashMap<String, Integer>();
			mFilterTags.put(key, keyMap);
		}
		keyMap.put(value, category.getCategory());
		
		String catKey = key + "-" + value;
		mCount.put(catKey, 0);
		mCount_way.put(catKey, 0);
		mCount_rel.put(catKey, 0);
	}
	
	public void clearFilter() {
		mFilterTags.clear();
		mCount.clear();
	}
	
	public void setImportProperties(HashMap<String, String> importProperties) {
		mImportProperties = importProperties;
	}
	
	public void addImportProperty(String propertyName) {
		// Stores the tag on the POI under its own name.
		addImportProperty(propertyName, propertyName);
	}
	
	public void addImportProperty(String propertyName, String importPorpertyName) {		
		mImportProperties.put(propertyName, importPorpertyName);
	}
	
	public void clearImportProperties() {
		mImportProperties.clear();		
	}	
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Implementation
	/////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void importPois(String filePath, IImportHandler importHandler) {
		File file = new File(filePath);
        // Two separate streams over the same file are needed, because each pass reads one stream
        // to its end. Both streams are closed after the passes, and I/O errors are printed rather
        // than rethrown.
        try (InputStream inputStream1 = new FileInputStream(file);
			InputStream inputStream2 = new FileInputStream(file)) {
			importPois(inputStream1, inputStream2, importHandler);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void importPois(InputStream inputStream1, InputStream inputStream2, IImportHandler importHandler)
	{
		// Without a handler nothing is read, and neither begin nor end is signalled.
		if (importHandler != null) {
			importHandler.beginImport();
			processStream(inputStream1, inputStream2, importHandler);
			importHandler.endImport();
		}
	}
	
	/**
	 * Counts processProperties calls across all instances; it is the denominator of the statistics
	 * percentage.
	 */
	static int poiCount = 0;
	
	protected void processProperties(Poi poi, Entity entity) {
		++poiCount;
		poi.setDataSource(MapObject.DataSource.OSM);
		poi.setDataSourceId(Long.toString(entity.getId()));
		String name = null;
		// The name tag sets the name, and ele sets the altitude when it parses as a float. Any
		// other registered key is copied under its mapped property name.
		for (Tag tag : entity.getTags()) {
			String key = tag.getKey();
			if (key.equals("name")) {
				name = tag.getValue();
			}
			else if (key.equals("ele")) {
				try {
					poi.getPosition().getCoordinate().setAltitude(Float.parseFloat(tag.getValue()));
				} catch (Exception e) {
					// ignore unparsable elevation
				}
			}
			else if ((mImportProperties != null) && mImportProperties.containsKey(key))
			{
				String propertyKey = mImportProperties.get(key);
				if ("${name}".equals(propertyKey)) { // property is to be used as name, unless a name tag exists
					if (name == null) {
						name = tag.getValue();
					}
				}
				else {	
					poi.getProperties().put(propertyKey, tag.getValue());
				}				
			}
		}
		poi.setName(name);
		// Without a name, a placeholder is built from the category, e.g. category 12 gives
		// '{o12}'. poiFromEntity uses this placeholder to spot nameless POIs.
		if (poi.getName() == null) {
			poi.setName("{o"+poi.getCategory()+"}");
		}		
	}
	
	protected Poi poiFromNode(Node n) {
		return poiFromNode(n, -1);
	}
	
	protected Poi poiFromEntity(Entity e, int category, double latitude, double longitude) {
		Poi poi = new Poi();
		// Altitude starts at 0 and is replaced only if an ele tag parses.
		poi.setPosition(new GeoPoint(latitude, longitude, 0.0F));
		poi.setCategory(category);
		processProperties(poi, e);
		// A POI with the placeholder name is dropped unless its category allows import without a
		// name, so callers must check for null.
		if (poi.getName().startsWith("{o") && !OsmCategories.getInstance().getCategoryByNumeric(poi.getCategory()).getImportWithoutName()) {
				poi = null;
		}	
		return poi;
	}
	
	protected Poi poiFromNode(Node n, int category) {
		return poiFromEntity(n, category, n.getLatitude(), n.getLongitude());
	}
	
	protected Poi poiFromWay(Way w, int category) {

		// Bounding box over the way's located nodes. The minimum starts at the largest double and
		// the maximum at its negative, so the first location sets both.
		double latMin = Double.MAX_VALUE;
		double latMax = -Double.MAX_VALUE;
		double lonMin = Double.MAX_VALUE;
		double lonMax = -Double.MAX_VALUE;
		
		int count = 0;
		
		for (WayNode wn : w.getWayNodes()) {
			mNodeLocations.containsKey(wn.getNodeId());
			OsmLocation l = mNodeLocations.get(wn.getNodeId());
			// A node that is absent from mNodeLocations, or still mapped to null because it has
			// not been read yet in pass 2, is reported and skipped; the way itself does not fail.
			if (l != null) {
				latMin = Math.min(latMin, l.latitude);
				latMax =  Math.max(latMax, l.latitude);
				lonMin = Math.min(lonMin, l.longitude);
				lonMax = Math.max(lonMax, l.longitude);
				++count;
			} else 
			{
				System.out.println("No node found with ID " + wn.getNodeId());
			}
		}
		
		// With no located node there is no position, so no POI is produced.
		if (count == 0) {
			return null;
		}
		// Centre of the box, e.g. latitudes 47.0 and 47.2 give 47.1; for a closed way this is the
		// centre of the box, not of the polygon.
		return poiFromEntity(w, category, (latMin + latMax) / 2, (lonMin + lonMax) / 2);
		
	}

	/**
	 * Progress totals shared by all instances and never reset here, so a later import in the same
	 * JVM continues counting from the earlier totals.
	 */
	static int requiredNodeCount = 0;
	static int nodeCount = 0;
	static int wayCount = 0;

	@Override
	protected void processStream(InputStream inputStream, IImportHandler importHandler) {
		// Passing null as the second stream makes the guard in the two-stream overload skip all
		// work.
		processStream(inputStream, null, importHandler);
	}
	
	protected void processStream(InputStream inputStream1, InputStream inputStream2, IImportHandler importHandler) {
		// All three arguments are required; otherwise the method returns without reading anything.
		if ((inputStream1 != null) && (inputStream2 != null) && (importHandler != null)) 
		{

			// Pass 1 sink: only ways are inspected, and the nodes of any way with a registered tag
			// are entered into mNodeLocations with a null location.
			Sink getRequiredNodeLocationsSink =  new Sink() {
				
				@Override
				public void release() {}
				
				@Override
				public void process(EntityContainer entityContainer) {
					Entity entity = entityContainer.getEntity();
					
					// Collect node ids of filtered ways...
					if (entity instanceof Way)
					{	
						// check if way is in our filter list
						if (mFilterTags != null) {
							for (Tag tag : entity.getTags()) {
								HashMap<String, Integer>  targetValues = mFilterTags.get(tag.getKey());
								if ((targetValues != null) && targetValues.containsKey(tag.getValue()))
								{
									// parse nodes
									for (WayNode wn : ((Way)entity).getWayNodes()) {
										// Null marks the id as needed. A node shared by several
										// ways just overwrites the same entry, while
										// requiredNodeCount still counts every reference.
										mNodeLocations.put(wn.getNodeId(), null);
										++requiredNodeCount;
										// Prints progress every 50,000 references; e.g. 150000
										// prints ' 150k'.
										if (requiredNodeCount % 50000 == 0) System.out.print(" " + (int)(requiredNodeCount/1000.) + "k");
									}
									// One matching tag is enough, and stopping here keeps a second
									// match from adding the same nodes again.
									break;
								}
							}
						}
					}				
				}
				
				@Override
				public void initialize(Map<String, Object> arg0) {}
				
				@Override
				public void complete() {}
			};
			
			// Pass 2 sink: it handles nodes and ways and ignores every other entity type.
			Sink sinkImplementation = new Sink() {
				
				@Override
				public void release() {}
				
				@Override
				public void process(EntityContainer entityContainer) {
					Entity entity = entityContainer.getEntity();
					
					// Retrieve nodes
					if (entity instanceof Node)
					{	
						// Check if import desired
						boolean importPoi = true;
						boolean capital = false;
						int category = -1;
						Node n = (Node) entity;
						
						// Retrieve node location, if we need it later
						if (mNodeLocations.containsKey(n.getId())) {
							mNodeLocations.put(n.getId(), new OsmLocation(n.getLongitude(), n.getLatitude()));
						}
						
						++nodeCount;
						// Prints progress every million nodes, with the heading before the first,
						// e.g. 'processing nodes: 1m 2m '.
						if ((nodeCount % 1000000) == 0) { 
							if (nodeCount <= 1000000) System.out.print("processing nodes: ");
							System.out.print((int)(nodeCount / 1e6) + "m ");
						}
						if (mFilterTags != null) {
							
							// With filters present, a node is imported only if one of its tags
							// matches. When several tags match, the last one in tag order sets the
							// category.
							importPoi = false;
							
							for (Tag tag : entity.getTags()) {
								// capital=yes is never treated as a filter match; it is only
								// remembered so that a city can be upgraded below.
								if (tag.getKey().equals("capital") && tag.getValue().equals("yes")) {
									capital = true;
								} else {
									HashMap<String, Integer>  targetValues = mFilterTags.get(tag.getKey());
									if ((targetValues != null) && targetValues.containsKey(tag.getValue()))
									{
										importPoi = true;
										category = targetValues.get(tag.getValue());
										
										if (mLogStatistics) {
											final String categoryString = tag.getKey() + "-" + tag.getValue();
											Integer i = mCount.get(categoryString);
											++i;
											mCount.put(categoryString, i);
										}
									}
								} 								
							}
						}
						if (importPoi) { // import Node
							// e.g. place=city together with capital=yes gives PLACE_CAPITAL, while
							// capital on a town or village changes nothing.
							if (capital && (category == OsmCategories.getInstance().PLACE_CITY.getCategory())) category = OsmCategories.getInstance().PLACE_CAPITAL.getCategory();
							Poi poi = poiFromNode(n, category);
							if (poi != null) { // if completed, add to import list
								importHandler.importPoi(poi);
							}
						}
					} else
					
					// Import ways...
					if (entity instanceof Way)
					{	
						// Check if import desired
						boolean importPoi = true;
						boolean capital = false;
						int category = -1;

						++wayCount;
						if ((wayCount % 1000000) == 0) { 
							if (wayCount <= 1000000) System.out.print("\nprocessing ways: ");
							System.out.print((int)(wayCount / 1e6) + "m ");
						}
						
						if (mFilterTags != null) {

							importPoi = false;

							for (Tag tag : entity.getTags()) {
								if (tag.getKey().equals("capital") && tag.getValue().equals("yes")) {
									capital = true;
								} else {								
									HashMap<String, Integer>  targetValues = mFilterTags.get(tag.getKey());
									if ((targetValues != null) && targetValues.containsKey(tag.getValue()))
									{
										importPoi = true;
										category = targetValues.get(tag.getValue());
										
										// Unlike the node counters, the way counters are updated
										// whether or not mLogStatistics is set.
										final String categoryString = tag.getKey() + "-" + tag.getValue();
										Integer i = mCount_way.get(categoryString);
										++i;
										mCount_way.put(categoryString, i);
									}
								}
							}
						}
						if (importPoi) {
							if (capital && (category == OsmCategories.getInstance().PLACE_CITY.getCategory())) category = OsmCategories.getInstance().PLACE_CAPITAL.getCategory();
							// poiFromWay returns null when none of the way's node locations was
							// captured, or when the POI is dropped for lacking a name.
							Poi poi = poiFromWay((Way)entity, category);
							if (poi != null) { // if completed, add to import list
								importHandler.importPoi(poi);
							}	
						}
					}				
				}
				
				@Override
				public void initialize(Map<String, Object> arg0) {}
				@Override
				public void complete() {}
			};
			
			// PASS 1: prepare required Way - Nodes
			System.out.print("scanning for required node ids...");
			RunnableSource reader;
			Thread readerThread;
			// Each reader runs on its own thread. The loop waits for it to finish and ignores
			// interrupts, so pass 2 starts only after pass 1 has filled mNodeLocations.
			reader = new OsmosisReader(inputStream1);
			reader.setSink(getRequiredNodeLocationsSink);
			readerThread = new Thread(reader);
			readerThread.start();
			while (readerThread.isAlive()) {
			     try {
			         readerThread.join();
			     } catch (InterruptedException e) { } // ignore
			 }
			System.out.println("   " + mNodeLocations.size() + " nodes");

			// PASS 2: actual pois
			System.out.println("processing entities...");
			// In this stream, nodes must come before the ways that use them, because a way only
			// finds locations of nodes already read during this pass.
			reader = new OsmosisReader(inputStream2);
			reader.setSink(sinkImplementation);
			readerThread = new Thread(reader);
			readerThread.start();
			while (readerThread.isAlive()) {
			     try {
			         readerThread.join();
			     } catch (InterruptedException e) { } // ignore
			 }
			System.out.println();
			if (mLogStatistics) {
				for (String key : mCount.keySet()) {
					double c = mCount.get(key) + mCount_way.get(key) + mCount_rel.get(key);
					// Share of all processed POIs with two decimals, e.g. 25 matches out of 1000
					// POIs gives round(250)/100 = 2.5%.
					System.out.println(key + ": " + mCount.get(key) + ", " + mCount_way.get(key) + ", " + mCount_rel.get(key) + ", " + Math.round(c/poiCount*10000)/100. + "%");
				}
			}
		}
	}
	
	
}
