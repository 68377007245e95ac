/*
 * Holds one grouping key and the elements collected under it by groupBy.
 */
package shared.onyx.util;

public class ElementGroup<ElementType,GroupKeyType>
{
    public GroupKeyType Key;
    public VectorNS<ElementType> Entries = new VectorNS<ElementType>();
    
    public ElementGroup(GroupKeyType key)
    {
        Key = key;
    }
}
