package shared.onyx.util;

/** A vector which has a current index that can easily be adjusted and utilized. In this case
 * we can use the function getElement(currentIndex, n) to grab any element off from the current index and
 * n positions therefrom. Useful for round robin item placing. */
public class VectorNSWithCurrentIndex<T> extends VectorNS<T> {

	private int currentIndex;

	@Override
	public void clear() {
		currentIndex = 0;
		super.clear();
	}
	
	public final void setCurrentIndex(int idx) { currentIndex = idx; }
	
	public final int getCurrentIndex() { return currentIndex; }
	
	/**
	 * The parameter shadows the field. An empty vector throws ArithmeticException. Example: size
	 * 4, currentIndex 3, i 2 gives element 1.
	 */
	public T getElement(int currentIndex, int i) { return get((currentIndex + i) % size()); }
		
}
