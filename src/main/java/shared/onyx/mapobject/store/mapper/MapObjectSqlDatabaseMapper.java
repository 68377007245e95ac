/*
 * Base for versioned SQL map-object mappers. It reads the stored scheme version from the metadata
 * table and compares it with the latest version, 2. When the stored version is older, it upgrades
 * the database inside one transaction. A mapper matching the stored version reads every POI, this
 * instance rebuilds the table structure, and each kept POI is written back after optional
 * filtering and cluster-level adjustment. The transaction helpers and the open check swallow their
 * exceptions.
 */
package shared.onyx.mapobject.store.mapper;

import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.store.IMapObjectProcessor;
import shared.onyx.mapobject.store.IMapObjectStore;
import shared.onyx.sql.IDatabase;
import shared.onyx.sql.IResultSet;
import shared.onyx.util.VectorNS;

public abstract class MapObjectSqlDatabaseMapper 
{
	protected IDatabase mDatabase;

	/**
	 * Cached version: -1 means not yet read. It stays -1 if the query fails or returns no row, so
	 * getSchemeVersion retries on the next call.
	 */
	int mCurrentSchemeVersion;
	
	int mLatestSchemeVersion = 2;

	protected MapObjectSqlDatabaseMapper(IDatabase database)
	{
		mDatabase = database;
		mCurrentSchemeVersion = -1;
	}

	public int getSchemeVersion()
	{
		if(mCurrentSchemeVersion < 0 && isDbOpen())
		{
			// Get scheme version
			String schemeVersionStr = String.format("SELECT %s FROM %s", DbScheme.tDbSchemeMetaInfo.dbSchemeVersionName, DbScheme.tDbSchemeMetaInfo.tableName);
			IResultSet schemeVersionResultSet = null;
			try
			{
				schemeVersionResultSet = mDatabase.executeQuery(schemeVersionStr);
				if(schemeVersionResultSet.moveNext())
				{
					// Column 1 of the single-column select, shifted by the database's own index
					// offset.
					int schemeVersionNumberIndex = 1 + mDatabase.getTableIndexOffset();
					mCurrentSchemeVersion = schemeVersionResultSet.getInt(schemeVersionNumberIndex);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if(schemeVersionResultSet != null)
					{
						schemeVersionResultSet.close();
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
		
		return mCurrentSchemeVersion;
	}

	public boolean updateSchemeRequired()
	{
		// An unread version (-1) also counts as older than 2, but updateScheme then finds no
		// mapper for -1 and returns without changes.
		return getSchemeVersion() < mLatestSchemeVersion;
	}
	
	public void updateScheme(boolean poisVisibleOnAllClusterLevels, boolean importClusters, IMapObjectProcessor preUpdateFilter)
	{
		if(updateSchemeRequired())
		{
			// Mapper for the stored version; for example, version 1 gives a V1 mapper. It reads
			// the old rows while this instance writes the new structure.
			MapObjectSqlDatabaseMapper tempMapper = getDatabaseMapper(getSchemeVersion());
			if(tempMapper == null)
			{
				return;
			}
			System.out.println(mDatabase.getDbFilename() + " upgrading scheme...");
			// Read all pois with the old mapper and re-create the data structure
			try
			{		
				// Start the transaction
				beginTransaction();
				System.out.println(mDatabase.getDbFilename() + " reading pois...");
				VectorNS<Poi> allPois = tempMapper.getAllMapObjects(null);
				System.out.println(mDatabase.getDbFilename() + " creating data structure...");
				// Passing true asks to delete existing map objects, so every POI must already be
				// held in allPois.
				initDataStructure(true);
				System.out.println(mDatabase.getDbFilename() + " writing pois...");
				for(Poi mapObject : allPois)
				{
					if(preUpdateFilter != null)
					{
						// The filter's result replaces the POI and is cast back to Poi.
						mapObject = (Poi) preUpdateFilter.processMapObject(mapObject);
					}
					
					// Without importClusters only plain POIs are written, and clusters read from
					// the old scheme are dropped.
					if(importClusters == true || mapObject.getType() == MapObject.MetaType.POI)
					{
						if(poisVisibleOnAllClusterLevels == true)
						{
							// Inclusive bound: each level from 0 up to the maximum gets an index
							// computed from the POI's own coordinate.
							for(int clusterLevel = 0; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++)
							{
								mapObject.updateClusterIndexForLevelWithPosition(clusterLevel, mapObject.getPosition().getCoordinate());
							}
						}
						else
						{
							// Only visible on lowest level
							mapObject.updateClusterIndexForLevelWithPosition(0, mapObject.getPosition().getCoordinate());
							mapObject.hideMapObjectFromClusterLevelAndAbove(1);
						}
						mapObject.setParentId(null);
						saveOrUpdateMapObject(mapObject, null, true);
					}
				}
				endTransaction();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				try
				{
					// Ends the transaction with false, unlike the true passed on the success path.
					mDatabase.endTransaction(false);
				}
				catch(Exception e2)
				{
					
				}
			}
		}
	}

	public abstract VectorNS<Poi> getAllMapObjects(IMapObjectStore store);

	/**
	 * Does nothing in this class. updateScheme calls it on this instance for each kept POI, so
	 * rows are written only where a subclass overrides it.
	 */
	public void saveOrUpdateMapObject(MapObject mapObject, String updatedTimeStr, boolean isCloudData) throws Exception
	{
		
	}

	public void initDataStructure(boolean deleteExistingMapObjectsIfPresent) throws Exception
	{
		
	}

	/**
	 * Only versions 1 and 2 map to classes. Any other value, or a constructor that throws, gives
	 * null.
	 */
	public MapObjectSqlDatabaseMapper getDatabaseMapper(int schemeVersion)
	{
		MapObjectSqlDatabaseMapper usableMapper = null;
		try
		{
			if(schemeVersion == 1)
			{
				usableMapper = new MapObjectSqlDatabaseMapperV1(mDatabase);
			}
			else if(schemeVersion == 2)
			{
				usableMapper = new MapObjectSqlDatabaseMapperV2(mDatabase);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return usableMapper;
	}

	protected boolean isDbOpen()
	{
		boolean isOpen = false;
		try
		{
			// Any exception from the open check counts as closed.
			isOpen = mDatabase != null && mDatabase.isOpen();
		}
		catch(Exception e)
		{
			
		}
		return isOpen;
	}

	protected void beginTransaction()
	{
		if(mDatabase != null)
		{
			try
			{
				mDatabase.beginTransaction();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	protected void endTransaction()
	{
		if(mDatabase != null)
		{
			try
			{
				mDatabase.endTransaction(true);
			}
			catch(Exception e)
			{
				
			}
		}
	}

	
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
			public static final String tableName = "tPointIndex";
		}
	}
}
