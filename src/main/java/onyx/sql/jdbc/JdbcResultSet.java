/*
 * Wraps a java.sql.ResultSet behind IResultSet, passing column indexes through unchanged, so they
 * are 1-based as in JDBC. It also owns the Statement that produced the rows: close shuts both,
 * which is how statements opened by JdbcDatabase.executeQuery get released.
 */
package onyx.sql.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import shared.onyx.sql.IResultSet;

public class JdbcResultSet implements IResultSet {

	private ResultSet mNativeResultSet;
	private Statement mNativeStatement;

	JdbcResultSet(ResultSet nativeResultSet) {
		mNativeResultSet = nativeResultSet;
	}
	
	/* (non-Javadoc)
	 * @see shared.onyx.sql.IResultSet#close()
	 */
	@Override
	public void close() throws Exception {
		// Fetched before closing, because calls on a closed ResultSet throw SQLException.
		Statement statement = mNativeResultSet.getStatement();
		mNativeResultSet.close();
		if (statement != null) {
			statement.close();
		}
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IResultSet#getColumnCount()
	 */
	@Override
	public int getColumnCount() throws Exception {
		return mNativeResultSet.getMetaData().getColumnCount();
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IResultSet#getString(int)
	 */
	@Override
	public String getString(int colIdx) throws Exception {
		return mNativeResultSet.getString(colIdx);		
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IResultSet#getInt(int)
	 */
	@Override
	public int getInt(int colIdx) throws Exception {
		return mNativeResultSet.getInt(colIdx);
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IResultSet#getLong(int)
	 */
	@Override
	public long getLong(int colIdx) throws Exception {
		return mNativeResultSet.getLong(colIdx);
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IResultSet#getDouble(int)
	 */
	@Override
	public double getDouble(int colIdx) throws Exception {
		return mNativeResultSet.getDouble(colIdx);
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IResultSet#moveNext()
	 */
	@Override
	public boolean moveNext() throws Exception {
		// The cursor starts before the first row, so this must be called once before reading
		// values; false means no more rows.
		return mNativeResultSet.next();
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IResultSet#moveToPrevious()
	 */
	@Override
	public boolean moveToPrevious() throws Exception {
		// previous() works only on scrollable result sets; on a forward-only one JDBC throws
		// SQLException.
		return mNativeResultSet.previous();
	}

	@Override
	public String[] getColumnNames() throws Exception {
		int columnCount = getColumnCount();
		String[] columnNames = new String[columnCount];
		ResultSetMetaData metaData = mNativeResultSet.getMetaData();
		for (int i = 0; i < columnCount;i++) {
			// JDBC column indexes are 1-based
			columnNames[i] = metaData.getColumnName(i + 1);			
		}
		return columnNames;
	}

	@Override
	public byte[] getBytes(int colIdx) throws SQLException {
		// Returns the column's raw bytes, as bound from byte[] values, or null for SQL NULL.
		return mNativeResultSet.getBytes(colIdx);
	}
}
