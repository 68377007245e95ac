/*
 * Write side of a map object store: it saves, updates and deletes points singly or in batches,
 * builds or removes poi clusters, and rewrites stored objects through an IMapObjectProcessor.
 */
package shared.onyx.mapobject.store;

import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;

public interface IMapObjectWriter  {
	
	void saveOrUpdateMapObject(Poi entry) throws Exception;
	
	void saveOrUpdateMapObjects(Iterable<Poi> pois) throws Exception;
	
	void deleteMapObject(MapObject obj) throws Exception;

	void deleteMapObjects(Iterable<Poi> allPois) throws Exception;

	void performClustering() throws Exception;
	
	void deletePoiClustersAndResetPoiVisibility();
	
	void updateScheme(IMapObjectProcessor processor) throws Exception;
}
