/*
 * Contract for moving map objects between a database and their object form. It covers saving,
 * updating and deleting single objects, and reading points of interest and tracks from result sets
 * into a new list or appended to an existing one. It also removes all clusters.
 */
package shared.onyx.mapobject.store;

import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.sql.IDatabase;
import shared.onyx.sql.IResultSet;
import shared.onyx.util.VectorNS;

public interface IMapObjectDatabaseMapper {
	
	void saveOrUpdateMapObject(MapObject mapObject, IDatabase database) throws Exception ;
	void saveOrUpdateMapObject(MapObject mapObject,  IDatabase database, String clusterParentObjectId, boolean updatePosition, boolean updateCluster) throws Exception ;
	void deleteMapObject(MapObject mapObject,  IDatabase database) throws Exception ;
	VectorNS<Poi> getPoiObjects(IResultSet rs, IMapObjectStore db) throws Exception ;
	void addPoiObjects(IResultSet rs, VectorNS<Poi> objects, IMapObjectStore db) throws Exception ;
	VectorNS<MapObject> getTrackObjects(IResultSet rs) throws Exception ;
	void addTrackObjects(IResultSet rs, VectorNS<MapObject> objects) throws Exception ;
	void deleteAllClusters(IDatabase targetDb) throws Exception ;
	void parseCompletionPoiObject(IResultSet rs, MapObject poi);
}
