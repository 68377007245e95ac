/*
 * Static helpers that build, filter, search, compare, group and join collections, mostly returning
 * fresh VectorNS instances and leaving inputs untouched; merge is the exception, since it folds
 * later elements into the first. Filtering and searching leave the decision to an IEntryFilter,
 * grouping to a ValueExtractor that yields a hash key, and merging to an IAction2. groupByAndMerge
 * chains groupBy and merge so that each distinct key collapses to one element. The methods keep no
 * state between calls. They expect non-null containers, except the two equality checks, which
 * accept null.
 */
package shared.onyx.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;

import shared.onyx.collection.IEntryFilter;

public class CollectionHelper
{
    /**
     * Use this method with care, to avoid high number of small pieces of data!
     */
    public static <ElementType> VectorNS<ElementType> toVector(ElementType element)
    {
        VectorNS<ElementType> ret = new VectorNS<ElementType>();
        ret.addElement(element);
        return ret;
    }

    /**
     * Copies in array order; a null array throws NullPointerException from the for-each loop.
     */
    public static <ElementType> VectorNS<ElementType> toVectorArray(ElementType[] elements)
    {
        VectorNS<ElementType> ret = new VectorNS<ElementType>();
        for (ElementType cur : elements)
        {
            ret.addElement(cur);
        }
        return ret;
    }

    /**
     * Keeps accepted elements in input order and does not change the input vector.
     */
    public static <ElementType> VectorNS<ElementType> filter(VectorNS<ElementType> elements, IEntryFilter<ElementType> condition)
    {
        VectorNS<ElementType> ret = new VectorNS<ElementType>();
        for (ElementType cur : elements)
        {
            if (condition.shouldTakeEntry(cur))
            {
                ret.addElement(cur);
            }
        }
        return ret;
    }

    /**
     * Returns the first accepted element in iteration order, or null both when none matches and
     * when the matching element itself is null.
     */
    public static <ElementType> ElementType findFirst(Collection<ElementType> elements, IEntryFilter<ElementType> condition)
    {
        for (ElementType cur : elements)
        {
            if (condition.shouldTakeEntry(cur))
            {
                return cur;
            }
        }
        return null;
    }

    /**
     * Same search as the Collection overload, walking the array from index 0.
     */
    public static <ElementType> ElementType findFirst(ElementType[] elements, IEntryFilter<ElementType> condition)
    {
        for (ElementType cur : elements)
        {
            if (condition.shouldTakeEntry(cur))
            {
                return cur;
            }
        }
        return null;
    }

    /**
     * Splits with StringTokenizer, so runs of separators count as one and empty fields vanish:
     * "1,,2" with ',' gives two tokens. Each token goes through String2ValueConverter.convert and
     * is cast unchecked to ElementType, so a mismatching elementType only shows up as a
     * ClassCastException where the caller uses an element.
     */
    public static <ElementType> VectorNS<ElementType> splitTyped(String str, char sep, Class elementType) throws Exception
    {
        VectorNS<ElementType> ret = new VectorNS<ElementType>();

        StringTokenizer ts = new StringTokenizer(str, "" + sep);
        while (ts.hasMoreTokens())
        {
            ElementType valueTyped = (ElementType) String2ValueConverter.convert(ts.nextToken(), elementType);
            ret.addElement(valueTyped);
        }
        return ret;
    }

    /**
     * The separator is written only when the builder already holds text, so it goes between
     * elements; if leading elements render as empty strings, no separator precedes the next one,
     * e.g. ["", "a"] with "," yields "a". A null element throws on toString.
     */
    public static <ElementType> String concatValues(Iterable<ElementType> v, String sep)
    {
        StringBuilder sb = new StringBuilder();
        for (ElementType cur : v)
        {
            if (sb.length() > 0)
                sb.append(sep);
            sb.append(cur.toString());
        }
        return sb.toString();
    }

    /**
     * Same joining rule as the Iterable overload, applied to an array.
     */
    public static <ElementType> String concatValues(ElementType[] v, String sep)
    {
        StringBuilder sb = new StringBuilder();
        for (ElementType cur : v)
        {
            if (sb.length() > 0)
                sb.append(sep);
            sb.append(cur.toString());
        }
        return sb.toString();
    }

