package shared.onyx.io;

import shared.onyx.langjava.StringTable;
import shared.onyx.util.IComparator;
import shared.onyx.util.OrderMode;

/** Class for retrieving specific order modes. */
public class FileListOrderMode {
	/** Order mode for ordering an obejct list by name. */
	public static final OrderMode OrderByName = new OrderMode("#OrderByName", StringTable.mSortByName,
			new IComparator() {
				@Override
				public int compare(Object o1, Object o2) {
					// Case-insensitive comparison on toString(). For a FileListEntry that string
					// starts with the relative name, so entries sort by path.
					String s1 = o1.toString().toLowerCase();
					String s2 = o2.toString().toLowerCase();
					return s1.compareTo(s2);
				}
			});

	/** Order mode for ordering an obejct list by date. */
	public static final OrderMode OrderByChangeDate = new OrderMode("#OrderByDate", StringTable.mSortByDate,
			new IComparator() {
				@Override
				public int compare(Object o1, Object o2) {
					FileList.FileListEntry f1 = (FileList.FileListEntry) o1;
					FileList.FileListEntry f2 = (FileList.FileListEntry) o2;
					// Oldest first. The longs are compared explicitly because their difference
					// cannot be returned as an int.
					return f1.mLastModified == f2.mLastModified ? 0 : f1.mLastModified < f2.mLastModified ? -1 : 1;
				}
			});

	/** Returns all available order modes. */
	public static OrderMode[] getAllOrderModes() {
		return new OrderMode[] { OrderByName, OrderByChangeDate };
	}

	/** Gets the orderMode specified by the serialized String. Throws Exception when not found. */
	public static OrderMode getOrderModeFromSerializedString(String serializedOrderMode) throws Exception {
		return OrderMode.getOrderModeFromSerializedString(getAllOrderModes(), serializedOrderMode);
	}

	/** Returns the next order mode: Modes are switched between all available modes. */
	public static OrderMode getNextOrderMode(OrderMode currentOrderMode) {
		OrderMode[] allOrderModes = getAllOrderModes();
		int i = 0;
		for (i = 0; i < allOrderModes.length; i++) {
			if (allOrderModes[i].getComponentId().equals(currentOrderMode.getComponentId())) {
				break;
			}
		}
		// An unknown mode leaves i at the array length, so this wraps to the first mode. Example:
		// OrderByName gives OrderByChangeDate, which gives OrderByName.
		i++; /* At the next position */
		if (i >= allOrderModes.length)
			i = 0;
		return allOrderModes[i];
	}
}
