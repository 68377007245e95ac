package shared.onyx.collection;

/**
 * Decides which entries a filter keeps.
 */
public interface IEntryFilter<T>
{
	boolean shouldTakeEntry(T entry);
}
