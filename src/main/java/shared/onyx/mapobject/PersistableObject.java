/*
 * Gives each stored object a UUID identity, a dirty flag, a flag for whether it is already in the
 * database and a reference to the store it was read from. New objects start dirty and unsaved, and
 * the copy constructor carries all four values over.
 */
package shared.onyx.mapobject;

import java.util.UUID;

import shared.onyx.mapobject.store.IMapObjectStore;

public class PersistableObject
{

    private UUID mUuid;
    private boolean mIsDirty;
    private boolean mIsAlreadyStoredInDatabase;
    private IMapObjectStore mSourceMapObjectStore;

    public PersistableObject()
    {
        // Creates a fresh random identity for each new object.
        this(UUID.randomUUID());
    }

    public PersistableObject(UUID uuid)
    {
        this.mUuid = uuid;
        // A new object is dirty until it has been stored.
        this.mIsDirty = true;
        this.mIsAlreadyStoredInDatabase = false;
    }

    /**
     * Copies the store reference too, so the copy loads from and belongs to the same store as the
     * original.
     */
    public PersistableObject(PersistableObject persistableObject)
    {
        this.mUuid = persistableObject.mUuid;
        this.mIsDirty = persistableObject.mIsDirty;
        this.mIsAlreadyStoredInDatabase
                = persistableObject.mIsAlreadyStoredInDatabase;
        this.mSourceMapObjectStore = persistableObject.mSourceMapObjectStore;
    }

    public UUID getUuid()
    {
        return mUuid;
    }

    public void setUuid(UUID uuid)
    {
        this.mUuid = uuid;
    }

    public boolean isDirty()
    {
        return mIsDirty;
    }

    public void setIsDirty(boolean isDirty)
    {
        this.mIsDirty = isDirty;
    }

    /**
     * Goes through setIsDirty so that a subclass override of that method also handles this call.
     */
    public void setDirty()
    {
        setIsDirty(true);
    }

    public boolean isAlreadyStoredInDatabase()
    {
        return mIsAlreadyStoredInDatabase;
    }

    public void setIsAlreadyStoredInDatabase(boolean isAlreadyStoredInDatabase)
    {
        this.mIsAlreadyStoredInDatabase = isAlreadyStoredInDatabase;
    }

    /**
     * Null for objects not read from a store. MapObject then skips lazy loading.
     */
    public IMapObjectStore getSourceMapObjectStore()
    {
        return mSourceMapObjectStore;
    }

    public void setSourceMapObjectStore(IMapObjectStore sourceMapObjectStore)
    {
        this.mSourceMapObjectStore = sourceMapObjectStore;
    }

}