    /**
     * Two null arrays count as equal, one null does not; otherwise the lengths must match and each
     * pair must be both null or equal by equals, so [null, "a"] equals [null, "a"] but not ["a",
     * null].
     */
    public static <ElementType> boolean areArraysEqual(ElementType[] v1, ElementType[] v2)
    {
        if (v1 == null && v2 == null)
            return true;

        if (v1 == null || v2 == null)
            return false;

        int limit = v1.length;
        if (v2.length != limit)
            return false;
        for (int i = 0; i < limit; i++)
        {
            ElementType elem1 = v1[i];
            ElementType elem2 = v2[i];
            if (elem1 == null)
            {
                if (elem2 != null)
                    return false;
            } else
            {
                if (!elem1.equals(elem2))
                    return false;
            }
        }
        return true;
    }

    /**
     * Keeps the order of non-null entries; an empty or all-null array gives an empty vector.
     */
    public static <T> VectorNS<T> removeNullValues(T[] in)
    {
        VectorNS<T> ret = new VectorNS<T>();
        for (T cur : in)
        {
            if (cur != null)
                ret.add(cur);
        }
        return ret;
    }

    /**
     * Positional comparison with the same null rules as areArraysEqual, reading both vectors
     * through elementAt.
     */
    public static <ElementType> boolean areEquals(IVectorNsRead<ElementType> v1, IVectorNsRead<ElementType> v2)
    {
        if (v1 == null && v2 == null)
            return true;
        if (v1 == null || v2 == null)
            return false;

        int limit = v1.size();
        if (v2.size() != limit)
            return false;
        for (int i = 0; i < limit; i++)
        {
            ElementType elem1 = v1.elementAt(i);
            ElementType elem2 = v2.elementAt(i);
            if (elem1 == null)
            {
                if (elem2 != null)
                    return false;
            } else
            {
                if (!elem1.equals(elem2))
                    return false;
            }
        }
        return true;
    }

    /**
     * Builds one ElementGroup per distinct key, matched by the key's equals and hashCode, with
     * null allowed as a key. Input order is kept inside each group, but the groups come out in
     * HashMap iteration order, not in order of first appearance.
     */
    public static <ElementType, GroupKeyType> IVectorNsRead<ElementGroup<ElementType, GroupKeyType>> groupBy(IVectorNsRead<ElementType> collection, ValueExtractor<ElementType, GroupKeyType> keyExtractor)
    {
        HashMap<GroupKeyType, ElementGroup<ElementType, GroupKeyType>> hash = new HashMap<GroupKeyType, ElementGroup<ElementType, GroupKeyType>>();
        for (ElementType cur : collection)
        {
            GroupKeyType key = keyExtractor.extractValue(cur);
            ElementGroup<ElementType, GroupKeyType> group = hash.get(key);
            if (group == null)
            {
                group = new ElementGroup<ElementType, GroupKeyType>(key);
                hash.put(key, group);
            }
            group.Entries.addElement(cur);
        }

        VectorNS<ElementGroup<ElementType, GroupKeyType>> ret = new VectorNS<ElementGroup<ElementType, GroupKeyType>>();
        for (ElementGroup<ElementType, GroupKeyType> group : hash.values())
        {
            ret.addElement(group);
        }
        return ret;
    }

    /**
     * Each group's entries are folded by merge, so the result holds one element per distinct key:
     * the group's first entry, modified in place.
     */
    public static <ElementType, GroupKeyType> IVectorNsRead<ElementType> groupByAndMerge(IVectorNsRead<ElementType> collection, ValueExtractor<ElementType, GroupKeyType> keyExtractor, IAction2<ElementType, ElementType> mergeAction)
    {
        IVectorNsRead<ElementGroup<ElementType, GroupKeyType>> groups = groupBy(collection, keyExtractor);
        VectorNS<ElementType> ret = new VectorNS<ElementType>();

        for (ElementGroup<ElementType, GroupKeyType> curGroup : groups)
        {
            ret.addElement(merge(curGroup.Entries, mergeAction));
        }
        return ret;
    }

