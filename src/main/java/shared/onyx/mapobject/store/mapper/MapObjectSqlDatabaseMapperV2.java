/*
 * Stores points of interest and point clusters in SQL tables and reads them back as Poi and
 * PoiCluster objects. Reads build SELECT text from the column arrays in DbScheme and hand the
 * result set to addPoiObjects, which picks the full or the partial row parser by column count;
 * loadCompletely later fills in the fields a partial read skipped. Writes go through
 * saveOrUpdateMapObject, which saves a cluster's direct children before the cluster itself and
 * writes only the column groups whose dirty flags are set, plus a phoneme row used by name search.
 * A separate cache packs the summary fields of many points into one BLOB per cluster address and
 * category with writePoi, and readPoi unpacks them, so the two must keep the same field order.
 * Every positional column read depends on the order of the DbScheme arrays plus the connection's
 * getTableIndexOffset.
 */
package shared.onyx.mapobject.store.mapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.UUID;

import shared.onyx.location.BoundingBox;
import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.location.ClusterAddressSet;
import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.GeoPoint;
import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.MapTrack;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.PoiCluster;
import shared.onyx.mapobject.store.IMapObjectStore;
import shared.onyx.mapobject.store.mapper.MapObjectSqlDatabaseMapperV2.DbScheme.tClusterBlobCache;
import shared.onyx.mapobject.store.mapper.MapObjectSqlDatabaseMapperV2.DbScheme.tDbSchemeMetaInfo;
import shared.onyx.mapobject.store.mapper.MapObjectSqlDatabaseMapperV2.DbScheme.tPointIndex;
import shared.onyx.mapobject.store.mapper.MapObjectSqlDatabaseMapperV2.DbScheme.tPointIndexPhonemes;
import shared.onyx.sql.ContentValues;
import shared.onyx.sql.IDatabase;
import shared.onyx.sql.IResultSet;
import shared.onyx.sql.SqlHelper;
import shared.onyx.util.Phonemes;
import shared.onyx.util.VectorNS;

/**
 * Builds on MapObjectSqlDatabaseMapper, using its mDatabase connection and its beginTransaction
 * and endTransaction; the schema this class creates and queries is described by the nested
 * DbScheme constants.
 */
public class MapObjectSqlDatabaseMapperV2 extends MapObjectSqlDatabaseMapper {

	/**
	 * Set only by checkClusterCache, so it reflects whether the level-0 blob cache table could be
	 * queried when the probe ran, not whether the table exists now.
	 */
	boolean mHasClusterCache;
	
    /**
     * Order matters here: the super constructor supplies mDatabase, initDataStructure creates the
     * tables and indexes if needed, and only then does the cache probe run. If the connection is
     * not open, both calls do nothing and hasClusterCache stays false; exceptions from
     * initDataStructure reach the caller.
     */
    public MapObjectSqlDatabaseMapperV2(IDatabase connection) throws Exception {
        super(connection);
        initDataStructure(false);
        // The probe runs after table creation, so the flag describes the database as it stands
        // once construction is finished.
        checkClusterCache();
    }

    /**
     * Any exception from isOpen counts as a closed database, so a connection that is failing is
     * treated the same as one that is absent.
     */
    @Override
    protected boolean isDbOpen() {
        boolean isDbOpen = false;
        try {
            isDbOpen = (mDatabase != null) && (mDatabase.isOpen());
        } catch (Exception ex) {
        }
        return isDbOpen;
    }
    
