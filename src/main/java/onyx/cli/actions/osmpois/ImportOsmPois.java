/*
 * Builds a SQLite database of points of interest from an OpenStreetMap source file. executeTyped
 * checks the source and destination paths and opens a store on the destination. It registers which
 * tag key/value pairs become which POI categories and which tags are copied as properties, then
 * hands an import handler wrapping the store to OsmImporter. Indices are dropped before the bulk
 * insert and rebuilt after it, and the time for each phase is printed. The overwrite option has to
 * be set before executeTyped runs, because it decides whether an existing destination is deleted
 * or rejected.
 */
package onyx.cli.actions.osmpois;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.sql.jdbc.JdbcDatabase;

import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.importer.IImportHandler;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.mapobject.importer.SqlMapObjectStoreImportHandler;
import shared.onyx.mapobject.store.SqlMapObjectStore;

@Action(description = "Creates a SQL lite file with POIS from given inputs.")
public class ImportOsmPois extends ToolActionBase {

	/**
	 * Set through the overwrite option and false by default, so an existing destination file makes
	 * executeTyped fail.
	 */
	private boolean overwriteDest;
	
	@Option(description="If true a possible existing destination file is overwritten.")
	public void setOverwrite(boolean overwrite) {
		overwriteDest = overwrite;
	}
	
	public void executeTyped(
			@Parameter(name="srcFile", description="E.g. a pbf file.") File srcFile, 
			@Parameter(name="dstFile", description="E.g. at.db") File dstFile
			) throws Exception {
		// This check runs before the destination is touched, so a missing source leaves an
		// existing destination file intact.
		if (!srcFile.exists()) {
			throw new Exception("Source file '" + srcFile + "' does not exist!");
		}
		// check destination file, delete file if needed
		if (dstFile.exists()) {
			// Without the overwrite option, an existing file aborts the action before anything is
			// written.
			if (!overwriteDest) {
				throw new Exception("Destination file does already exist '" + dstFile + "'!");
			}
			boolean ok = dstFile.delete();
			System.out.println("*** deleted existing file '" + dstFile + "' (" + ok + ")");
		}
		
		// create store and open a connection to the SQLLite file
		SqlMapObjectStore osmStore = new SqlMapObjectStore(JdbcDatabase.openOrCreateSqliteDb(dstFile.getCanonicalPath()));
		
		// Indices are removed before the bulk insert and rebuilt by createIndices at the end, so
		// the inserts do not have to maintain them row by row.
		osmStore.dropIndices();
		
		// import pois from file
		int count = 0;
		long start = System.currentTimeMillis();
		long end;
		
		OsmImporter importer = new OsmImporter();

		System.out.println("importing pois from " + srcFile + "...");

		// Each filter maps one OSM tag key and value to a category, and an entity carrying any
		// registered pair is imported.
		importer.addFilter("natural", "peak", OsmCategories.getInstance().NATURAL_PEAK);
		importer.addFilter("tourism", "alpine_hut", OsmCategories.getInstance().TOURISM_ALPINE_HUT);
		
		importer.addFilter("place", "city", OsmCategories.getInstance().PLACE_CITY);
		importer.addFilter("place", "town", OsmCategories.getInstance().PLACE_TOWN);
		importer.addFilter("place", "village", OsmCategories.getInstance().PLACE_VILLAGE);
		
		importer.addFilter("amenity", "restaurant", OsmCategories.getInstance().AMENITY_RESTAURANT);
		importer.addFilter("amenity", "fuel", OsmCategories.getInstance().AMENITY_FUEL);
		importer.addFilter("amenity", "fast_food", OsmCategories.getInstance().AMENITY_FAST_FOOD);
		importer.addFilter("amenity", "cafe", OsmCategories.getInstance().AMENITY_CAFE);
		importer.addFilter("amenity", "hospital", OsmCategories.getInstance().AMENITY_HOSPITAL);
		// Both 'pub' and 'bar' map to AMENITY_PUB_BAR, so the two tags end up in one category.
		importer.addFilter("amenity", "pub", OsmCategories.getInstance().AMENITY_PUB_BAR);
		importer.addFilter("amenity", "bar", OsmCategories.getInstance().AMENITY_PUB_BAR);
		importer.addFilter("amenity", "atm", OsmCategories.getInstance().AMENITY_ATM);
		importer.addFilter("amenity", "bus_station", OsmCategories.getInstance().AMENITY_BUS_STATION);
		importer.addFilter("amenity", "theatre", OsmCategories.getInstance().AMENITY_THEATER);
		importer.addFilter("amenity", "cinema", OsmCategories.getInstance().AMENITY_CINEMA);
		importer.addFilter("amenity", "nightclub", OsmCategories.getInstance().AMENITY_NIGHTCLUB);
		importer.addFilter("amenity", "biergarten", OsmCategories.getInstance().AMENITY_BIERGARTEN);
		importer.addFilter("amenity", "ice_cream", OsmCategories.getInstance().AMENITY_ICE_CREAM);
		importer.addFilter("amenity", "taxi", OsmCategories.getInstance().AMENITY_TAXI);
		

		// import properties
		importer.addImportProperty("description");
		importer.addImportProperty("website");
		importer.addImportProperty("url", "website"); // import-property 'url' is presented as 'website'
		importer.addImportProperty("wikipedia");
		importer.addImportProperty("addr:city");
		importer.addImportProperty("addr:country");
		importer.addImportProperty("addr:housenumber");
		importer.addImportProperty("addr:postcode");
		importer.addImportProperty("addr:street");
		importer.addImportProperty("cuisine");
		importer.addImportProperty("phone");
		importer.addImportProperty("contact:phone", "phone"); // tag 'contact:phone' is presented as 'phone'
		importer.addImportProperty("internet_access");
		importer.addImportProperty("email");
		// The operator value only becomes the name when the entity has no name tag; a name tag
		// wins whatever order the tags come in.
		importer.addImportProperty("operator", "${name}"); // operator is to be used as name
		
		IImportHandler importHandler = new SqlMapObjectStoreImportHandler(osmStore);

		// importPois reads the source twice and prints its own I/O errors instead of throwing
		// them, so the timing and index creation below still run after a failed read.
		importer.importPois(srcFile.getCanonicalPath(), importHandler);
		end = System.currentTimeMillis();
		System.out.println("import took " + (end - start) + "ms");
		// start is moved to end so that the second timing covers index creation only.
		start = end;
		System.out.print("creating indices...");

		osmStore.createIndices();
		end = System.currentTimeMillis();
		System.out.println("finished, took " + (end - start) + "ms");

	}
	
	/**
	 * Counts the POIs passed to importPoi and ignores the begin and end notifications.
	 */
	private class CountImportHandler implements IImportHandler {

		int count;
		
		@Override
		public void beginImport() {
		}

		@Override
		public void importPoi(Poi poi) {
			count++;
			
		}

		@Override
		public void endImport() {
		}
		
	}
	
}
