/*
 * Wraps a mutable vector, and callers add directly to the returned instance.
 */
package shared.onyx.clustering;

import shared.onyx.util.VectorNS;

public class ObjectSet<T> {
    private VectorNS<T> mObjects = new VectorNS<T>();

    public VectorNS<T> getObjects() {
        return mObjects;
    }
}
