/*
 * Forwards imported POIs to a SqlMapObjectStore inside one transaction: beginImport opens it,
 * importPoi saves each POI, and endImport closes it and prints the total. A POI whose save throws
 * is printed and not counted. When the store is null, every call does nothing.
 */
package shared.onyx.mapobject.importer;

import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.store.SqlMapObjectStore;

public class SqlMapObjectStoreImportHandler implements IImportHandler
{
	int count;

	SqlMapObjectStore mSqlMapObjectStore;
	
	public SqlMapObjectStoreImportHandler(SqlMapObjectStore sqlMapObjectStore)
	{
		mSqlMapObjectStore = sqlMapObjectStore;
	}
	
	protected SqlMapObjectStore getMapObjectStore()
	{
		return mSqlMapObjectStore;
	}
	
	@Override
	public void beginImport()
	{
		if (mSqlMapObjectStore != null)
			mSqlMapObjectStore.beginTransaction();
	}

	@Override
	public void importPoi(Poi poi)
	{
		if (mSqlMapObjectStore != null)
		{
			try
			{
				mSqlMapObjectStore.saveOrUpdateMapObject(poi, false);
				count++;
				// Prints progress every 100000 saved POIs, in thousands, e.g. " 200k".
				if (count % 100000 == 0)
					System.out.print(" " + count / 1000 + "k");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void endImport()
	{
		if (mSqlMapObjectStore != null)
		{
			mSqlMapObjectStore.endTransaction();
			System.out.println("imported pois: " + count);
		}
	}	
}
