/*
 * Maps one map object to its replacement, as passed to IMapObjectWriter.updateScheme.
 */
package shared.onyx.mapobject.store;

import shared.onyx.mapobject.MapObject;

public interface IMapObjectProcessor {

	MapObject processMapObject(MapObject oldObject);
}