    /**
     * Folds in place: mergeAction.apply(first, other) is called for elements 1 to size-1 in order
     * and is expected to update first, which is returned as the same object. With one element no
     * action runs; an empty collection gives null.
     */
    public static <ElementType> ElementType merge(IVectorNsRead<ElementType> collection, IAction2<ElementType, ElementType> mergeAction)
    {
        if (collection.size() > 0)
        {
            ElementType first = collection.elementAt(0);
            for (int i = 1; i < collection.size(); i++)
            {
                mergeAction.apply(first, collection.elementAt(i));
            }
            return first;
        }
        return null;
    }

    /**
     * Calls host.contains for each subset element, so an empty subset always passes, and
     * duplicates are not counted: [1,1] is a subset of [1].
     */
    public static <ElementType> boolean isSubSetOf(IVectorNsRead<ElementType> host, IVectorNsRead<ElementType> subSet)
    {
        for (ElementType cur : subSet)
        {
            if (!host.contains(cur))
                return false;
        }
        return true;
    }

    /**
     * Scans host once per subset element, so the cost is host length times subset length.
     */
    public static boolean isSubSetOf(int[] host, int[] subSet)
    {
        for (int cur : subSet)
        {
            if (!isInArray(host, cur))
                return false;
        }
        return true;
    }

    public static boolean isInArray(int[] array, int value)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == value)
                return true;
        }
        return false;
    }

    /**
     * A null value is never found, even when the array holds null.
     */
    public static boolean isInArray(String[] array, String value)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] != null && value != null && array[i].equals(value))
                return true;
        }
        return false;
    }

    /**
     * Unboxes each element, so a null Long throws NullPointerException.
     */
    public static long[] toLongArray(VectorNS<Long> groupIdsShort)
    {
        long[] ret = new long[groupIdsShort.size()];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = groupIdsShort.elementAt(i);
        }
        return ret;

    }

    /**
     * Unboxes each element, so a null Integer throws NullPointerException.
     */
    public static int[] toIntArray(VectorNS<Integer> groupIdsShort)
    {
        int[] ret = new int[groupIdsShort.size()];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = groupIdsShort.elementAt(i);
        }
        return ret;

    }

    /**
     * Compares by reference (==), not equals, so an equal but distinct object gives -1.
     */
    public static <ElementType> int indexOf(ElementType[] elements, ElementType searchedItem)
    {
        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] == searchedItem)
                return i;
        }
        return -1;
    }

    /**
     * Expects the array sorted ascending by the extracted key; with interval 1 and offset 0 the
     * index maths reduces to plain indices. On a miss it returns -(insertion point + 1): for keys
     * 10, 20, 30, searching 25 moves low to 2, then high to 1, and returns -3. With duplicate
     * keys, any matching index may be returned.
     */
    public static <T> int binarySearch(T[] array, long key, LongValueExtractor<T> extractor)
    {
        int interval = 1;
        int offset = 0;

        int low = 0;
        int high = array.length / interval - 1;

        while (low <= high)
        {
            // The unsigned shift halves the sum correctly even when low + high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            long midVal = extractor.extractValue(array[mid * interval + offset]);

            if (midVal < key)
                low = mid + 1;
            else if (midVal <= key)
                return mid * interval + offset;
            else
                high = mid - 1;
        }
        return -(low + 1); // key not found.
    }

    /**
     * Sorts in place by getName using String.compareTo, which is case-sensitive; a null name
     * throws.
     */
    public static <TObject> void sortByName(VectorNS<ObjectWithName<TObject>> elements)
    {
        elements.sort(new ObjectWithNameComparator<TObject>());

    }

    public static <TObject> VectorNS<TObject> getObjects(Collection<ObjectWithName<TObject>> elements)
    {
        VectorNS<TObject> ret = new VectorNS<TObject>();
        for (ObjectWithName<TObject> cur : elements)
        {
            ret.add(cur.getObject());
        }
        return ret;
    }

    /**
     * Implements the raw IComparator, so compare casts both arguments; any other element type in
     * the vector throws ClassCastException.
     */
    static class ObjectWithNameComparator<TObject> implements IComparator
    {

        @Override
        public int compare(Object o1, Object o2)
        {
            ObjectWithName<TObject> o1Typed = (ObjectWithName<TObject>) o1;
            ObjectWithName<TObject> o2Typed = (ObjectWithName<TObject>) o2;
            return o1Typed.getName().compareTo(o2Typed.getName());
        }
    }
}
