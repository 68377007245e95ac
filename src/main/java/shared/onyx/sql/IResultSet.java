package shared.onyx.sql;

import shared.onyx.util.ICloseable;

/**
 * Getters read the current row, which moveNext and moveToPrevious change, and both return false
 * when there is no such row, including on an empty result. A column index out of range throws. The
 * result set is ICloseable, so close it once reading is done.
 */
public interface IResultSet extends ICloseable {

	/**
	 * Returns the number of columns in the result set.
	 * 
	 * @return The number of columns.
	 */
	int getColumnCount() throws Exception;

	/**
	 * Returns the value of the desired column in a String format.
	 * 
	 * @param columnIndex
	 *            The index of the column desired.
	 * @return The value of the desired column in a String format.
	 * @throws Exception
	 *             if the column index is out of bounds.
	 */
	String getString(int columnIndex) throws Exception;

	/**
	 * Returns the value of the desired column in a integer format.
	 * 
	 * @param columnIndex
	 *            The index of the column desired.
	 * @return The value of the desired column in a integer format.
	 * @throws Exception
	 *             if the column index is out of bounds.
	 */
	int getInt(int columnIndex) throws Exception;

	/**
	 * Returns the value of the desired column in a long format.
	 * 
	 * @param columnIndex
	 *            The index of the column desired.
	 * @return The value of the desired column in a long format.
	 * @throws Exception
	 *             if the column index is out of bounds.
	 */
	long getLong(int columnIndex) throws Exception;

	/**
	 * Returns the value of the desired column as a double.
	 * 
	 * @param columnIndex
	 *            The index of the column desired.
	 * @return The value of the desired column as a double.
	 * @throws Exception
	 *             if the column index is out of bounds.
	 */
	double getDouble(int columnIndex) throws Exception;

	/**
	 * Returns the value of the desired column as a byte array.
	 * 
	 * @param columnIndex
	 *            The index of the column desired.
	 * @return The value of the desired column as a byte array.
	 * @throws Exception
	 *             if the column index is out of bounds.
	 */
	byte[] getBytes(int columnIndex) throws Exception;

	/**
	 * Moves to the next row.
	 * 
	 * @return {@code true} if there is a next row, {@code false} if there isn't.
	 * @throws Exception
	 */
	boolean moveNext() throws Exception;

	/**
	 * Moves to the previous row.
	 * 
	 * @return {@code true} if there is a previous row, {@code false} if there
	 *         isn't.
	 * @throws Exception
	 */
	boolean moveToPrevious() throws Exception;

	/**
	 * Returns the names of the result set's columns
	 * 
	 * @return the names of the result set's columns
	 * @throws Exception
	 */
	String[] getColumnNames() throws Exception;

	
}
