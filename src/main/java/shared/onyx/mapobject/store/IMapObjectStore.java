/*
 * Pairs a reader and a writer over one closable store, with checks for integrity and for a needed
 * scheme update.
 */
package shared.onyx.mapobject.store;

import shared.onyx.util.ICloseable;

public interface IMapObjectStore extends ICloseable {

	IMapObjectReader getMapObjectReader();
	IMapObjectWriter getMapObjectWriter();

	boolean validateObjectStoreIntegrity() throws Exception;

	boolean updateSchemeRequired();
}
