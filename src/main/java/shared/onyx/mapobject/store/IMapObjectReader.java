/*
 * Read side of a map object store. It fetches objects by cluster level and bounding box,
 * optionally filtered by category, by a name search around a center with a limit, or by id. It
 * also lists child ids and fills in a partly loaded object.
 */
package shared.onyx.mapobject.store;

import java.util.HashSet;
import java.util.UUID;

import shared.onyx.location.BoundingBox;
import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.MapObject;
import shared.onyx.util.VectorNS;

public interface IMapObjectReader {
	
	VectorNS<MapObject> getMapObjects(int clusterLevel, BoundingBox boundingBox, boolean keepAllObjectsInOverlappingClusters);
	
	VectorNS<MapObject> getMapObjects(int clusterLevel, BoundingBox boundingBox, VectorNS<Integer> categories);

	VectorNS<MapObject> getMapObjects(String searchPattern, Coordinate searchCenter, int limit);

	MapObject getMapObject(UUID id);

	HashSet<UUID> getDirectChildIds(UUID id);

	void loadCompletely(MapObject object);
}
