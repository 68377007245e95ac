/*
 * Reads POIs and POI clusters stored in the version 1 table layout; the base class builds it for
 * stored version 1 to read the old rows during an upgrade. getAllMapObjects selects all sixteen
 * tPointIndex columns in their declared order and hands the result set to addPoiObjects.
 * addPoiObjects turns each row, through parsePoiObject, into a Poi or PoiCluster tagged with the
 * given store. The nested DbScheme hides the base class's DbScheme inside this class, so every
 * DbScheme reference here uses the V1 column positions.
 */
package shared.onyx.mapobject.store.mapper;

import java.util.HashSet;
import java.util.UUID;

import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.GeoPoint;
import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.PoiCluster;
import shared.onyx.mapobject.store.IMapObjectStore;
import shared.onyx.sql.IDatabase;
import shared.onyx.sql.IResultSet;
import shared.onyx.sql.SqlHelper;
import shared.onyx.util.VectorNS;

public class MapObjectSqlDatabaseMapperV1 extends MapObjectSqlDatabaseMapper
{
	public MapObjectSqlDatabaseMapperV1(IDatabase database) throws Exception
	{
		super(database);
	}

	private void addSelectColumnNames(StringBuilder sbQuery, String tableName)
	{
		addSelectColumnNames(sbQuery, tableName, DbScheme.tPointIndex.columnNames);
	}

	/**
	 * Builds a query such as SELECT ID, ClusterIndex0, … FROM tPointIndex, with SqlHelper joining
	 * the names. The order of columnNames decides which result position each column lands in.
	 */
	private void addSelectColumnNames(StringBuilder sbQuery, String tableName, String[] columnNames)
	{
		sbQuery.append("SELECT ");
		SqlHelper.addCommaSeperatedStrings(sbQuery, columnNames);
		sbQuery.append(" FROM ");
		sbQuery.append(tableName);
	}

	
	// Abstract method override
	@Override
	public VectorNS<Poi> getAllMapObjects(IMapObjectStore mapObjectStore)
	{
		VectorNS<Poi> mapObjects = new VectorNS<Poi>();

		StringBuilder sbQuery = new StringBuilder();
		// All columns in declared order, so result position n holds the column whose index
		// constant is n, before the offset.
		addSelectColumnNames(sbQuery, DbScheme.tPointIndex.tableName, DbScheme.tPointIndex.columnNames);

		IResultSet aggregatedResults = null;
		try
		{
			aggregatedResults = mDatabase.executeQuery(sbQuery.toString());
			addPoiObjects(aggregatedResults, mapObjects, mapObjectStore);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure that reaches here, such as in the query or in moving through rows, is
			// printed and rethrown as an unchecked exception carrying the cause's text.
			throw new RuntimeException(e.toString());
		}
		finally
		{
			// Close ResultSets
			try
			{
				if(aggregatedResults != null)
				{
					// Closed on success and on failure; errors from close are ignored.
					aggregatedResults.close();
				}
			}
			catch(Exception e)
			{

			}
		}
		return mapObjects;
	}


	public VectorNS<Poi> getPoiObjects(IResultSet resultSet, IMapObjectStore mapObjectStore) throws Exception
	{
		// A fresh list, filled by addPoiObjects from the rows still ahead of the result set's
		// cursor.
		VectorNS<Poi> poiObjects = new VectorNS<Poi>();
		addPoiObjects(resultSet, poiObjects, mapObjectStore);

		return poiObjects;
	}

	public void addPoiObjects(IResultSet resultSet, VectorNS<Poi> mapObjects, IMapObjectStore mapObjectStore) throws Exception
	{
		// A null result set or list makes this do nothing. Rows are appended, so elements already
		// in the list stay.
		if(resultSet != null && mapObjects != null)
		{
			long sqlQueryTookTime = 0, fullResultsetReadoutTookTime = 0;
			long start = System.currentTimeMillis();
			while(resultSet.moveNext())
			{
				long parsePoiStart = System.currentTimeMillis();
				Poi poiObject = parsePoiObject(resultSet);
				long parsePoiEnd = System.currentTimeMillis();
				sqlQueryTookTime += (parsePoiEnd - parsePoiStart);

				// A row that fails to parse gives null and is skipped, so one bad row does not
				// stop the readout.
				if(poiObject != null)
				{
					// The store may be null, as it is on the upgrade path.
					poiObject.setSourceMapObjectStore(mapObjectStore);
					mapObjects.addElement(poiObject);
				}
				fullResultsetReadoutTookTime += System.currentTimeMillis() - parsePoiEnd;
			}
			long end = System.currentTimeMillis();
		}
	}

