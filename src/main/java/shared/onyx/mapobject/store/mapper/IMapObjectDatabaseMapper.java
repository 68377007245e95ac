/*
 * Declares the database operations a map-object store relies on: saving, updating and deleting map
 * objects, reading query result sets into POI or track lists, deleting all clusters, and
 * completing a partly loaded POI from a result row.
 */
package shared.onyx.mapobject.store.mapper;

import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.store.IMapObjectStore;
import shared.onyx.sql.IResultSet;
import shared.onyx.util.VectorNS;

public interface IMapObjectDatabaseMapper
{
	// Map object stuff
	void saveOrUpdateMapObject(MapObject mapObject) throws Exception;
	
	void saveOrUpdateMapObject(MapObject mapObject, String updatedTimeStr, boolean isCloudData, boolean updateExistingMapObject) throws Exception;

	void deleteMapObject(MapObject mapObject) throws Exception;

	VectorNS<Poi> getPoiObjects(IResultSet resultSet, IMapObjectStore mapObjectStore) throws Exception;

	/**
	 * The add variants append to a list the caller supplies instead of returning a new one.
	 */
	void addPoiObjects(IResultSet resultSet, VectorNS<Poi> mapObjects, IMapObjectStore mapObjectStore) throws Exception;

	VectorNS<MapObject> getTrackObjects(IResultSet resultSet) throws Exception;

	void addTrackObjects(IResultSet resultSet, VectorNS<MapObject> mapObjects) throws Exception;

	void deleteAllClusters() throws Exception;
	
	
	// Map object load completion stuff
	void parseCompletionPoiObject(IResultSet resultSet, MapObject mapObject);
}
