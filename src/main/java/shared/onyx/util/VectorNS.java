package shared.onyx.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import shared.onyx.collection.IEntryFilter;

/**
 * A Vector-like collection whose data can be shared between differently typed views.
 */
public class VectorNS<ElementType> implements IVectorNsRead<ElementType>, IVectorNsConvert, Collection<ElementType> 
{
	
	/**
	 * Every view made by toType or toTypeRead holds this same VectorData. Growing, sorting,
	 * trimming or clearing replaces elementData inside it, so all views see the change.
	 */
	private VectorData mData;
	
	/** Construct a vector with initial size, and an amount to increase if the size must be
	 * enlarged.
	 */
	public VectorNS(int initialCapacity, int capacityIncrement) {
		mData = new VectorData();
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal Capacity: " +  initialCapacity);
		}
		// A capacity of 0 is accepted. The first add still works because growth falls back to the
		// requested minimum.
		this.mData.elementData = new Object[initialCapacity];
		mData.capacityIncrement = capacityIncrement;			
	}
		
	/** This constructor is for VectorNs who may want to change what they are typed as.
	 * Completely private so that only this VectorNS
	 * can create it and send the data of a VectorNS to another VectorNS, specific types for another 
	 * type to be then used. */
	@SuppressWarnings("unchecked")
	private VectorNS(VectorData otherData) {	
		mData =	otherData;
	}
	
	public VectorNS(int initialCapacity)  { this(initialCapacity, 0); }

	public VectorNS() { this(64); }

	public VectorNS(Iterable<ElementType> other) {
		this(64);
		for (ElementType cur : other) {
			add(cur);
		}
	}

	/** When you don't know what type of VectorNS you want use this method to convert into a different type
	 * of VectorNS sharing the same data. */
	public<TNew> VectorNS<TNew> toType() {		
		// The new view shares the data and no element is checked. A wrong type fails only where a
		// caller reads it as TNew.
		return new VectorNS<TNew>(mData);				
	}
	
	public <TNew> IVectorNsRead<TNew> toTypeRead() {
		return new VectorNS<TNew>(mData);		
	}
	
	public VectorNS(ElementType[] data) {
		// A null or empty array gets capacity 64. Otherwise the capacity is exactly data.length,
		// so the first add doubles it, e.g. 3 to 6.
		this(data == null || data.length <= 0 ? 64 : data.length, 0);
		if (data != null) {
			mData.elementCount = data.length;
			for(int i = 0; i < data.length; ++i) {
				mData.elementData[i] = data[i];
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public Iterator<ElementType> iterator() {
		return new MyEnumerationType<ElementType>(this);
	}
	
	/**
	 * Copies the components of this vector into the specified array. The item at index k in this vector is copied into component k of array anArray. The array must be big enough to hold all the objects in this vector, else an IndexOutOfBoundsException is thrown.
	 * 
	*/
	public void copyInto(Object[] anArray) {
		int i = mData.elementCount;
		while (i-- > 0) {
			anArray[i] = mData.elementData[i];
		}
	}
	
	/**
	 * Sorts this vectors elements by alphbetized order assuming toString() 
	 * was implemented on every element in this vector.
	 */
	public void sort() {
		sort(new IComparator() {
			public int compare(Object o1, Object o2) {
				// This will convert to string for the purpose to see which of these two
				// strings is greater than the other.
				String s1 = o1.toString().toLowerCase();
				String s2 = o2.toString().toLowerCase();
				
				// Compare the two strings.
				return s1.compareTo(s2);
			}
		});
	}
	
	/**
     * Sorts this vectors elements.
     */
    public void sort(IComparator comparator) {
    	// After trimming, the array length equals size(), so the sort and its destination array
    	// cover only real elements.
    	this.trimToSize();
		Object[] destElements = new Object[mData.elementData.length];						
		MathUtil.mergeSort(mData.elementData, destElements, 0, comparator);
		// The sorted array replaces the old one in the shared data, so every view sees the new
		// order.
		mData.elementData = destElements;
    }
	
    /**
	 * Trims the capacity of this vector to be the vector's current size. An application can use this operation to minimize the storage of a vector.
	 * 
	*/
	public void trimToSize() {
		int oldCapacity = mData.elementData.length;
		if (mData.elementCount < oldCapacity) {
			Object oldData[] = mData.elementData;
			mData.elementData = new Object[mData.elementCount];
			System.arraycopy(oldData, 0, mData.elementData, 0, mData.elementCount);
		}
	}
	
	/**
	 * Increases the capacity of this vector, if necessary, to ensure that it can hold at least the number of components specified by the minimum capacity argument.
	 * 
	*/
	public void ensureCapacity(int minCapacity) {
		if (minCapacity > mData.elementData.length) {
			ensureCapacityHelper(minCapacity);
		}		
	}
	
	/**
	 * Grows the capacity of this vector so that it can hold at least the number of components specified by the minimum capacity argument.
	 * 
	*/
	private void ensureCapacityHelper(int minCapacity) {
	  	int oldCapacity = mData.elementData.length;
		Object oldData[] = mData.elementData;
		// Example: capacity 64 with increment 0 becomes 128, and with increment 10 becomes 74.
		// Capacity 0 doubles to 0, so minCapacity is used instead.
		int newCapacity = (mData.capacityIncrement <= 0) ? oldCapacity * 2 : oldCapacity + mData.capacityIncrement;
		if (newCapacity < minCapacity) {
		       newCapacity = minCapacity;
		}
		mData.elementData = new Object[newCapacity];
		System.arraycopy(oldData, 0, mData.elementData, 0, mData.elementCount);		
	}
	
	/**
	 * Sets the size of this vector. If the new size is greater than the current size, new null items are added to the end of the vector. If the new size is less than the current size, all components at index new size and greater are discarded.
	 * 
	*/
	public void setSize(int newSize) {
		if (newSize > mData.elementCount && newSize > mData.elementData.length) {
			ensureCapacityHelper(newSize);
		} else {
			// When shrinking, the dropped slots are nulled so the array keeps no references past
			// the new size.
			for (int i = newSize; i < mData.elementCount; i++) {
				mData.elementData[i] = null;
			}
		}
		for (int i = mData.elementCount; i < newSize; i++) {
			mData.elementData[i] = null;
		}
		mData.elementCount = newSize;
	}
	
	/**
	 * Returns the current capacity of this vector.
	 * 
	*/
	public int capacity() {
		return mData.elementData.length;
	}
		
	/** 
	 * Return the amount of elements in this vector.
	 */
	public final int size() {
		return mData.elementCount;
	}
	
	/**
	 * Tests if this vector has no components.
	 * 
	*/
	public boolean isEmpty() {
		return mData.elementCount == 0;
	}

	/*
	 * Returns true if this vector contains the specified element.
	 * 
	*/
	public boolean contains(Object elem) {
		return indexOf(elem, 0) >= 0;
	}
	
	/*
	 * Returns true if this vector contains an array element that is an alias of the object you pass in.
	 * 
	*/
	public boolean containsReference(Object elem) {
		// This compares by identity (==), not equals, so an equal but distinct object does not
		// match.
		for (Object cur : this) {
			if (cur == elem)
				return true;
		}
		return false;
	}

	/**
	 * Searches for the first occurance of the given argument, testing for equality using the equals method.
	 * 
	*/
	public int indexOf(Object elem) {
		return indexOf(elem, 0);
	}
	
	/**
	 * Searches for the first occurance of the given argument, testing for equality using the equals method.
	 * 
	*/
	public int indexOf(Object elem, int index) {
		// A null argument matches null slots. Otherwise equals is tried in both directions, so a
		// match is found even if only one side's equals accepts it.
		if (elem == null) {
			for (int i = index; i < mData.elementCount; i++) {
				if (mData.elementData[i] == null) {
					return i;
				}
			}
		} else {
			for (int i = index ; i < mData.elementCount; i++) {
				if (elem.equals(mData.elementData[i])) {
					return i;
				} else if (mData.elementData[i] != null) {
					if (mData.elementData[i].equals(elem)) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the index of the last occurrence of the specified object in this vector. 
	 * 
	*/
	public int lastIndexOf(Object elem) {
		return lastIndexOf(elem, mData.elementCount-1);
	}
	
	/**
	 * Returns the index of the last occurrence of the specified object in this vector. 
	 * 
	*/
	public int lastIndexOf(Object elem, int index) {
		// A negative index skips the loops and returns -1, as does lastIndexOf(elem) on an empty
		// vector.
		if (index >= mData.elementCount) {
			throw new IndexOutOfBoundsException(index + " >= " + mData.elementCount);
		}
		if (elem == null) {
			for (int i = index; i >= 0; i--) {
				if (mData.elementData[i] == null) {
					return i;
				}
			}
		} else {
			// Only elem.equals is tried here, unlike indexOf.
			for (int i = index; i >= 0; i--) {
				if (elem.equals(mData.elementData[i])) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the component at the specified index.
	 * 
	*/
	@SuppressWarnings("unchecked")
	public final ElementType elementAt(int index) {
		// Only the array length bounds this index. An index between size() and capacity() does not
		// throw.
		return (ElementType)mData.elementData[index];
	}
	
	/**
	 * Returns the component at the specified index.
	 * 
	*/
	public final ElementType get(int index) {
		return elementAt(index);
	}
	
	/**
	 * Returns the first component (the item at index 0) of this vector.
	 * 
	*/
	public ElementType firstElement() {
		// This returns null on an empty vector, which looks the same as a stored null.
		if (mData.elementCount == 0) {
			return null;
		} else {
			@SuppressWarnings("unchecked")
			ElementType toRet = (ElementType)mData.elementData[0];
			return toRet;
		}
	}
	
	/**
	 * Returns the last component of the vector.
	 * 
	*/
	public ElementType lastElement() {
		if (mData.elementCount == 0) {
			return null;
		} else {
			@SuppressWarnings("unchecked")
			ElementType toRet = (ElementType)mData.elementData[mData.elementCount-1];
			return toRet;
		}
	}
	
	/**
	 * Sets the component at the specified index of this vector to be the specified object.
	 * 
	*/
	public void setElementAt(ElementType obj, int index) {
		// A negative index throws from the array access itself.
		if (index >= mData.elementCount) {
			throw new ArrayIndexOutOfBoundsException(index + " >= " + mData.elementCount);
		}
		mData.elementData[index] = obj;
	}
	
	/**
	 * Deletes the component at the specified index. Each component in this vector with an index greater or equal to the specified index is shifted downward to have an index one smaller than the value it had previously. The size of this vector is decreased by 1.
	 * 
	*/
	public void removeElementAt(int index) {
		if (index >= mData.elementCount) {
			throw new ArrayIndexOutOfBoundsException(index + " >= " + mData.elementCount);
		} else if (index < 0) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// j is the number of elements after index. Example: size 5, index 1 gives j = 3, moving
		// indexes 2..4 down by one.
		int j = mData.elementCount - index - 1;
		if (j > 0) {
			System.arraycopy(mData.elementData, index + 1, mData.elementData, index, j);
		}
		mData.elementCount--;
		// The vacated last slot is nulled so it holds no reference.
		mData.elementData[mData.elementCount] = null;
	}	
	
	/**
	 * Deletes a range of elements of this vector.
	 * 
	*/
	public void removeElementRangeAt(int startIdx, int count) {
		if (startIdx < 0) {
			throw new ArrayIndexOutOfBoundsException(startIdx);
		} else if (startIdx + count > mData.elementCount) {
			// Example: size 6, startIdx 4, count 2 is allowed, and the size becomes 4 with no
			// shift needed.
			throw new ArrayIndexOutOfBoundsException(startIdx + count + " >= " + mData.elementCount);
		}
		for (int i = 0; i < count; i++) {
			mData.elementData[startIdx + i] = null;
		}
		if (startIdx + count == mData.elementCount) {
			mData.elementCount -= count;
		} else {
			System.arraycopy(mData.elementData, startIdx + count, mData.elementData, startIdx, mData.elementCount - startIdx - count);
			mData.elementCount -= count;
		}
	}

	/**
	 * Removes the last element of this vector and then decreases the size of the vector.
	 * If the vector is already size 0 then nothing happens.
	 * 
	*/
	public void removeLast() {
		int lastIdx = mData.elementCount - 1;
		if (lastIdx >= 0) {
			mData.elementData[lastIdx] = null;
			mData.elementCount--;
		}
	}
	
	/**
	 * Inserts the specified object as a component in this vector at the specified index. Each component in this vector with an index greater or equal to the specified index is shifted upward to have an index one greater than the value it had previously. 
	 * 
	*/
	public final void insertElementAt(ElementType obj, int index) {
	    int newcount = mData.elementCount + 1;
	    // index == size() is allowed and appends. A negative index throws from arraycopy.
	    if (index >= newcount) {
			throw new ArrayIndexOutOfBoundsException(index + " > " + mData.elementCount);
		}
		if (newcount > mData.elementData.length) {
		    ensureCapacityHelper(newcount);
		}
		System.arraycopy(mData.elementData, index, mData.elementData, index + 1, mData.elementCount - index);
		mData.elementData[index] = obj;
		mData.elementCount++;
	}
	
	
	/**
	 * Adds the specified component to the end of this vector, increasing its size by one. The capacity of this vector is increased if its size becomes greater than its capacity. 
	 * 
	*/
	public final void addElement(ElementType obj) {
		int newcount = mData.elementCount + 1;
		if (newcount > mData.elementData.length) {
		    ensureCapacityHelper(newcount);
		}
		mData.elementData[mData.elementCount++] = obj;
	}
	
	public void removeElements(Iterable<ElementType> elements) {
		if(elements != null) {
			for(ElementType element : elements) {
				removeElement(element);
			}
		}
	}
			
	/**
	 * Removes the first occurrence of the argument from this vector.
	 * 
	 * @return true if a matching element is found and removed, else false.
	*/
	public boolean removeElement(Object obj) {
		int i = indexOf(obj);
		if (i >= 0) {
			removeElementAt(i);
			return true;
		}
		return false;
	}		
	
	/**
	 * This is just like remove element, but returns the actual reference in the vector for the element found.
	 
	 */
	@SuppressWarnings("unchecked")
	public Object removeElementObject(Object obj) {
		int i = indexOf(obj);
		if (i >= 0) {
			Object found = mData.elementData[i];
			removeElementAt(i);
			return found;
		}
		return null;
	}
	
	/**
	 * Removes all components from this vector and sets its size to zero.
	 * 
	*/
	public void removeAllElements()
	{
		// Above 1000 elements, clear swaps in a fresh 64-slot array. Otherwise only the count is
		// reset, and the capacity and old references stay.
		if (mData.elementCount > 1000) {
			clear();
		} else {
			mData.elementCount = 0;
		}
	}

	public void clear() {
		// Only the shared data is reset, so every view becomes empty together.
		mData.elementData = new Object[64];
		mData.elementCount = 0;
	}

	/*
	 * Returns a reference to the VectorNS's internal object array.  Used only when you know what you are doing.
	 *
	 */
	public Object[] getAllElements() {
		// The returned array is the live one, and its length is the capacity. Only the first
		// size() entries are elements.
		return mData.elementData;
	}
	
	public Enumeration<ElementType> elements(){
		return new MyEnumerationType<ElementType>(this);
	}
	
	public Vector<ElementType> toVector() {
		Vector<ElementType> ret = new Vector<ElementType>();
		Object[] elems = mData.elementData;
		for(int i = 0, limit = mData.elementCount; i < limit; i++) {
			ret.addElement((ElementType)elems[i]);			
		}
		return ret;
	}
	
	/**
	 * Mirror simply means reverse the order of the elements in the VectorNS.
	 * 
	*/
	public void mirror() {
		// Swapping stops at the middle. Example: size 5 swaps (0,4) and (1,3), leaving index 2 in
		// place.
		for (int s = 0, e = mData.elementCount - 1; s < e && s < mData.elementCount; s++, e--) {
			Object so = mData.elementData[s];
			Object eo = mData.elementData[e];
			mData.elementData[s] = eo;
			mData.elementData[e] = so;
		}
	}
	
	public Object clone() {
		// The clone gets its own VectorData, so it is not a shared view. The element references
		// are copied, along with the full capacity.
		VectorNS<ElementType> ns = new VectorNS<ElementType>((ElementType[]) null);
		ns.mData.elementData = new Object[mData.elementData.length];
		ns.mData.elementCount = mData.elementCount;
		System.arraycopy(mData.elementData, 0, ns.mData.elementData, 0, mData.elementData.length);
		return ns;
	}
	
	@SuppressWarnings("unchecked")
	public void insertElements(VectorNS<ElementType> other) {
		Object[] allElements = other.getAllElements();
		ElementType elem;
		for(int i = 0, limit = other.size(); i < limit; i++) {
			elem = (ElementType)allElements[i];
			addElement(elem);
		}
	}
 
	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] array) {
		// This fills size() entries starting at 0, using a new array if the given one is too
		// small. toArray() passes an array of exactly size().
		int size = mData.elementCount;
		if (array.length < size) {
			array = (T[]) Array.newInstance(array.getClass().getComponentType(), size);
		}
		for (int i = 0; i < size; i++) {
			array[i] = (T)elementAt(i);
		}
		if (array.length > size) {
			array[size] = null;
		}
		return array;
	}
	
	@SuppressWarnings("unchecked")
	public VectorNS<ElementType> where(IEntryFilter<ElementType> filter) {
		// The result is a new vector and does not share data with this one.
		VectorNS<ElementType> vec = new VectorNS<ElementType>();
		for (int i = 0, limit = size(); i < limit; i++) {
			ElementType entry = elementAt(i);
			if (filter.shouldTakeEntry(entry)) {
				vec.addElement(entry);
			}
		}
		return vec;
	}

	public Object[] toArray() {
		return toArray(new Object[size()]);
	}

	public boolean add(ElementType e) {
		addElement(e);
		return true;
	}
	
	public boolean remove(Object o) {
		return removeElement(o);
	}

	public boolean containsAll(Collection<?> c) {
		for (Object cur : c) {
			if (!contains(cur))
				return false;
		}
		return true;
	}

	/**
	 * This always returns true, even for an empty collection.
	 */
	public boolean addAll(Collection<? extends ElementType> c) {
		for(ElementType cur : c) add(cur);
		return true;
	}
	
	public <T> boolean addAllUnchecked(Collection<? extends T> c) {
		for(T cur : c) {
			Object curUntyped = cur;
			// This cast is unchecked. A wrong type fails only when the element is later read as
			// ElementType.
			add((ElementType)curUntyped);
		}
		return true;
	}

	public void addArray(ElementType[] arr) {
		if(arr != null) {
			for(int i = 0; i < arr.length; i++) add(arr[i]);
		}		
	}

	public boolean removeAll(Collection<?> c) {
		boolean changed = false;
		for(Object cur : c) {
			while (remove(cur)) changed = true;
		}
		return changed;
	}

	public boolean retainAll(Collection<?> c) {		
		// This always throws.
		throw new RuntimeException("Not implemented!");
	}
	
	/** Removes values in the array that are null and shifts the other values down to the free locations. */
	public int removeNullValues() {
		int limit = size();
		Object[] data = mData.elementData;
		int shiftGap = 0;
		// Each non-null value moves down by the number of nulls seen so far. Example:
		// [a,null,b,null,c] gives [a,b,c], size 3, and returns 2.
		for(int i = 0; i < limit; i++) {			
			if(data[i] == null) {
				shiftGap++;
			}
			else {
				data[i - shiftGap] = data[i];
			}
		}
		mData.elementCount -= shiftGap;		
		return shiftGap;
	}

	public Iterable<ElementType> subList(int startIndex, int endIndex) {
		VectorNS<IndexRange> ranges = new VectorNS<IndexRange>(1);
		ranges.add(new IndexRange(startIndex, endIndex));
		// This is a view over this vector, not a copy. VectorNsWithRanges clamps the range to
		// 0..size()-1.
		return new VectorNsWithRanges<ElementType>(this, ranges, false);
	}
	
	public VectorNS<ElementType> subListCopy(int startIndex, int endIndex) {
		// This copy is taken at call time and is independent of later changes.
		return new VectorNS<ElementType>(subList(startIndex, endIndex));
	}
	
}
