/*
 * Collects Completable objects and forwards complete and release to each one in insertion order.
 * add returns its argument, so an object can be registered in the same expression that creates it.
 */
package org.openstreetmap.osmosis.core.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class CompletableContainer implements Completable {
    private List<Completable> objects = new ArrayList<Completable>();

    public <T extends Completable> T add(T object) {
        objects.add(object);
        return object;
    }

    @Override
    public void complete() {
        for (Completable object : objects) {
            object.complete();
        }
    }

    @Override
    public void release() {
        // The Completable objects are iterated as Releasable. An exception from one of them stops
        // the remaining calls.
        for (Releasable object : objects) {
            object.release();
        }
    }
}