	private Poi parsePoiObject(IResultSet resultSet)
	{
		Poi poiObject = null;
		try
		{
			// Every read adds the database's index offset to the 1-based V1 position. A missing or
			// malformed ID throws, is caught below, and drops the row.
			UUID id = UUID.fromString(resultSet.getString(DbScheme.tPointIndex.idIndex + mDatabase.getTableIndexOffset()));
			String parentIdString = resultSet.getString(DbScheme.tPointIndex.parentIdIndex + mDatabase.getTableIndexOffset());
			UUID parentId = null;
			// Null or empty parent text means no parent.
			if(parentIdString != null && parentIdString.length() > 0)
			{
				parentId = UUID.fromString(parentIdString);
			}

			double latitude = resultSet.getDouble(DbScheme.tPointIndex.latitudeIndex + mDatabase.getTableIndexOffset());
			double longitude = resultSet.getDouble(DbScheme.tPointIndex.longitudeIndex + mDatabase.getTableIndexOffset());
			// Altitude is read as a double and narrowed to float.
			float altitude = (float)resultSet.getDouble(DbScheme.tPointIndex.altitudeIndex + mDatabase.getTableIndexOffset());
			GeoPoint position = new GeoPoint(new Coordinate(latitude, longitude, altitude));

			// The V1 scheme stores cluster indices for levels 0 to 4
			int maxClusterLevel = 4;
			long[] clusterIndicesAdded = new long[maxClusterLevel + 1];
			for(int clusterIndexNumber = 0; clusterIndexNumber < clusterIndicesAdded.length; clusterIndexNumber++)
			{
				// Cluster columns run consecutively from position 2; for example, level 3 reads
				// position 2 + 3 = 5, which is ClusterIndex3.
				int dbIndex = DbScheme.tPointIndex.clusterIndex0Index + clusterIndexNumber + mDatabase.getTableIndexOffset();
				clusterIndicesAdded[clusterIndexNumber] = resultSet.getLong(dbIndex);
			}

			MapObject.MetaType type = MapObject.MetaType.fromInt(resultSet.getInt(DbScheme.tPointIndex.typeIndex + mDatabase.getTableIndexOffset()));
			int category = resultSet.getInt(DbScheme.tPointIndex.categoryIndex + mDatabase.getTableIndexOffset());
			String name = resultSet.getString(DbScheme.tPointIndex.nameIndex + mDatabase.getTableIndexOffset());
			String propertiesAsString = resultSet.getString(DbScheme.tPointIndex.propertiesIndex + mDatabase.getTableIndexOffset());

			// A type other than POI or POICLUSTER leaves poiObject null. The setIsDirty call below
			// then throws, the catch prints it, and null is returned, so the row is skipped.
			if(type == MapObject.MetaType.POI)
			{
				poiObject = new Poi(id, parentId, clusterIndicesAdded, type, category, name, propertiesAsString, position, MapObject.DataSource.UNKNOWN,	null);
			}
			else if(type == MapObject.MetaType.POICLUSTER)
			{
				// Clusters also carry their total child count and a blob of child UUIDs, which
				// SqlHelper decodes into a set.
				int overallChildCount = resultSet.getInt(DbScheme.tPointIndex.childCountIndex + mDatabase.getTableIndexOffset());
				byte[] childIdBlob = resultSet.getBytes(DbScheme.tPointIndex.childIdsIndex + mDatabase.getTableIndexOffset());
				HashSet<UUID> parsedChildIds = SqlHelper.bytesToUuidHashset(childIdBlob);
				poiObject = new PoiCluster(id, parentId, clusterIndicesAdded, type, category, name, propertiesAsString, overallChildCount, parsedChildIds, position);
			}

			// A freshly read object is marked as matching the database: not dirty, already stored
			// and completely loaded.
			poiObject.setIsDirty(false);
			poiObject.setIsAlreadyStoredInDatabase(true);
			poiObject.setCompletelyLoaded(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return poiObject;
	}




	/**
	 * The metadata table matches the base class's, while tPointIndex here spells out the full V1
	 * column layout.
	 */
	public static final class DbScheme
	{
		public static final class tDbSchemeMetaInfo
		{
			public static final String tableName = "tDbSchemeMetaInfo";

			public static final String dbSchemeVersionName = "DbSchemeVersion";
			public static final String dbSchemeVersionType = "REAL";

			public static final String[] columnNames = { dbSchemeVersionName };
			public static final String[] columnTypes = { dbSchemeVersionType };
		}

		public static final class tPointIndex
		{
			/**
			 * Each column has a name, an SQL type and a 1-based index equal to its position in
			 * columnNames.
			 */
			public static final String tableName = "tPointIndex";

			// ID
			public static final String idName = "ID";
			public static final String idType = "TEXT PRIMARY KEY";
			public static final int idIndex = 1;

			// Cluster indices
			public static final String clusterIndexBaseName = "ClusterIndex";
			public static final String clusterIndex0Name = "ClusterIndex0";
			public static final String clusterIndex0Type = "INTEGER";
			public static final int clusterIndex0Index = 2;

			public static final String clusterIndex1Name = "ClusterIndex1";
			public static final String clusterIndex1Type = "INTEGER";
			public static final int clusterIndex1Index = 3;

			public static final String clusterIndex2Name = "ClusterIndex2";
			public static final String clusterIndex2Type = "INTEGER";
			public static final int clusterIndex2Index = 4;

			public static final String clusterIndex3Name = "ClusterIndex3";
			public static final String clusterIndex3Type = "INTEGER";
			public static final int clusterIndex3Index = 5;

			public static final String clusterIndex4Name = "ClusterIndex4";
			public static final String clusterIndex4Type = "INTEGER";
			public static final int clusterIndex4Index = 6;

			// Position
			public static final String latitudeName = "Latitude";
			public static final String latitudeType = "REAL";
			public static final int latitudeIndex = 7;
			
			public static final String longitudeName = "Longitude";
			public static final String longitudeType = "REAL";
			public static final int longitudeIndex = 8;
			
			public static final String altitudeName = "Altitude";
			public static final String altitudeType = "REAL";
			public static final int altitudeIndex = 9;

			// Type
			public static final String typeName = "Type";
			public static final String typeType = "INTEGER";
			public static final int typeIndex = 10;

			// Category
			public static final String categoryName = "Category";
			public static final String categoryType = "INTEGER";
			public static final int categoryIndex = 11;

			// Name
			public static final String nameName = "Name";
			public static final String nameType = "TEXT";
			public static final int nameIndex = 12;

			// ParentID
			public static final String parentIdName = "ParentID";
			public static final String parentIdType = "TEXT";
			public static final int parentIdIndex = 13;

			// Child counts
			public static final String childCountName = "ChildCount";
			public static final String childCountType = "INTEGER";
			public static final int childCountIndex = 14;

			// Child IDs
			public static final String childIdsName = "ChildIds";
			public static final String childIdsType = "INTEGER";
			public static final int childIdsIndex = 15;

			// Properties
			public static final String propertiesName = "Properties";
			public static final String propertiesType = "TEXT";
			public static final int propertiesIndex = 16;

			/**
			 * The order must agree with the index constants, since parsePoiObject reads by
			 * position.
			 */
			public static final String[] columnNames = { idName, clusterIndex0Name, clusterIndex1Name, clusterIndex2Name, clusterIndex3Name, clusterIndex4Name, 
				latitudeName, longitudeName, altitudeName, typeName, categoryName, nameName, parentIdName, childCountName, childIdsName, propertiesName };
			public static final String[] columnTypes = {	idType, clusterIndex0Type, clusterIndex1Type, clusterIndex2Type, clusterIndex3Type, clusterIndex4Type, 
				latitudeType, longitudeType, altitudeType, typeType, categoryType, nameType, parentIdType, childCountType, childIdsType, propertiesType };
			
			/**
			 * Without ID every column moves up one position, so the index constants do not match a
			 * select built from this list.
			 */
			public static final String[] columnNamesWithoutId = { clusterIndex0Name, clusterIndex1Name, clusterIndex2Name, clusterIndex3Name, clusterIndex4Name, 
				latitudeName, longitudeName, altitudeName, typeName, categoryName, nameName, parentIdName, childCountName, childIdsName, propertiesName };

			/**
			 * Leaves out ChildIds, so in a select built from this list Properties sits at position
			 * 15 instead of 16.
			 */
			public static final String[] columnNamesWithoutChildBlob = { idName, clusterIndex0Name, clusterIndex1Name, clusterIndex2Name, clusterIndex3Name, clusterIndex4Name, 
				latitudeName, longitudeName, altitudeName, typeName, categoryName, nameName, parentIdName, childCountName, propertiesName };

		}
		
		/**
		 * For V1 only the table name of the path table is defined.
		 */
		public static final class tPathIndex
		{
			public static final String tableName = "tPathIndex";
		}
	}
}