    /**
     * The flag is cleared first, so any exception, or a closed connection, leaves it false. Only
     * the level-0 table is probed; createDbBlobTables creates the tables for all levels in one
     * loop.
     */
    private void checkClusterCache() {
    	mHasClusterCache = false;
    	try {
            if (isDbOpen()) {  
                // The query runs only to see whether it fails; whether any row matches does not
                // matter, and the result is not read.
                mDatabase.executeSql("SELECT Category FROM tClusterBlobCache0 WHERE ClusterIndex = -2");
                mHasClusterCache = true;
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns the probe result stored at construction; creating the blob tables later through
     * createDbBlobTables does not update it.
     */
    public boolean hasClusterCache() {
    	return mHasClusterCache;
    }

    /**
     * Reads the ChildIds blob of one row and decodes it with SqlHelper.bytesToUuidHashset, the
     * reverse of the uuidCollectionToBytes call in saveOrUpdatePoi. Any failure while querying or
     * decoding returns an empty set instead of null, so callers can iterate the result without a
     * check.
     */
    public HashSet<UUID> getDirectChildIds(UUID clusterPoiId) {
        HashSet<UUID> childIds = null;

        // IDs are kept as the text form of the UUID in a TEXT primary key, so the value is
        // compared as a quoted string.
        String sql = "SELECT ChildIds FROM tPointIndex WHERE ID='" + clusterPoiId + "'";
        IResultSet rs = null;
        try {
        	rs  = mDatabase.executeQuery(sql);
            rs.moveNext();
            

            // Column numbering in IResultSet is shifted by getTableIndexOffset, so offset + 1
            // addresses the first selected column, here the only one. Every positional read in
            // this class adds the same offset.
            childIds = SqlHelper.bytesToUuidHashset(rs.getBytes(mDatabase.getTableIndexOffset() + 1));
        } catch (Exception ex) {
            // The set is replaced rather than left null when anything in the read fails.
            childIds = new HashSet<UUID>();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
        return childIds;
    }

    /**
     * Loads a single row by UUID with all 23 query columns, so the full parser runs and the object
     * comes back completely loaded. A null id or a closed connection returns null without a query.
     * When no row matches, the list is empty and null comes back whether element 0 yields null or
     * throws into the catch.
     */
    public MapObject getMapObject(UUID poiId, IMapObjectStore objectFactory) {
        Poi poi = null;

        if ((poiId != null) && (isDbOpen())) {
            StringBuilder sb = new StringBuilder();
            // Despite the helper's name, it selects columnNamesQuery, which ends with ChildIds, so
            // cluster child IDs are loaded as well.
            addSelectColumnNamesWithoutChildBlob(sb);
            sb.append(" WHERE ");
            sb.append(tPointIndex.idName + " = '" + poiId.toString() + "';");

            IResultSet rs = null;
            try {
	            rs = mDatabase.executeQuery(sb.toString());
	            // Twenty-three columns is above the threshold in addPoiObjects, so parsePoiObject
	            // handles the row.
	            VectorNS<Poi> pois = getPoiObjects(rs, objectFactory);
            	poi = pois.elementAt(0);
            } catch (Exception ex) {
               ex.printStackTrace();
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return poi;
    }

    /**
     * Shortcut for the full query column list on tPointIndex.
     */
    private void addSelectColumnNamesWithoutChildBlob(StringBuilder sb) {
    	addSelectColumnNamesWithoutChildBlob(sb, tPointIndex.tableName);
    }

    /**
     * The table name is a parameter so callers can select the same column list from another table
     * or join expression.
     */
    private void addSelectColumnNamesWithoutChildBlob(StringBuilder sb, String tableName) {
    	addSelectColumnNames(sb, tableName, tPointIndex.columnNamesQuery);
    }
    
    /**
     * Selects the eight Partial columns; addPoiObjects sees fewer than 20 columns and uses
     * parsePartialPoiObject, which leaves the object not completely loaded.
     */
    private void addSelectColumnNamesPartial(StringBuilder sb) {
    	addSelectColumnNames(sb, tPointIndex.tableName, tPointIndex.Partial.columnNamesPartial);
    }

    /**
     * Produces "SELECT a, b FROM table" with no trailing space or clause, so every caller appends
     * its own text starting with a space, such as " WHERE ".
     */
    private void addSelectColumnNames(StringBuilder sb, String tableName, String[] columnNames) {
        sb.append("SELECT ");
        SqlHelper.addCommaSeperatedStrings(sb, columnNames);
        sb.append(" FROM ");
        sb.append(tableName);
    }


    /**
     * No result limit is passed, so the search is not narrowed around searchCenter and runs as a
     * single pass.
     */
    public VectorNS<MapObject> getMapObjects(String searchString, 
                                             Coordinate searchCenter, 
                                             IMapObjectStore objectFactory) {
        return getMapObjects(searchString, 0, searchCenter, objectFactory);
    }

    /**
     * Finds points whose name phonemes match searchString. With a positive maxResults and a
     * center, it repeats the query in ever smaller boxes around the center while each pass still
     * reaches the limit, so the results end up as close to the center as possible. If the last
     * pass returns fewer than maxResults, the list is topped up from the previous, wider pass.
     * Rows come from the partial column set, so the objects are not completely loaded. Any
     * exception is printed, and whatever the list holds at that point is returned.
     */
    public VectorNS<MapObject> getMapObjects(String searchString, 
                                             int maxResults, 
                                             Coordinate searchCenter, 
                                             IMapObjectStore objectFactory) {
        VectorNS<MapObject> poiList = new VectorNS<MapObject>();
        // Without a positive limit, narrowing makes no sense because every match is returned, so
        // the center is dropped and the loop below runs once.
        if (maxResults <= 0) {
            searchCenter = null;
        }
        if (isDbOpen()) {
            try {
            	// A range of 360 marks the first pass, which adds no box condition; each later
            	// pass divides it by 8.
            	double range = 360;
            	BoundingBox bb = null;

            	// Holds the result of the previous, wider pass, used for topping up after the
            	// loop.
            	VectorNS<MapObject> oldPoiList = new VectorNS<MapObject>();
            	// The loop repeats while the last pass hit the limit, a center is set, and the
            	// next range is still above 0.01. Ranges per pass: 360 with no box, then 45,
            	// 5.625, 0.703125, 0.087890625 and 0.010986328125; after that the range would be
            	// about 0.00137, so at most six queries run.
            	do {
	                StringBuilder sb = new StringBuilder();
	                
	                String[] qualifiedColumnNames = tPointIndex.Partial.columnNamesPartial;
	                // tPointIndexPhonemes holds one Phoneme row per point under the same ID, so
	                // USING(ID) pairs each phoneme match with its point row.
	                addSelectColumnNames(sb, tPointIndexPhonemes.tableName + " JOIN " + tPointIndex.tableName + " USING(" + tPointIndex.idName + ")", qualifiedColumnNames);
	                sb.append(" WHERE ");
	                // The search text is converted with the same Phonemes.fromString used when a
	                // name is saved, so both sides are compared in phoneme form.
	                String pattern = Phonemes.fromString(searchString);
	                sb.append(SqlHelper.matchFragment(tPointIndexPhonemes.tableName, pattern));

	                // The box condition is added only when a center is set and this is not the
	                // first, unbounded pass.
	                if (searchCenter != null) {
	                	// The box is built from the center and the current range and combined with
	                	// the phoneme match by AND.
	                	if(range < 360) {
	                		bb = new BoundingBox(searchCenter, range);
	                    	
	                        sb.append(" AND ");
	                    	
	                        sb.append(SqlHelper.inBoundingBoxFragment(tPointIndex.latitudeName, 
	                                                             tPointIndex.longitudeName,
	                                                             bb));
	                	}
	                }

	                // The limit stops each pass at maxResults rows; the loop reads a full pass as
	                // a sign that the box can still be narrowed.
	                if (maxResults > 0) {
	                    sb.append(" LIMIT " + maxResults);
	                }
                    sb.append(";");
                    // Each pass prints its query text to standard output.
                    System.out.println("Search query: " + sb.toString());

	                // The previous pass is copied before the list is cleared, because clear would
	                // otherwise wipe the wider result needed for topping up.
	                oldPoiList = (VectorNS<MapObject>)poiList.clone();
                    poiList.clear();
                    
	                IResultSet rs = mDatabase.executeQuery(sb.toString());
	                addPoiObjects(rs, poiList.toType(), objectFactory);
	                rs.close();
                    
                    // Narrowing by 8 each pass; see the trace on the loop for the resulting
                    // sequence.
                    range /= 8.0;
            	} while (poiList.size() >= maxResults && searchCenter != null && range > 0.01);
            	// Topping up runs only when the narrowest pass came back short. Objects from the
            	// wider pass that are already present are skipped, and copying stops once the
            	// limit is reached. With a limit of zero or less the size is never below it, so
            	// this step is skipped.
            	if(poiList.size() < maxResults) {
            		for(MapObject mo : oldPoiList) {
            			if(!poiList.contains(mo)) {
            				poiList.addElement(mo);
            				if(poiList.size() >= maxResults) {
            					break;
            				}
            			}
            		}
            	}
            } catch (Exception ex) {
               ex.printStackTrace();
            }
	    }
        return poiList;
    }

    /**
     * Reads every row of tPointIndex with no WHERE clause and the full 23-column list, so each
     * object is completely loaded. Errors are printed and the objects parsed so far are returned.
     */
    @Override
    public VectorNS<Poi> getAllMapObjects(IMapObjectStore objectFactory) {
        VectorNS<Poi> pois = new VectorNS<Poi>();

        StringBuilder sb = new StringBuilder();
        // Leaves out Modified and Synchronized; parsePoiObject expects exactly this column order.
        addSelectColumnNames(sb, tPointIndex.tableName, tPointIndex.columnNamesQuery);        

        IResultSet rs = null;
        try {
            rs = mDatabase.executeQuery(sb.toString());
            addPoiObjects(rs, pois, objectFactory);
        } catch (Exception ex) {
           ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
        return pois;
    }

    /**
     * Convenience form that collects the points whose cluster index at the given level equals
     * clusterAddress into a new list.
     */
    public VectorNS<Poi> getMapObjects(int clusterIndex, 
                                       long clusterAddress, 
                                       IMapObjectStore objectFactory) {
        VectorNS<Poi> pois = new VectorNS<Poi>();
        addMapObjects(pois, clusterIndex, clusterAddress, objectFactory);
        return pois;
    }

    /**
     * Appends the points whose ClusterIndex column for this level equals clusterAddress, read with
     * the partial column set. An address of -1 is skipped without a query, since -1 is the value
     * written for levels at which a point is not visible (see setPoiVisibilityToLevel0).
     */
    public void addMapObjects(VectorNS<Poi> pois, 
                              int clusterIndex, 
                              long clusterAddress, 
                              IMapObjectStore objectFactory) {
        // Querying -1 would return every point hidden at this level rather than the members of one
        // cluster.
        if (clusterAddress != -1) {
            StringBuilder sb = new StringBuilder();
            addSelectColumnNamesPartial(sb);
            sb.append(" WHERE ");
            
            // The column name is built by suffixing the level, for example level 4 gives
            // ClusterIndex4; SqlHelper.whereFragment supplies the value for the placeholder.
            sb.append(SqlHelper.whereFragment(tPointIndex.clusterIndexBaseName + clusterIndex + " = ?", 
                                              clusterAddress));
            IResultSet rs = null;
            try {
                rs = mDatabase.executeQuery(sb.toString());
                addPoiObjects(rs, pois, objectFactory);
            } catch (Exception ex) {
               ex.printStackTrace();
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Appends all points whose cluster index at this level lies in the closed range from
     * startClusterAddress to startClusterAddress + range. For example, a start of 100 and a range
     * of 15 covers 100 through 115, both ends included. Full columns are selected, and errors are
     * printed while the rows read so far stay in pois.
     */
    public void addMapObjects(VectorNS<Poi> pois, 
                              int clusterIndex, 
                              long startClusterAddress, 
                              long range, 
                              IMapObjectStore objectFactory) {
        StringBuilder sb = new StringBuilder();
        addSelectColumnNamesWithoutChildBlob(sb);
        sb.append(" WHERE ");
        // Both bounds are inclusive, so adjacent ranges that share an end value return the rows at
        // that value twice.
        sb.append(SqlHelper.whereFragment(tPointIndex.clusterIndexBaseName + clusterIndex + " >= ?", startClusterAddress));
        sb.append(" AND ");
        sb.append(SqlHelper.whereFragment(tPointIndex.clusterIndexBaseName + clusterIndex + " <= ?", startClusterAddress + range));
        // Sorting by address and then by category places equal (address, category) pairs next to
        // each other, which is the grouping saveDbBlobClusterCache relies on to write one blob per
        // pair.
        sb.append(" ORDER BY " + tPointIndex.clusterIndexBaseName + clusterIndex + " ASC, " + tPointIndex.categoryName + " ASC");
        IResultSet rs = null;
        try {
            rs = mDatabase.executeQuery(sb.toString());
            addPoiObjects(rs, pois, objectFactory);
        } catch (Exception ex) {
           ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes one fixed-order record: 16 bytes of UUID, latitude and longitude narrowed from double
     * to float, altitude, a type byte, a category int, a child-count int for clusters only, and
     * then the name. A POI named "Cafe" takes 16 + 12 + 1 + 4 + 2 + 4 = 39 bytes. readPoi must
     * read the fields in this same order, or every record after the first in a blob is misread.
     */
    private void writePoi(Poi poi, DataOutputStream stream) {
        try {
            stream.writeLong(poi.getUuid().getMostSignificantBits());
            stream.writeLong(poi.getUuid().getLeastSignificantBits());
            // Narrowing to float keeps about seven significant digits, so positions read back from
            // the blob can differ slightly from the values in tPointIndex.
            stream.writeFloat((float) poi.getPosition().getCoordinate().getLatitude());
            stream.writeFloat((float) poi.getPosition().getCoordinate().getLongitude());
            stream.writeFloat(poi.getPosition().getCoordinate().getAltitude());
            // The type byte is written before any type-dependent field because readPoi needs it to
            // know whether the child count follows.
            stream.writeByte(poi.getType().value);
            stream.writeInt(poi.getCategory());
            
            // Only clusters carry the extra int; a reader that mistook the type would be four
            // bytes out of step from here on.
            if (poi.getType() == MapObject.MetaType.POICLUSTER) {
            	stream.writeInt(poi.getOverallChildCount());
            }
            
            // writeUTF writes a two-byte length followed by modified UTF-8. A null name is written
            // as a length of zero, which readUTF returns as an empty string, so a null name comes
            // back as "".
            String name = poi.getName();
            if (name != null) {
                stream.writeUTF(name);
            } else {
                // The short 0 has the same layout as writeUTF of an empty string, which keeps the
                // record readable.
                stream.writeShort(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one record written by writePoi and builds a lightweight Poi or PoiCluster with no
     * parent, cluster indices, properties or data source, since the blob does not hold them. An
     * IOException, such as a blob ending inside a record, is printed and null is returned because
     * the object is built only after all fields are read. Other exceptions are not caught here and
     * go to the caller.
     */
    private Poi readPoi(DataInputStream stream, IMapObjectStore objectFactory) {
    	Poi poi = null;
        try {
            long start = System.currentTimeMillis();
            long uuidHigh = stream.readLong();
            long uuidLow = stream.readLong();
            float lat = stream.readFloat();
            float lon = stream.readFloat();
            float alt = stream.readFloat();
            // The type decides both whether a child count follows and which class is built; types
            // other than POI and POICLUSTER get no object.
            MapObject.MetaType type = MapObject.MetaType.fromInt(stream.readByte());
            int category = stream.readInt();
            
            // Left at zero for plain points, which carry no count in the record.
            int overallChildCount = 0;
            if (type == MapObject.MetaType.POICLUSTER) {
            	overallChildCount = stream.readInt();
            }
            
            // Reads the name last, matching writePoi.
            String name = stream.readUTF();

            long end = System.currentTimeMillis();

            Coordinate coord = new Coordinate(lat, lon, alt);
            GeoPoint position = new GeoPoint(coord);
            UUID uuid = new UUID(uuidHigh, uuidLow);
            
            // Nulls stand for the parent, cluster indices and properties that only a full row
            // provides, and the data source is set to UNKNOWN.
            if (type == MapObject.MetaType.POI) {
            	poi = new Poi(uuid, 
            			null, 
            			null, 
            			type, 
            			category, 
            			name, 
            			null, 
            			position, 
            			MapObject.DataSource.UNKNOWN, 
            			null);
            } else if (type == MapObject.MetaType.POICLUSTER) {
            	poi = new PoiCluster(uuid, 
            			null, 
            			null, 
            			type, 
            			category, 
            			name, 
            			null,
            			overallChildCount,
            			null,
            			position);
            }
            // Marked as stored, not dirty and not completely loaded, so a later save does not
            // rewrite it unchanged and loadCompletely can fetch the remaining columns by ID.
            poi.setIsDirty(false);
            poi.setIsAlreadyStoredInDatabase(true);
            poi.setCompletelyLoaded(false);
            poi.setSourceMapObjectStore(objectFactory);
            
            end = System.currentTimeMillis();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return poi;
    }

    /**
     * Same query without a category filter.
     */
    public void addMapObjectsFromPointIndex(VectorNS<Poi> pois, 
            int clusterLevel, 
            VectorNS<ClusterAddressSet> addressSets, 
            boolean partial,
            IMapObjectStore objectFactory) throws Exception {
    	addMapObjectsFromPointIndex(pois, clusterLevel, addressSets, (VectorNS<Integer>)null, partial, objectFactory);
    }
    
    /**
     * Appends points whose cluster index at clusterLevel falls in any of the given address sets,
     * optionally restricted to a list of categories. The address condition comes from
     * SqlHelper.betweenClusterAddressFragment on the ClusterIndex column for that level.
     * Exceptions from the query or from parsing reach the caller.
     */
    public void addMapObjectsFromPointIndex(VectorNS<Poi> pois, 
                                            int clusterLevel, 
                                            VectorNS<ClusterAddressSet> addressSets, 
                                            VectorNS<Integer> categories,
                                            boolean partial,
                                            IMapObjectStore objectFactory) throws Exception {
        StringBuilder sb = new StringBuilder();
        
        partial = false;
        if (partial) {
            addSelectColumnNamesPartial(sb);
        } else {
            addSelectColumnNamesWithoutChildBlob(sb);
        }
        sb.append(" WHERE ");
        // The column is ClusterIndex followed by the level number, so the level must be one that
        // DbScheme has a column for.
        sb.append(SqlHelper.betweenClusterAddressFragment(tPointIndex.clusterIndexBaseName + clusterLevel, addressSets));
        // A null category list means no category filter; when a list is given, its values go into
        // an IN condition on Category.
        if(categories != null) {
        	sb.append(" AND ");
        	sb.append(SqlHelper.inFragment(tPointIndex.categoryName, categories));
        }
        sb.append(";");
        
    	String sql = sb.toString();
        
        IResultSet rs = mDatabase.executeQuery(sql);
    	addPoiObjects(rs, pois, objectFactory);
        rs.close();
    }

    
    /**
     * Appends points inside a bounding box that are visible at clusterLevel, meaning their cluster
     * index there is greater than -1, optionally restricted to categories. partial chooses the
     * eight-column or the 23-column selection, and that choice in turn decides which parser
     * addPoiObjects uses. Exceptions reach the caller.
     */
    public void addMapObjectsFromPointIndex(VectorNS<Poi> pois, 
            int clusterLevel, 
            BoundingBox bb, 
            VectorNS<Integer> categories,
            boolean partial,
            IMapObjectStore objectFactory) throws Exception {
    StringBuilder sb = new StringBuilder();
    
    if (partial) {
        addSelectColumnNamesPartial(sb);
    } else {
        addSelectColumnNamesWithoutChildBlob(sb);
    }
    sb.append(" WHERE ");
    // Points hidden at this level hold -1 in the level's column, so "> -1" keeps only the ones
    // shown there.
    sb.append("(" + tPointIndex.clusterIndexBaseName + clusterLevel + ">" + (-1) + ") AND ");
    // Latitude and longitude are tested against the box by SqlHelper.inBoundingBoxFragment.
    sb.append(SqlHelper.inBoundingBoxFragment(tPointIndex.latitudeName, tPointIndex.longitudeName, bb));
    if(categories != null) {
    	sb.append(" AND ");
    	sb.append(SqlHelper.inFragment(tPointIndex.categoryName, categories));
    }
    sb.append(";");
    
	String sql = sb.toString();

    IResultSet rs = mDatabase.executeQuery(sql);
	addPoiObjects(rs, pois, objectFactory);
    rs.close();
}
    
    
    /**
     * Reads cached blobs for one cluster address at one level, across all categories.
     */
    private void addMapObjectsFromDbBlobCache(VectorNS<Poi> pois, 
                                              int clusterIndex, 
                                              long clusterAddress, 
                                              IMapObjectStore objectFactory) {
    	addMapObjectsFromDbBlobCache(pois, clusterIndex, clusterAddress, null, objectFactory);
    }
    
    /**
     * Reads the BLOB rows for one cluster address from the cache table of the given level,
     * optionally only for some categories, and unpacks each blob with readPoi into pois. A null
     * list or a closed connection does nothing. Errors are printed, and points already added stay
     * in the list.
     */
    public void addMapObjectsFromDbBlobCache(VectorNS<Poi> pois, 
                                              int clusterIndex, 
                                              long clusterAddress, 
                                              VectorNS<Integer> categories,
                                              IMapObjectStore objectFactory) {
        if ((pois != null) && (isDbOpen())) {
            // Each level has its own table, named by suffixing the level, so level 3 reads
            // tClusterBlobCache3.
            String tableName = tClusterBlobCache.tableName + clusterIndex;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT ");
                sb.append(tClusterBlobCache.blobName);
                sb.append(" FROM ");
                sb.append(tableName);
                
                sb.append(" WHERE ");
                sb.append(tClusterBlobCache.clusterIndexName + " = " + clusterAddress);
                // The IN list is built by appending each category and a comma, then deleting the
                // last character; categories 4 and 7 give "Category IN (4,7)".
                if(categories != null) {
                	sb.append(" AND ");
                	sb.append(tClusterBlobCache.categoryName);
                	sb.append(" IN (");
                	for(int category : categories) {
                		sb.append(category + ",");
                	}
                	// Removes the comma after the last category.
                	sb.deleteCharAt(sb.length() - 1);
                	sb.append(")");
                }
                
                long start = System.currentTimeMillis();
                long end = start;
            
                // The result set is closed in the inner finally, so it is released even when
                // unpacking a blob fails.
                IResultSet rs = mDatabase.executeQuery(sb.toString());
                try {
                while (rs.moveNext()) {
                    // Only the Blob column is selected, so it is the first column after the
                    // offset.
                    byte[] blobBuffer = rs.getBytes(1 + mDatabase.getTableIndexOffset());
                    end = System.currentTimeMillis();
                    
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(blobBuffer));
                    // A blob holds writePoi records back to back with no count, so reading
                    // continues until the byte stream is used up.
                    while (stream.available() > 0) {
                        Poi poi = readPoi(stream, objectFactory);
                        // A record that could not be read returns null and is left out of the
                        // list.
                        if (poi != null) {
                            pois.addElement(poi);
                        }
                    }
                }
                } finally {
                    rs.close();
                }
                end = System.currentTimeMillis();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
        }
    }

    /**
     * Running totals for the blob cache: blobs written, points written, and the largest number of
     * points in a single blob. They accumulate across calls, and no method of this class resets
     * them.
     */
    int clusterCount, clusterPoiCount, clusterPoiCountMax;
    /**
     * Splits pois into runs of equal (cluster address at this level, category) and inserts each
     * run as one row holding the writePoi records of its points. The list must already be ordered
     * so that equal pairs are adjacent, as the ORDER BY in the ranged addMapObjects produces;
     * otherwise one pair is split over several rows. For pairs (5,1),(5,1),(5,2),(6,1), rows (5,1)
     * with two points, (5,2) with one and (6,1) with one are written. With an empty list no stream
     * is ever created, the final flush fails into the catch, and nothing is written.
     */
    public void saveDbBlobClusterCache(int clusterIndex, long clusterAddress, VectorNS<Poi> pois) {
        String tableName = tClusterBlobCache.tableName + clusterIndex;
        try {
            // Starting at -1 means the first point's address differs and opens the first stream.
            long currentClusterAddress = -1;
            int currentCategory = -1;
            int poiCount = 0;
            
            ByteArrayOutputStream outStream = null;
            DataOutputStream stream = null;
            for (Poi poi : pois) {
            	// Taking the first point's category up front means only the address comparison
            	// opens the first run.
            	if(currentCategory == -1) {
            		currentCategory = poi.getCategory();
            	}
                    // A change in either the address or the category ends the current run.
                    if (poi.getClusterIndexForLevel(clusterIndex) != currentClusterAddress || poi.getCategory() != currentCategory) {
                        // A run is written only if it holds at least one point.
                        if (poiCount > 0) {
                            stream.flush();
                            stream.close();
                            outStream.flush();
                            outStream.close();
                            
                            ContentValues vals = new ContentValues();
                            vals.put(tClusterBlobCache.clusterIndexName, currentClusterAddress);
                            vals.put(tClusterBlobCache.categoryName, currentCategory);
                            // Closing a ByteArrayOutputStream has no effect on its buffer, so
                            // toByteArray still returns everything written.
                            vals.put(tClusterBlobCache.blobName, outStream.toByteArray());
                            mDatabase.insert(tableName, vals);
                            
                            clusterCount++;
                            clusterPoiCount += poiCount;
                            clusterPoiCountMax = Math.max(poiCount, clusterPoiCountMax);
                            
                            poiCount = 0;
                        } 
                        // Each run gets fresh streams so blobs do not share bytes.
                        outStream = new ByteArrayOutputStream();
                        stream = new DataOutputStream(outStream);
                        currentClusterAddress = poi.getClusterIndexForLevel(clusterIndex);
                        currentCategory = poi.getCategory();
                    }
                    // Written into the current run's stream; the count decides whether the run is
                    // flushed when the next key change comes.
                    writePoi(poi, stream);
                    poiCount++;
            }
            // The last run never meets a key change inside the loop, so it is written here.
            stream.flush();
            stream.close();
            outStream.flush();
            outStream.close();
            
            ContentValues vals = new ContentValues();
            vals.put(tClusterBlobCache.clusterIndexName, currentClusterAddress);
            vals.put(tClusterBlobCache.categoryName, currentCategory);
            vals.put(tClusterBlobCache.blobName, outStream.toByteArray());
            mDatabase.insert(tableName, vals);
            
            clusterCount++;
            clusterPoiCount += poiCount;
            clusterPoiCountMax = Math.max(poiCount, clusterPoiCountMax);
            
            poiCount = 0;
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passed as the empty argument list for update calls that have no placeholders.
     */
    private static final String[] EmptyStringArray = new String[0];
    /**
     * Sets ChildIds to NULL through mDatabase.update with an empty where string and no arguments,
     * which removes the stored direct-child lists while keeping the points. Later reads through
     * getDirectChildIds or bytesToUuidHashset get whatever that decoder makes of NULL. Errors are
     * printed.
     */
    public void dropChildIds() {
        @SuppressWarnings("unchecked")
		VectorNS<Integer>[] clusterChildIds = new VectorNS[10];

        ContentValues values = new ContentValues();
        // The cast picks the byte[] overload of put, so the column is cleared as a blob value.
        values.put(tPointIndex.childIdsName, (byte[])null);

        try {
        	mDatabase.update(tPointIndex.tableName, values, "", EmptyStringArray);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Sets DataSource and DataSourceId to NULL on every row with one UPDATE that has no WHERE
     * clause. Errors are printed.
     */
    public void dropDataSourceInfo() {
        ContentValues values = new ContentValues();
        values.put(tPointIndex.dataSourceName, "");
        values.put(tPointIndex.dataSourceIdName, "");

        try {
            String sql = "UPDATE " + tPointIndex.tableName + " SET " + tPointIndex.dataSourceName + "=NULL, " + tPointIndex.dataSourceIdName + "=NULL";
            mDatabase.executeSql(sql);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }    

    /**
     * Fills in the columns that the partial and blob reads leave out, namely cluster indices,
     * parent, properties, data source and child IDs, by reading the 15 Completion columns of the
     * object's row. Nothing happens for a null object, a closed connection or an ID with no row.
     */
    public void loadCompletely(MapObject mapObject) {
        if ((mapObject != null) && (isDbOpen())) {
            StringBuilder sb = new StringBuilder();
            // The column order here must match the positions parseCompletionPoiObject reads, given
            // in DbScheme.tPointIndex.Completion.
            addSelectColumnNames(sb, tPointIndex.tableName, tPointIndex.Completion.columnNamesCompletion);
            sb.append(" WHERE ");
            sb.append(SqlHelper.whereFragment(tPointIndex.idName + " = ?", mapObject.getUuid().toString()));

            IResultSet rs = null;
            try {
                rs = mDatabase.executeQuery(sb.toString());
                // Only the first row is used; ID is the primary key, so there is at most one.
                if (rs.moveNext()) {
                    parseCompletionPoiObject(rs, mapObject);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Saves to tPointIndex with a full, non-forced write.
     */
    public void saveOrUpdateMapObject(MapObject mapObject) throws Exception {
        saveOrUpdateMapObject(mapObject, null, false, false);
    }

    /**
     * Full, non-partial save into the named table, or into tPointIndex when tableName is null.
     */
    @Override
    public void saveOrUpdateMapObject(MapObject mapObject, String tableName, boolean forceWrite) throws Exception {
        saveOrUpdateMapObject(mapObject, tableName, false, forceWrite);
    }

    /**
     * A cluster's direct children are saved first, recursively, and then the object itself, so a
     * whole tree is written depth first. Only Poi instances are written; other MapObject types
     * pass through with no effect. The type check relies on POICLUSTER objects being PoiCluster
     * instances, because the cast fails otherwise.
     */
    public void saveOrUpdateMapObject(MapObject mapObject, String tableName, boolean savePartial, boolean forceWrite) throws Exception {
        if (mapObject != null) {
            // Children are written before the parent, so by the time the cluster's ChildIds blob
            // is stored, the rows it names have been written too.
            if (mapObject.getType() == MapObject.MetaType.POICLUSTER) {
                PoiCluster cluster = (PoiCluster) mapObject;
                if (cluster.getDirectChilds() != null) {
                    for (MapObject subMapObject : cluster.getDirectChilds()) {
                        saveOrUpdateMapObject(subMapObject, tableName, savePartial, forceWrite);
                    }
                }
            }
            // Cluster or not, the object itself is written here after its children.
            if (mapObject instanceof Poi) {
                saveOrUpdatePoi((Poi)mapObject, tableName, savePartial, forceWrite);
            }
        }
    }

    /**
     * Drops the per-level cluster indexes, which are named after their columns as in
     * createIndices, and two named indexes, all inside one transaction. The first failing
     * statement skips the rest, the exception is swallowed, and the transaction is still ended
     * with true in finally.
     */
    public void dropIndices() {
        if (mDatabase != null) {
            String tableName = tPointIndex.tableName;
            String indexNameClusterIndex = tableName + tPointIndex.clusterIndexBaseName + "Index";
            String indexNameLatLon = tableName + tPointIndex.latitudeName + tPointIndex.longitudeName + "Index";
            String indexNameName = tableName + tPointIndex.nameName + "Index";


            try {
                /* DROP INDICES */
                mDatabase.beginTransaction();
                // The loop covers levels 0 through getMaxClusterLevel, the same range
                // createIndices uses, so each index created there has a drop here.
                for (int clusterIndex = 0; clusterIndex <= ClusterAddressCalculator.getMaxClusterLevel(); clusterIndex++) {
                    mDatabase.executeSql(SqlHelper.dropIndexStatement(tPointIndex.clusterIndexBaseName + clusterIndex, true));
                }
                mDatabase.executeSql(SqlHelper.dropIndexStatement(indexNameLatLon, true));
                mDatabase.executeSql(SqlHelper.dropIndexStatement(indexNameName, true));
            } catch (Exception ex) {
            } finally {
                // Runs whether or not a drop failed, so the transaction opened above is always
                // ended.
                try {
                    mDatabase.endTransaction(true);
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Creates one single-column index per cluster level, named after the column, a two-column
     * Latitude/Longitude index, and an index on ParentID named after the column. These back the
     * level lookups, box queries and parent lookups issued elsewhere in this class. A failing
     * statement stops the rest, the error is swallowed, and the transaction is ended with true in
     * finally.
     */
    public void createIndices() {
        if (mDatabase != null) {
            String tableName = tPointIndex.tableName;
            String indexNameClusterIndex = tableName + tPointIndex.clusterIndexBaseName + "Index";
            String indexNameLatLon = tableName + tPointIndex.latitudeName + tPointIndex.longitudeName + "Index";
            String indexNameName = tableName + tPointIndex.nameName + "Index";

            try {
                /* RECREATE INDICES */
                mDatabase.beginTransaction();
                // Level indexes are named after their column, for example ClusterIndex3, which is
                // the name dropIndices drops.
                for (int clusterIndex = 0; clusterIndex <= ClusterAddressCalculator.getMaxClusterLevel(); clusterIndex++) {
                    String statement = SqlHelper.createIndexStatement(
                                            tableName, 
                                            new String[] { tPointIndex.clusterIndexBaseName + clusterIndex },
                                            tPointIndex.clusterIndexBaseName + clusterIndex, 
                                            true);
                    mDatabase.executeSql(statement);
                }

                // Box queries filter on both coordinates, so a single index covers both columns.
                mDatabase.executeSql(SqlHelper.createIndexStatement(tableName, 
                                                                    new String[]{tPointIndex.latitudeName, tPointIndex.longitudeName},
                                                                    indexNameLatLon,
                                                                    true));
                
                // The index on ParentID is also named ParentID.
                mDatabase.executeSql(SqlHelper.createIndexStatement(tableName, new String[]{tPointIndex.parentIdName}, tPointIndex.parentIdName, true));
            } catch (Exception ex) {
            } finally {
                // Runs even after a failure, so the transaction is always closed.
                try {
                    mDatabase.endTransaction(true);
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Creates the schema inside one transaction when the connection is open: the meta table with
     * version 2, the point table, the phoneme table and the indexes. With reInit, the three tables
     * and the indexes are dropped first. If a step fails after the meta table has been created and
     * filled, the connection is closed and the database file is deleted.
     */
    @Override
    public void initDataStructure(boolean reInit)  throws Exception {
        if (isDbOpen()) {
            mDatabase.beginTransaction();
            String tableName = tPointIndex.tableName;
            boolean isFirstInit = false;
            // Drop errors are printed but do not stop the creation steps that follow.
            if (reInit) {
                try {
                    mDatabase.executeSql(SqlHelper.dropTableStatement(tDbSchemeMetaInfo.tableName, true));
                    mDatabase.executeSql(SqlHelper.dropTableStatement(tPointIndexPhonemes.tableName, true));
                    mDatabase.executeSql(SqlHelper.dropTableStatement(tPointIndex.tableName, true));
                    dropIndices();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                // The meta table is created first. If this or the insert throws, isFirstInit is
                // still false, the later steps are skipped, and the catch leaves the database file
                // alone.
                mDatabase.executeSql(SqlHelper.createTableStatement(tDbSchemeMetaInfo.tableName, tDbSchemeMetaInfo.columnNames, tDbSchemeMetaInfo.columnTypes, false));
                // Records schema version 2 in the single DbScheme column.
                mDatabase.executeSql(SqlHelper.insertStatement(tDbSchemeMetaInfo.tableName, tDbSchemeMetaInfo.columnNames, new Object[] { 2 }));

                // Past this point a failure means a half-built new schema, so the catch removes
                // the whole file.
                isFirstInit = true;

                // The point table uses the full 25-column list, so positions in the table match
                // columnNames.
                mDatabase.executeSql(SqlHelper.createTableStatement(tableName, tPointIndex.columnNames, tPointIndex.columnTypes, true));
                String phonemesSql = SqlHelper.createTableStatement(tPointIndexPhonemes.tableName, tPointIndexPhonemes.columnNames, tPointIndexPhonemes.columnTypes, false, true);
                mDatabase.executeSql(phonemesSql);
                createIndices();
            } catch (Throwable e) {
                // The connection is closed before the file is deleted, and getDbFilename is still
                // read from it afterwards to find the file.
                if(isFirstInit) {
	                mDatabase.close();
	                File file = new File(mDatabase.getDbFilename());
	                file.delete();
                }
            }
            // The transaction is ended with true on both the success and the failure path.
            mDatabase.endTransaction(true);
        }
    }

    /**
     * With no box and level -1, deletes the rows whose level-0 cluster index is -1.
     */
    private void deleteAllClusterMapObjects() {
    	deleteAllClusterMapObjects(null, -1);
    }
    
    /**
     * Deletes rows selected through a subquery on ID. With a level above 0, it deletes rows
     * visible at that level (index greater than -1); otherwise it deletes rows whose level-0 index
     * is -1. A box, when given, adds a position condition; level 3 with a box gives "... WHERE
     * <box> AND ClusterIndex3>-1);". Errors are printed.
     */
    private void deleteAllClusterMapObjects(BoundingBox boundingBox, int clusterLevel) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(tPointIndex.tableName);
        // The outer statement deletes by ID from the subquery, which carries all the filtering.
        sb.append(" WHERE " + tPointIndex.idName + " IN (");
        	sb.append("SELECT " + tPointIndex.idName + " FROM ");
        	sb.append(tPointIndex.tableName);
        	sb.append(" WHERE ");
        	// The box condition ends with " AND " so the level condition can follow directly.
        	if(boundingBox != null) {
            	sb.append(SqlHelper.inBoundingBoxFragment(tPointIndex.latitudeName, tPointIndex.longitudeName, boundingBox));
            	sb.append(" AND ");
        	}
        	// Level 0 takes the else branch, so 0 and -1 behave the same. saveOrUpdatePoi asserts
        	// that any non-POI has a negative level-0 index.
        	if(clusterLevel > 0) {
            	sb.append(tPointIndex.clusterIndexBaseName);
            	sb.append(clusterLevel);
        		sb.append(">-1);");
        	} else {
            	sb.append(tPointIndex.clusterIndexBaseName);
            	sb.append(0);
        		sb.append("=-1);");
        	}
        try {
            mDatabase.executeSql(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes -1 into the cluster index of every level from 1 up in every row, leaving level 0
     * unchanged, so all points count as hidden above level 0. With a maximum level of 9 this
     * produces "SET ClusterIndex1 = -1, ..., ClusterIndex9 = -1". getMaxClusterLevel must not
     * exceed 9, the last ClusterIndex column in the schema.
     */
    public void setPoiVisibilityToLevel0() {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(tPointIndex.tableName);
        sb.append(" SET ");
        // The loop starts at 1 on purpose, so the level-0 values stay as they are.
        for (int clusterLevel = 1; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
            sb.append(tPointIndex.clusterIndexBaseName + clusterLevel + " = " + (-1) + ", ");
        }
        // Removes the ", " left after the last assignment.
        sb.delete(sb.length() - 2, sb.length());
        try {
            mDatabase.executeSql(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In one transaction, deletes rows whose Type is 2, reloads every row whose Type is 1,
     * recomputes each cluster index from position, and saves the objects again. Any exception
     * rolls the transaction back through endTransaction(false), and the result set is closed in
     * finally.
     */
    public void deletePoiClustersAndResetPoiVisibility(IMapObjectStore objectFactory) {
        IResultSet rs = null;
        try {
            // delete clusters
            mDatabase.beginTransaction();
            // Done first, so the reload below reads only rows that are left.
            deleteAllClusters();

            // Compares Type with the text "1"; whereFragment fills the placeholder.
            String whereFragment = SqlHelper.whereFragment("Type=?", "1");
            StringBuilder sb = new StringBuilder();
            addSelectColumnNamesWithoutChildBlob(sb);
            sb.append(" WHERE " + whereFragment);

            // Full columns are read so the objects come back completely loaded before they are
            // saved.
            rs = mDatabase.executeQuery(sb.toString());

            VectorNS<Poi> pois = new VectorNS<Poi>();
            addPoiObjects(rs, pois, objectFactory);
            // Indices are recomputed for levels 0 through getMaxClusterLevel, the same range
            // saveOrUpdatePoi writes.
            for (Poi mapObject : pois) {
                for (int clusterLevel = 0; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
                    mapObject.updateClusterIndexForLevelWithPosition(clusterLevel);
                }
                // The loaded objects start out not dirty and the save is not forced, so a row is
                // rewritten only if recomputing the indices leaves the object dirty.
                this.saveOrUpdateMapObject(mapObject);
            }

            // Commits only when every object saved without an exception.
            mDatabase.endTransaction(true);

        } catch (Exception ex) {
           ex.printStackTrace();
           try {
               // Rolls back the deletion and all re-saves made so far.
               mDatabase.endTransaction(false);
           } catch (Exception e) {
           }

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * In one transaction, deletes the rows inside the box whose Type is 2 and whose cluster index
     * at this level is 0 or more. A failure is printed and rolled back.
     */
    public void deletePoiClusters(BoundingBox boundingBox, int clusterLevel) {
        try {
            mDatabase.beginTransaction();
            String tableName = tPointIndex.tableName;
            // Three conditions are joined with AND: position inside the box, index at this level
            // at least 0, and Type equal to 2.
            String pointWhere = SqlHelper.inBoundingBoxFragment(tPointIndex.latitudeName, 
                    tPointIndex.longitudeName,
                    boundingBox) + 
                                " AND " + 
                                SqlHelper.whereFragment(tPointIndex.clusterIndexBaseName + clusterLevel + " >= ?", "0") + 
                                " AND " + 
                                SqlHelper.whereFragment("Type = ?", "2");
            mDatabase.executeSql(SqlHelper.deleteStatement(tableName, pointWhere));
            mDatabase.endTransaction(true);
        } catch (Exception ex) {
           ex.printStackTrace();
           try {
               mDatabase.endTransaction(false);
           } catch (Exception e) {
           }
        }
    }
    
    /**
     * Counts non-null ID values in a table. Returns 0 for a null table name, a missing connection,
     * or any query error, so callers cannot tell an empty table from a failure.
     */
    int getRowCount(String tableName) {
        int count = 0;
        if ((tableName != null) && (mDatabase != null)) {
            IResultSet rs = null;
            try {
                // ID is the primary key in the tables defined here, so this equals the row count.
                rs = mDatabase.executeQuery("SELECT Count(ID) FROM " + tableName);
                rs.moveNext();
                count = rs.getInt(mDatabase.getTableIndexOffset() + 1);
            } catch (Exception ex) {
               ex.printStackTrace();
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return count;
    }

    /**
     * Number of rows in tPointIndex, including clusters.
     */
    public int getPoiCount() {
        return getRowCount(tPointIndex.tableName);
    }

    private void saveOrUpdateTrack(MapTrack mapTrack) {
        if ((mapTrack != null) && (mapTrack.isDirty())) {
        } 
    }

    /**
     * Writes a point only when it has a position and is dirty, or when forceWrite is set. Only the
     * column groups whose dirty flag is set go into values, and savePartial limits the write to
     * position, type and category, child count and name, the columns of the Partial selection. A
     * stored point that is not forced is updated by ID; otherwise a new row is inserted, so a
     * forced write always inserts. A phoneme row for name search is written only when the name
     * itself is dirty.
     */
    private void saveOrUpdatePoi(Poi poi, String tableName, boolean savePartial, boolean forceWrite) throws Exception {
        // forceWrite overrides the dirty check, so clean objects are written too.
        if ((poi != null) && (poi.getPosition() != null) && (poi.isDirty() || forceWrite)) {
            // A null table name means the main point table; rewritePoiTable passes the temporary
            // table instead.
            if (tableName == null) {
                tableName = tPointIndex.tableName;
            }

            ContentValues values = new ContentValues();
            // Cluster indices are written for every level from 0 to getMaxClusterLevel and are
            // left out of partial saves.
            if ((!savePartial) && (poi.isClusterIndexDirty() || forceWrite)) {
                for (int clusterLevel = 0; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
                   values.put(tPointIndex.clusterIndexBaseName + clusterLevel, poi.getClusterIndexForLevel(clusterLevel));
                }
               // With assertions enabled, any non-POI must have a negative level-0 index.
               assert((poi.getType() == MapObject.MetaType.POI) || (poi.getClusterIndexForLevel(0) < 0)); 
            }
            // Position is always part of a partial save, whatever its dirty flag.
            if (savePartial || poi.isPositionDirty() || forceWrite) {
                Coordinate coord = poi.getPosition().getCoordinate();
                values.put(tPointIndex.latitudeName, coord.getLatitude());
                values.put(tPointIndex.longitudeName, coord.getLongitude());
                values.put(tPointIndex.altitudeName, coord.getAltitude());
            }
            // Type and category travel together as the object-data group, which a partial save
            // always includes.
            if (savePartial || poi.isMapObjectDataDirty() || forceWrite) {
                values.put(tPointIndex.typeName, poi.getType().value);
                values.put(tPointIndex.categoryName, poi.getCategory());
            }
            // Properties are stored as a JSON string produced by getPropertiesAsJsonString.
            if ((!savePartial) && (poi.isPropertiesDirty() || forceWrite)) {
                values.put(tPointIndex.propertiesName, poi.getPropertiesAsJsonString());
            }
            if ((!savePartial) && (poi.isParentIdDirty() || forceWrite)) {
                values.put(tPointIndex.parentIdName, (poi.getParentId() != null)  ? poi.getParentId().toString() : null);
            }
            if ((!savePartial) && (poi.isDataSourceDirty() || forceWrite)) {
                values.put(tPointIndex.dataSourceName, poi.getDataSource().value);
                values.put(tPointIndex.dataSourceIdName, poi.getDataSourceId());
            }
            // For clusters, the child count is always written in a partial save, while the child
            // ID blob is written only in a full save.
            if (poi.getType() == MapObject.MetaType.POICLUSTER) {
                PoiCluster poiCluster = (PoiCluster)poi;
                if ((savePartial || poiCluster.isMapObjectDataDirty()) || forceWrite) {
                    values.put(tPointIndex.childCountName, poiCluster.getOverallChildCount());
                    // Stored with uuidCollectionToBytes; getDirectChildIds and the parsers decode
                    // it with bytesToUuidHashset.
                    if (!savePartial) {
                        values.put(tPointIndex.childIdsName, SqlHelper.uuidCollectionToBytes(poiCluster.getDirectChildIds()));
                    }
                }
            }

            
            // Stays empty unless the conditions below add a phoneme; an empty set means no phoneme
            // write.
            ContentValues phonemeValues = new ContentValues();
            if (savePartial || poi.isNameDirty() || forceWrite) {
                values.put(tPointIndex.nameName, poi.getName());
                // A phoneme is computed only when the name really changed, the object is not a
                // cluster, the name is not null and contains no '{'. A forced write of a clean
                // name therefore leaves the phoneme table untouched.
                if (poi.isNameDirty() && (poi.getType() != MapObject.MetaType.POICLUSTER) && (poi.getName() != null) && (poi.getName().indexOf('{') < 0)) {
                    String phoneme = Phonemes.fromString(poi.getName());
                    phonemeValues.put(tPointIndexPhonemes.phonemeName, phoneme);
                }
            }
            // Modified is set to the current time in milliseconds on every write, whichever groups
            // changed.
            values.put(tPointIndex.modifiedName, System.currentTimeMillis());
            
            // Stored, unforced objects are updated by ID. If updating the phoneme row throws, a
            // new phoneme row with the ID is inserted instead.
            if (poi.isAlreadyStoredInDatabase() && (!forceWrite)) {
            	mDatabase.updateWithId(tableName, values, poi.getUuid().toString());
            	if(phonemeValues.size() > 0) {
            		try {
            			mDatabase.updateWithId(tPointIndexPhonemes.tableName, phonemeValues, poi.getUuid().toString());
            		} catch (Exception ex) {
            			// The ID is added only here, because updateWithId already targets the row
            			// by ID.
            			phonemeValues.put(tPointIndexPhonemes.idName, poi.getUuid().toString());
            			mDatabase.insert(tPointIndexPhonemes.tableName, phonemeValues);
            		}
            	}
            } else {
            	// Inserts need the ID as a column value since there is no existing row to address.
            	values.put(tPointIndex.idName, poi.getUuid().toString());
            	mDatabase.insert(tableName, values);
                if(phonemeValues.size() > 0) {
                	phonemeValues.put(tPointIndexPhonemes.idName, poi.getUuid().toString());
                	mDatabase.insert(tPointIndexPhonemes.tableName, phonemeValues);
                }
                // The next unforced save of this object becomes an update.
                poi.setIsAlreadyStoredInDatabase(true);
            }
            
            // The dirty flags are cleared only after a full save into tPointIndex. A partial save,
            // or a save into another table such as the temporary one in rewritePoiTable, keeps
            // them so the main table is still written later.
            if (!savePartial) {
                if (tableName.equals(tPointIndex.tableName)) {
                    poi.setIsDirty(false);
                }
            }
        }
    }

    /**
     * Deletes a stored point or cluster by ID from tPointIndex and from tPointIndexPhonemes.
     * Objects never stored, or a missing connection, make this a no-op, and exceptions reach the
     * caller.
     */
    public void deleteMapObject(MapObject mapObject) throws Exception {
        if ((mDatabase != null) && (mapObject != null) && (mapObject.isAlreadyStoredInDatabase())) {
            String tableName = null;
            String whereClause = null;
            if ((mapObject.getType() == MapObject.MetaType.POI) || (mapObject.getType() == MapObject.MetaType.POICLUSTER)) {
                tableName = tPointIndex.tableName;
                // Both deletes use this same ID condition, since the phoneme row shares the
                // point's ID.
                whereClause = SqlHelper.whereFragment("ID=?", mapObject.getUuid().toString());
            }
            mDatabase.executeSql(SqlHelper.deleteStatement(tableName, whereClause));
            // Removes the name-search entry so the phoneme join no longer finds the deleted point.
            mDatabase.executeSql(SqlHelper.deleteStatement(tPointIndexPhonemes.tableName, whereClause));
        }
    }

    /**
     * Deletes every row whose Type is 2 from tPointIndex in one statement; exceptions reach the
     * caller.
     */
    public void deleteAllClusters() throws Exception {
        if (mDatabase != null) {
            String tableName = tPointIndex.tableName;
            // The type is compared as the text "2".
            String whereClause = SqlHelper.whereFragment("Type=?", "2");
            mDatabase.executeSql(SqlHelper.deleteStatement(tableName, whereClause));
        }
    }

    /**
     * Wraps addPoiObjects with a new list.
     */
    public VectorNS<Poi> getPoiObjects(IResultSet rs, IMapObjectStore objectFactory) throws Exception {
        VectorNS<Poi> pois = new VectorNS<Poi>();
        addPoiObjects(rs, pois, objectFactory);
        return pois;
    }

    /**
     * Turns each row of rs into a Poi or PoiCluster, sets objectFactory as its source store and
     * appends it to pois. The parser is chosen once from the column count: the 23-column query set
     * uses parsePoiObject and the 8-column Partial set uses parsePartialPoiObject. Rows that fail
     * to parse come back as null and are skipped. A null result set or list does nothing.
     */
    public void addPoiObjects(IResultSet rs, VectorNS<Poi> pois, IMapObjectStore objectFactory) throws Exception {
        if ((rs != null) && (pois != null)) {

            long time = 0;
            long readTime = 0;
            long processingTime = 0;
            time = System.currentTimeMillis();
            
            // The choice rests only on the number of columns, so any new selection list must stay
            // on the correct side of 20 to get the matching parser.
            int columnCount = rs.getColumnCount();
            // result sets with fewer columns come from the partial column selection
            boolean loadPartially = (columnCount < 20);
            
            // Each row is handled on its own, so one bad row drops only that object.
            while (rs.moveNext()) {
                long startTime = System.currentTimeMillis();
                Poi poi = null;
                if (loadPartially) {
                    poi = parsePartialPoiObject(rs);
                } else {
                    poi = parsePoiObject(rs);
                }
                long endTime = System.currentTimeMillis();
                readTime += (endTime - startTime);

                // setSourceMapObjectStore is called here, since the row parsers do not set it.
                if (poi != null) {
                    poi.setSourceMapObjectStore(objectFactory);
                    pois.addElement(poi);
                }
                processingTime += (System.currentTimeMillis() - endTime);
            }
            time = System.currentTimeMillis();
        }
    }

    /**
     * Wraps addTrackObjects with a new list.
     */
    public VectorNS<MapObject> getTrackObjects(IResultSet rs) throws Exception {
        VectorNS<MapObject> pathObjects = new VectorNS<MapObject>();
        addTrackObjects(rs, pathObjects);
        return pathObjects;
    }

    /**
     * Adds one object per row from parseTrackObject, skipping nulls; a null argument does nothing.
     */
    public void addTrackObjects(IResultSet rs, VectorNS<MapObject> mapObjects) throws Exception {
        if ((rs != null) && (mapObjects != null)) {
            while (rs.moveNext()) {
                MapTrack mapTrack = parseTrackObject(rs);
                if (mapTrack != null) {
                    mapObjects.addElement(mapTrack);
                }
            }
        }
    }

    /**
     * Parses a row selected with columnNamesQuery: 1 ID, 2–11 ClusterIndex0–9, 12–14 latitude,
     * longitude and altitude, 15 Type, 16 Category, 17 Name, 18 ParentID, 19 ChildCount, 20
     * Properties, 21 DataSource, 22 DataSourceId, 23 ChildIds, each shifted by
     * getTableIndexOffset. Only the POI and POICLUSTER types produce an object; otherwise poi
     * stays null, the calls after the branch fail inside the try, and null is returned after the
     * trace is printed.
     */
    private Poi parsePoiObject(IResultSet rs) {
        Poi poi = null;
        try {
            // UUID.fromString throws on text that is not a UUID, which ends parsing of this row
            // with null.
            UUID poiId = UUID.fromString(rs.getString(1 + mDatabase.getTableIndexOffset()));
            UUID parentId = null;
            // An empty ParentID string is treated like NULL, meaning no parent.
            String parentIdString = rs.getString(18 + mDatabase.getTableIndexOffset());
            if ((parentIdString != null) && (parentIdString.length() > 0)) {
                parentId = UUID.fromString(parentIdString);
            }
            double latitude = rs.getDouble(12 + mDatabase.getTableIndexOffset());
            double longitude = rs.getDouble(13 + mDatabase.getTableIndexOffset());
            float altitude = (float) rs.getDouble(14 + mDatabase.getTableIndexOffset());

            GeoPoint position = new GeoPoint(new Coordinate(latitude, longitude, altitude));
            // Reads getMaxClusterLevel + 1 values starting at position 2, which fits the ten
            // ClusterIndex columns only while the maximum level is 9 or less.
            long[] clusterIndices = new long[ClusterAddressCalculator.getMaxClusterLevel() + 1];
            for (int i = 0; i < clusterIndices.length; i++) {
                clusterIndices[i] = rs.getLong(2 + i + mDatabase.getTableIndexOffset());
            }
            MapObject.MetaType type = MapObject.MetaType.fromInt(rs.getInt(15 + mDatabase.getTableIndexOffset()));
            int category = rs.getInt(16 + mDatabase.getTableIndexOffset());
            String name = rs.getString(17 + mDatabase.getTableIndexOffset());
            String propertiesAsString = rs.getString(20 + mDatabase.getTableIndexOffset());
            
            // Plain points read the data source columns; clusters read ChildCount and ChildIds
            // instead.
            if (type == MapObject.MetaType.POI) {
                MapObject.DataSource dataSource = MapObject.DataSource.fromInt(rs.getInt(21 + mDatabase.getTableIndexOffset()));
                String dataSourceId = rs.getString(22 + mDatabase.getTableIndexOffset());
                poi = new Poi(poiId, parentId, clusterIndices, type, category, name, propertiesAsString, position, dataSource, dataSourceId);
                
            } else if (type == MapObject.MetaType.POICLUSTER) { 
                // ChildCount is the overall count stored with the cluster, not the size of the
                // ChildIds set.
                int overallChildCount = rs.getInt(19 + mDatabase.getTableIndexOffset());
                HashSet<UUID> childIds = SqlHelper.bytesToUuidHashset(rs.getBytes(23 + mDatabase.getTableIndexOffset()));
                
                poi = new PoiCluster(poiId, parentId, clusterIndices, type, category, name, propertiesAsString, overallChildCount, childIds, position);
            } 
            
            // Objects freshly read count as unchanged and already stored, so an unforced save does
            // nothing and a forced save inserts.
            poi.setIsDirty(false);
            poi.setIsAlreadyStoredInDatabase(true);
            poi.setCompletelyLoaded(true);
            
        } catch (Exception ex) {
           ex.printStackTrace();
        }
        return poi;
    }
    
    /**
     * Parses a row from the eight Partial columns: 1 ID, 2–4 position, 5 Type, 6 Category, 7 Name,
     * 8 ChildCount. Parent, cluster indices, properties, data source and child IDs are left null
     * or UNKNOWN and the object is marked not completely loaded, so loadCompletely can add them
     * later. Other types give null, as in parsePoiObject.
     */
    private Poi parsePartialPoiObject(IResultSet rs) {
        Poi poi = null;
        try {
            // The positions follow the order of Partial.columnNamesPartial and must change
            // together with it.
            UUID poiId = UUID.fromString(rs.getString(1 + mDatabase.getTableIndexOffset()));
            double latitude = rs.getDouble(2 + mDatabase.getTableIndexOffset());
            double longitude = rs.getDouble(3 + mDatabase.getTableIndexOffset());
            float altitude = (float) rs.getDouble(4 + mDatabase.getTableIndexOffset());

            GeoPoint position = new GeoPoint(new Coordinate(latitude, longitude, altitude));
            MapObject.MetaType type = MapObject.MetaType.fromInt(rs.getInt(5 + mDatabase.getTableIndexOffset()));
            int category = rs.getInt(6 + mDatabase.getTableIndexOffset());
            String name = rs.getString(7 + mDatabase.getTableIndexOffset());
            
            
            // Same constructor arguments as readPoi uses, so objects from search and from the blob
            // cache look alike.
            if (type == MapObject.MetaType.POI) {
            	poi = new Poi(poiId, 
            			null,
            			null, 
            			type, 
            			category, 
            			name, 
            			null,
            			position, 
            			MapObject.DataSource.UNKNOWN, 
            			null);
                
            } else if (type == MapObject.MetaType.POICLUSTER) { 
                int overallChildCount = rs.getInt(8 + mDatabase.getTableIndexOffset());
                
                poi = new PoiCluster(poiId,
                		null,
                		null, 
                		type, 
                		category, 
                		name, 
                		null,
                		overallChildCount,
                		null,
                		position);
            } 
            
            // Not completely loaded, which is what loadCompletely checks against and resets.
            poi.setIsDirty(false);
            poi.setIsAlreadyStoredInDatabase(true);
            poi.setCompletelyLoaded(false);
        } catch (Exception ex) {
           ex.printStackTrace();
        }
        return poi;
    }

    /**
     * Applies the 15 Completion columns to an object that already has its ID, type and position:
     * 1–10 ClusterIndex0–9, 11 ParentID, 12 Properties, 13 DataSource, 14 DataSourceId, 15
     * ChildIds. Which extra fields are read depends on the object's existing type. Afterwards the
     * object is marked not dirty and completely loaded; an exception is printed and leaves it
     * partly updated.
     */
    public void parseCompletionPoiObject(IResultSet rs, MapObject mapObject) {
        try {
            UUID parentId = null;
            // An empty ParentID string counts as no parent, the same rule parsePoiObject uses.
            String parentIdString = rs.getString(11 + mDatabase.getTableIndexOffset());
            if ((parentIdString != null) && (parentIdString.length() > 0)) {
                parentId = UUID.fromString(parentIdString);
            }
            mapObject.setParentId(parentId);

            // Positions start at 1 here instead of 2 because the Completion selection has no ID
            // column.
            long[] clusterIndices = new long[ClusterAddressCalculator.getMaxClusterLevel() + 1];
            for (int i = 0; i < clusterIndices.length; i++) {
                clusterIndices[i] = rs.getLong(1 + i + mDatabase.getTableIndexOffset());
            }
            mapObject.setClusterIndices(clusterIndices);

            String propertiesAsString = rs.getString(12 + mDatabase.getTableIndexOffset());
            mapObject.setPropertiesAsJsonString(propertiesAsString);

            // The type comes from the object, not the row, so it must have been set by the earlier
            // partial or blob read.
            if (mapObject.getType() == MapObject.MetaType.POI) {
                MapObject.DataSource dataSource = MapObject.DataSource.fromInt(rs.getInt(13 + mDatabase.getTableIndexOffset()));
                mapObject.setDataSource(dataSource);

                String dataSourceId = rs.getString(14 + mDatabase.getTableIndexOffset());
                mapObject.setDataSourceId(dataSourceId);
            } else if (mapObject.getType() == MapObject.MetaType.POICLUSTER) {
                HashSet<UUID> childIds = SqlHelper.bytesToUuidHashset(rs.getBytes(15 + mDatabase.getTableIndexOffset()));

                ((PoiCluster) mapObject).setDirectChildIds(childIds);
            } 

            // Cleared after all the setters run, so a later unforced save does not write these
            // fields back.
            mapObject.setIsDirty(false);
            mapObject.setCompletelyLoaded(true);
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }

    /**
     * Returns a new empty MapTrack for each row; no column of the row is read.
     */
    private MapTrack parseTrackObject(IResultSet rs) {
        MapTrack mapTrack = null;
        try {
            mapTrack = new MapTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapTrack;
    }
    
    /**
     * Prints SQLite's EXPLAIN QUERY PLAN output for a query to standard output, with column names
     * first and then each row, tab separated. Errors are printed and the result set is closed in
     * finally.
     */
    void explainQueryPlan(String query) {
    	if(mDatabase != null) {
    		IResultSet rs = null;
			try {
	    		// The prefix is SQLite syntax, so this works only on a connection that accepts it.
	    		rs = mDatabase.executeQuery("EXPLAIN QUERY PLAN " + query);
	    		String[] colNames = rs.getColumnNames();
	    		for(String colName : colNames) {
	    			System.out.print(colName + "\t");
	    		}
	    		System.out.println();
	    		System.out.println();
	    		int colCount = rs.getColumnCount();
	    		while(rs.moveNext()) {
	    			for(int i = 0; i < colCount; i++) {
	    				// The loop index starts at 0 and adds 1 plus the offset, covering every
	    				// column in order.
	    				System.out.print(rs.getString(i + 1 + mDatabase.getTableIndexOffset()) + "\t");
	    			}
	    			System.out.println();
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
			}
    	}
    }

	/**
	 * Creates one cache table per level from 0 to getMaxClusterLevel, each with an index on its
	 * ClusterIndex column named "<table>_ClusterIndex". A failure at one level is printed and the
	 * loop goes on with the next level.
	 */
	public void createDbBlobTables()
	{
		for (int clusterLevel = 0; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
            try {
                String tableName = tClusterBlobCache.tableName + clusterLevel;
                // The level is suffixed to the base name, matching the names
                // addMapObjectsFromDbBlobCache and saveDbBlobClusterCache build.
                mDatabase.executeSql(SqlHelper.createTableStatement(tableName, tClusterBlobCache.columnNames, tClusterBlobCache.columnTypes, true));
                // Lookups in the cache filter on ClusterIndex equality, and this index serves
                // them.
                mDatabase.executeSql(SqlHelper.createIndexStatement(tableName, tClusterBlobCache.clusterIndexName, tableName + "_" + tClusterBlobCache.clusterIndexName, true));
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
	}

	/**
	 * Rebuilds tPointIndex with only the rows reached through the cluster addresses covering the
	 * box, each copied once. Rows go by forced insert into tPointIndexTmp, then the indexes and
	 * the old table are dropped, the copy is renamed to tPointIndex, and the indexes are
	 * recreated, all inside beginTransaction and endTransaction. Rows not returned by any address
	 * range are not copied and are gone once the old table is dropped. Phoneme rows stay where
	 * they are.
	 */
	public void rewritePoiTable(BoundingBox boundingBox, IMapObjectStore mapObjectStore) {
		try {
			beginTransaction();
			
	        // The copy gets the same 25-column layout, so the rename yields a table that the rest
	        // of this class can read unchanged.
	        String tableName = tPointIndex.tableName + "Tmp";
	        mDatabase.executeSql(SqlHelper.createTableStatement(tableName, tPointIndex.columnNames, tPointIndex.columnTypes, true));
			// Levels are walked upward from 0, which the lower-level check below relies on.
			for (int clusterLevel = 0; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
				int count = 0;
				// Address sets for this level that cover the box; each gives start addresses
				// sharing one range length.
				VectorNS<ClusterAddressSet> addressSets = ClusterAddressCalculator.calculateClusterAddressesForRangeWithOverflow(clusterLevel, boundingBox);
				VectorNS<Poi> pois = new VectorNS<Poi>();
				for(ClusterAddressSet addressSet : addressSets) {
					for(long startAddress : addressSet.mAddressStartValues) {
						pois.clear();
						// Reads the inclusive range with full columns, so every written row
						// carries all its data.
						addMapObjects(pois, clusterLevel, startAddress, addressSet.mAddressRange, mapObjectStore);
						if(pois.size() > 0) {
							for(Poi poi : pois) {
								boolean writePoi = true;
								// A point with a non-negative index at any lower level was already
								// copied when that level ran, so it is skipped here. For indices
								// -1, -1 and 57 at levels 0 to 2, the point is copied at level 2
								// and skipped at level 3 and above.
								for(int cl = clusterLevel - 1; cl >= 0; cl--) {
									if(poi.getClusterIndexForLevel(cl) >= 0) {
										writePoi = false;
										break;
									}
								}
								if(writePoi) {
									// forceWrite turns this into an insert even though the object
									// is marked as stored. The save targets the temporary table,
									// so the dirty flags are kept.
									saveOrUpdateMapObject(poi, tableName, false, true);
									count++;
								}
							}
						}
					}
				}
				System.out.println("Cluster level " + clusterLevel + ": re-wrote " + count + " pois");
			}
			System.out.println("dropping indices...");
			// The index names do not include the table, so the old indexes are dropped before the
			// table swap and recreated afterwards.
			dropIndices();
			System.out.println("dropping old table...");
			// The old table is removed before the rename, because the copy is renamed to the same
			// name.
			mDatabase.executeSql(SqlHelper.dropTableStatement(tPointIndex.tableName, true));
			System.out.println("renaming table...");
			// After the rename, tPointIndex holds only the copied rows.
			mDatabase.executeSql(SqlHelper.renameTableStatement(tableName, tPointIndex.tableName));
			System.out.println("re-create indices...");
			// Recreated on the renamed table, since the drop above removed the old ones.
			createIndices();
			System.out.println("end transaction...");
			endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Column names, SQL types and 1-based column positions for every table this class uses. The
	 * positions are the ones the parsers read as literal numbers, so changing any array order
	 * means changing the matching reads.
	 */
	public static final class DbScheme {
		
		/**
		 * Main point table: one row per point or cluster, with a cluster index column for each
		 * level from 0 to 9, the position, type data, parent and child information, data source,
		 * and modification fields.
		 */
		public static final class tPointIndex {
            public static final String tableName = "tPointIndex";
            /**
             * The *Index constants give each column's 1-based position in columnNames and
             * columnNamesQuery, before the result-set offset is added.
             */
            public static final String idName                   = "ID";            public static final String idType                   = "TEXT PRIMARY KEY";         public static final int idIndex                   =  1; 
            /**
             * Level columns are named by appending the level number to this base, and index names
             * reuse the same text.
             */
            public static final String clusterIndexBaseName     = "ClusterIndex";
            /**
             * A value of -1 in a level column marks the point as not shown at that level; other
             * values are cluster addresses.
             */
            public static final String clusterIndex0Name        = clusterIndexBaseName + 0;    public static final String clusterIndex0Type        = "INTEGER";                  public static final int clusterIndex0Index   =  2; 
            public static final String clusterIndex1Name        = clusterIndexBaseName + 1;    public static final String clusterIndex1Type        = "INTEGER";                  public static final int clusterIndex1Index   =  3; 
            public static final String clusterIndex2Name        = clusterIndexBaseName + 2;    public static final String clusterIndex2Type        = "INTEGER";                  public static final int clusterIndex2Index   =  4; 
            public static final String clusterIndex3Name        = clusterIndexBaseName + 3;    public static final String clusterIndex3Type        = "INTEGER";                  public static final int clusterIndex3Index   =  5; 
            public static final String clusterIndex4Name        = clusterIndexBaseName + 4;    public static final String clusterIndex4Type        = "INTEGER";                  public static final int clusterIndex4Index   =  6; 
            public static final String clusterIndex5Name        = clusterIndexBaseName + 5;    public static final String clusterIndex5Type        = "INTEGER";                  public static final int clusterIndex5Index   =  7; 
            public static final String clusterIndex6Name        = clusterIndexBaseName + 6;    public static final String clusterIndex6Type        = "INTEGER";                  public static final int clusterIndex6Index   =  8; 
            public static final String clusterIndex7Name        = clusterIndexBaseName + 7;    public static final String clusterIndex7Type        = "INTEGER";                  public static final int clusterIndex7Index   =  9; 
            public static final String clusterIndex8Name        = clusterIndexBaseName + 8;    public static final String clusterIndex8Type        = "INTEGER";                  public static final int clusterIndex8Index   = 10; 
            public static final String clusterIndex9Name        = clusterIndexBaseName + 9;    public static final String clusterIndex9Type        = "INTEGER";                  public static final int clusterIndex9Index   = 11; 
            public static final String latitudeName             = "Latitude";                  public static final String latitudeType             = "REAL";                     public static final int latitudeIndex             = 12; 
            public static final String longitudeName            = "Longitude";                 public static final String longitudeType            = "REAL";                     public static final int longitudeIndex            = 13; 
            public static final String altitudeName             = "Altitude";                  public static final String altitudeType             = "REAL";                     public static final int altitudeIndex             = 14; 
            public static final String typeName                 = "Type";                      public static final String typeType                 = "INTEGER";                  public static final int typeIndex                 = 15; 
            public static final String categoryName             = "Category";                  public static final String categoryType             = "INTEGER";                  public static final int categoryIndex             = 16; 
            public static final String nameName                 = "Name";                      public static final String nameType                 = "TEXT";                     public static final int nameIndex                 = 17; 
            public static final String parentIdName             = "ParentID";                  public static final String parentIdType             = "TEXT";                     public static final int parentIdIndex             = 18; 
            public static final String childCountName           = "ChildCount";                public static final String childCountType           = "INTEGER";                  public static final int childCountIndex           = 19;
            public static final String propertiesName           = "Properties";                public static final String propertiesType           = "TEXT";                     public static final int propertiesIndex           = 20; 
            public static final String dataSourceName           = "DataSource";                public static final String dataSourceType           = "INTEGER";                  public static final int dataSourceIndex           = 21; 
            public static final String dataSourceIdName         = "DataSourceId";              public static final String dataSourceIdType         = "TEXT";                     public static final int dataSourceIdIndex         = 22; 
            public static final String childIdsName             = "ChildIds";                  public static final String childIdsType             = "INTEGER";                  public static final int childIdsIndex             = 23; 
            public static final String modifiedName             = "Modified";                  public static final String modifiedType             = "INTEGER";                  public static final int modifiedIndex             = 24; 
            /**
             * Part of the created table, but no method of this class reads or writes it.
             */
            public static final String synchronizedName         = "Synchronized";              public static final String synchronizedType         = "INTEGER";                  public static final int synchronizedIndex         = 25;
            
            /**
             * The full layout used for CREATE TABLE, both for the main table and for the temporary
             * table in rewritePoiTable.
             */
            public static final String[] columnNames           = {                            idName, 
                                                                                              clusterIndex0Name, 
                                                                                              clusterIndex1Name, 
                                                                                              clusterIndex2Name, 
                                                                                              clusterIndex3Name, 
                                                                                              clusterIndex4Name, 
                                                                                              clusterIndex5Name, 
                                                                                              clusterIndex6Name, 
                                                                                              clusterIndex7Name, 
                                                                                              clusterIndex8Name, 
                                                                                              clusterIndex9Name, 
                                                                                              latitudeName, 
                                                                                              longitudeName, 
                                                                                              altitudeName, 
                                                                                              typeName, 
                                                                                              categoryName, 
                                                                                              nameName, 
                                                                                              parentIdName, 
                                                                                              childCountName, 
                                                                                              propertiesName, 
                                                                                              dataSourceName, 
                                                                                              dataSourceIdName, 
                                                                                              childIdsName,
                                                                                              modifiedName,
                                                                                              synchronizedName};
                                                                      
            /**
             * Must stay aligned entry for entry with columnNames, since the two are paired by
             * position when the table is created.
             */
            public static final String[] columnTypes           = {                            idType, 
                                                                                              clusterIndex0Type, 
                                                                                              clusterIndex1Type, 
                                                                                              clusterIndex2Type, 
                                                                                              clusterIndex3Type, 
                                                                                              clusterIndex4Type, 
                                                                                              clusterIndex5Type, 
                                                                                              clusterIndex6Type, 
                                                                                              clusterIndex7Type, 
                                                                                              clusterIndex8Type, 
                                                                                              clusterIndex9Type, 
                                                                                              latitudeType, 
                                                                                              longitudeType, 
                                                                                              altitudeType, 
                                                                                              typeType, 
                                                                                              categoryType, 
                                                                                              nameType, 
                                                                                              parentIdType, 
                                                                                              childCountType, 
                                                                                              propertiesType, 
                                                                                              dataSourceType, 
                                                                                              dataSourceIdType, 
                                                                                              childIdsType,
                                                                                              modifiedType,
                                                                                              synchronizedType};
            
            /**
             * The 23 columns read by full queries, without Modified and Synchronized;
             * parsePoiObject reads positions 1–23 in this order, and the count of 23 makes
             * addPoiObjects choose the full parser.
             */
            public static final String[] columnNamesQuery           = {                        idName, 
                                                                                               clusterIndex0Name, 
                                                                                               clusterIndex1Name, 
                                                                                               clusterIndex2Name, 
                                                                                               clusterIndex3Name, 
                                                                                               clusterIndex4Name, 
                                                                                               clusterIndex5Name, 
                                                                                               clusterIndex6Name, 
                                                                                               clusterIndex7Name, 
                                                                                               clusterIndex8Name, 
                                                                                               clusterIndex9Name, 
                                                                                               latitudeName, 
                                                                                               longitudeName, 
                                                                                               altitudeName, 
                                                                                               typeName, 
                                                                                               categoryName, 
                                                                                               nameName, 
                                                                                               parentIdName, 
                                                                                               childCountName, 
                                                                                               propertiesName, 
                                                                                               dataSourceName, 
                                                                                               dataSourceIdName, 
                                                                                               childIdsName};
                                                                      
            /**
             * Types matching columnNamesQuery entry for entry.
             */
            public static final String[] columnTypesQuery           = {                        idType, 
                                                                                               clusterIndex0Type, 
                                                                                               clusterIndex1Type, 
                                                                                               clusterIndex2Type, 
                                                                                               clusterIndex3Type, 
                                                                                               clusterIndex4Type, 
                                                                                               clusterIndex5Type, 
                                                                                               clusterIndex6Type, 
                                                                                               clusterIndex7Type, 
                                                                                               clusterIndex8Type, 
                                                                                               clusterIndex9Type, 
                                                                                               latitudeType, 
                                                                                               longitudeType, 
                                                                                               altitudeType, 
                                                                                               typeType, 
                                                                                               categoryType, 
                                                                                               nameType, 
                                                                                               parentIdType, 
                                                                                               childCountType, 
                                                                                               propertiesType, 
                                                                                               dataSourceType, 
                                                                                               dataSourceIdType, 
                                                                                               childIdsType};
            
            /**
             * Same order as columnNamesQuery without ID, so each column sits one position earlier.
             */
            public static final String[] columnNamesQueryWithoutId  = {                        clusterIndex0Name, 
                                                                                               clusterIndex1Name, 
                                                                                               clusterIndex2Name, 
                                                                                               clusterIndex3Name, 
                                                                                               clusterIndex4Name, 
                                                                                               clusterIndex5Name, 
                                                                                               clusterIndex6Name, 
                                                                                               clusterIndex7Name, 
                                                                                               clusterIndex8Name, 
                                                                                               clusterIndex9Name, 
                                                                                               latitudeName, 
                                                                                               longitudeName, 
                                                                                               altitudeName , 
                                                                                               typeName, 
                                                                                               categoryName, 
                                                                                               nameName, 
                                                                                               parentIdName, 
                                                                                               childCountName, 
                                                                                               propertiesName, 
                                                                                               dataSourceName, 
                                                                                               dataSourceIdName, 
                                                                                               childIdsName};
                                                                     
            /**
             * Same as columnNamesQuery minus ChildIds, leaving 22 columns, still above the
             * threshold of 20 that picks the full parser.
             */
            public static final String[] columnNamesQueryWithoutChildBlob = {                  idName, 
                                                                                               clusterIndex0Name, 
                                                                                               clusterIndex1Name, 
                                                                                               clusterIndex2Name, 
                                                                                               clusterIndex3Name, 
                                                                                               clusterIndex4Name, 
                                                                                               clusterIndex5Name, 
                                                                                               clusterIndex6Name, 
                                                                                               clusterIndex7Name, 
                                                                                               clusterIndex8Name, 
                                                                                               clusterIndex9Name, 
                                                                                               latitudeName, 
                                                                                               longitudeName, 
                                                                                               altitudeName, 
                                                                                               typeName, 
                                                                                               categoryName, 
                                                                                               nameName, 
                                                                                               parentIdName, 
                                                                                               childCountName, 
                                                                                               propertiesName, 
                                                                                               dataSourceName, 
                                                                                               dataSourceIdName};

            /**
             * Positions for the eight-column selection read by parsePartialPoiObject; with fewer
             * than 20 columns, addPoiObjects treats these rows as partial.
             */
            public static final class Partial {
                public static final int idIndex       = 1; 
                public static final int latitudeIndex = 2; 
                public static final int longitudeIndex            = 3; 
                public static final int altitudeIndex             = 4; 
                public static final int typeIndex                 = 5; 
                public static final int categoryIndex             = 6; 
                public static final int nameIndex                 = 7; 
                public static final int childCountIndex           = 8;
                
                /**
                 * The order here fixes the positions listed above and must change together with
                 * them.
                 */
                public static final String[] columnNamesPartial           = {              idName, 
                                                                                           latitudeName, 
                                                                                           longitudeName, 
                                                                                           altitudeName, 
                                                                                           typeName, 
                                                                                           categoryName, 
                                                                                           nameName, 
                                                                                           childCountName};
                                                                          
                public static final String[] columnTypesPartial           = {              idType, 
                                                                                           latitudeType, 
                                                                                           longitudeType, 
                                                                                           altitudeType, 
                                                                                           typeType, 
                                                                                           categoryType, 
                                                                                           nameType, 
                                                                                           childCountType};
            }
            
            /**
             * Positions for the 15 columns read by parseCompletionPoiObject to finish a partially
             * loaded object.
             */
            public static final class Completion {
                public static final int          clusterIndex0Index   =  1; 
                public static final int          clusterIndex1Index   =  2; 
                public static final int          clusterIndex2Index   =  3; 
                public static final int          clusterIndex3Index   =  4; 
                public static final int          clusterIndex4Index   =  5; 
                public static final int          clusterIndex5Index   =  6; 
                public static final int          clusterIndex6Index   =  7; 
                public static final int          clusterIndex7Index   =  8; 
                public static final int          clusterIndex8Index   =  9; 
                public static final int          clusterIndex9Index   = 10; 
                public static final int                                                      parentIdIndex             = 11; 
                public static final int                                                      propertiesIndex           = 12; 
                public static final int                                                      dataSourceIndex           = 13; 
                public static final int                                                      dataSourceIdIndex         = 14; 
                public static final int                                                      childIdsIndex             = 15;
                
                /**
                 * No ID column, so cluster index positions start at 1 rather than 2.
                 */
                public static final String[] columnNamesCompletion  = {                        clusterIndex0Name, 
                                                                                               clusterIndex1Name, 
                                                                                               clusterIndex2Name, 
                                                                                               clusterIndex3Name, 
                                                                                               clusterIndex4Name, 
                                                                                               clusterIndex5Name, 
                                                                                               clusterIndex6Name, 
                                                                                               clusterIndex7Name, 
                                                                                               clusterIndex8Name, 
                                                                                               clusterIndex9Name, 
                                                                                               parentIdName, 
                                                                                               propertiesName, 
                                                                                               dataSourceName, 
                                                                                               dataSourceIdName, 
                                                                                               childIdsName};
            }
		}
		
		/**
		 * Name-search table with one row per point under the same ID, joined to tPointIndex with
		 * USING(ID) and holding the output of Phonemes.fromString.
		 */
		public static final class tPointIndexPhonemes {
			public static final String tableName            = "tPointIndexPhonemes";
	        public static final String idName               = "ID";               public static final String idType     = "TEXT PRIMARY KEY"; public static final int idIndex     = 1;
	        /**
	         * Compared to the search phoneme through SqlHelper.matchFragment.
	         */
	        public static final String phonemeName          = "Phoneme";          public static final String phonemeType     = "TEXT";            public static final int phonemeIndex = 2;

	        public static final String[] columnNames        = {                   idName, 
																				phonemeName};

	        public static final String[] columnTypes        = {                   idType, 
																				phonemeType};
	    }
		
		/**
		 * Layout shared by the per-level cache tables, tClusterBlobCache0 up to the maximum level,
		 * where each row holds one cluster address, one category, and the packed points for that
		 * pair.
		 */
		public static final class tClusterBlobCache {
	        public static final String tableName            = "tClusterBlobCache";
	        /**
	         * Holds the address at the table's own level only, unlike the ten level columns in
	         * tPointIndex.
	         */
	        public static final String clusterIndexName     = "ClusterIndex";     public static final String clusterIndexType     = "INTEGER";
	        public static final String categoryName         = "Category";         public static final String categoryType         = "INTEGER";
	        /**
	         * Concatenated writePoi records with no count or separator, read until the bytes run
	         * out.
	         */
	        public static final String blobName             = "Blob";             public static final String blobType             = "BLOB";        
	        
	        public static final String[] columnNames        = {                   clusterIndexName,
																				categoryName,
	                                                                            blobName};
	                                                                            
	        public static final String[] columnTypes        = {                   clusterIndexType, 
	        																	categoryType,
	                                                                            blobType};
		}
		
		/**
		 * Only the table name is defined here.
		 */
		public static final class tPathIndex {
	        public static final String tableName                 = "tPathIndex";
		}

		/**
		 * Single-column table recording the schema version; initDataStructure inserts 2 when it
		 * creates the table.
		 */
		public static final class tDbSchemeMetaInfo {
	        public static final String tableName                            = "tDbSchemeMetaInfo";
	        /**
	         * Declared REAL even though the inserted value is the integer 2.
	         */
	        public static final String dbSchemeVersionName                  = "DbSchemeVersion";      public static final String dbSchemeVersionType = "REAL";
	        
	        public static final String[] columnNames                       = {                         dbSchemeVersionName};
	                                                                                                  
			public static final String[] columnTypes                       = {                         dbSchemeVersionType};
		}
	}
}
