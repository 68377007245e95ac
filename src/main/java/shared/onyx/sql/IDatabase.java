package shared.onyx.sql;

import shared.onyx.util.ICloseable;

/**
 * A high level access to a database.
 * 
 */
public interface IDatabase extends ICloseable {

	/**
	 * Check if the database is open
	 * 
	 * @return true if the database is open
	 * @throws Exception
	 */
	boolean isOpen() throws Exception;
		
	/**
	 * Get the filename of the database
	 * 
	 * @return the filename, or null if the database is not attached to a file
	 */
	public String getDbFilename();
	
	/**
	 * Execute a SQL query on this database.
	 * 
	 * @param sql
	 *            The SQL Query. Known to be trusted, not from an untrusted
	 *            source.
	 * @return a result set
	 * @throws Exception
	 */
	public IResultSet executeQuery(String sql)
			throws Exception;

	/**
	 * Execute an SQL command (not a query). This method will not return any
	 * information about the effects of the statement other than throwing an
	 * exception on failure.
	 * 
	 * @param sql
	 *            The SQL Query. Known to be trusted, not from an untrusted
	 *            source.
	 * @throws Exception
	 */
	public void executeSql(String sql) throws Exception;

	/**
	 * Add a new row to the database.
	 * 
	 * @param table
	 *            the table name
	 * @param values
	 *            the data to add
	 * @return the id of the insert row
	 * @throws Exception
	 */
	public int insert(String table, IContentValues values)
			throws Exception;

	/**
	 * Updates a row in the database.
	 * 
	 * @param table
	 *            the table to update in
	 * @param values
	 *            a map from column names to new column values. null is a valid
	 *            value that will be translated to NULL.
	 * @param whereClause
	 *            the optional WHERE clause to apply when updating. Passing null
	 *            will update all rows.
	 * @param whereArgs
	 *            You may include ?s in the where clause, which will be replaced
	 *            by the values from whereArgs. The values will be bound as
	 *            Strings.
	 * @return the number of rows affected
	 * @throws Exception
	 */
	public int update(String table, IContentValues values, String whereClause,
			String[] whereArgs) throws Exception;

	/**
	 * Update a table record with a given id
	 * 
	 * @param table
	 *            the table to update in
	 * @param values
	 *            a map from column names to new column values. null is a valid
	 *            value that will be translated to NULL.
	 * @param id
	 *            the id
	 * @return the id of the updated record
	 */
	int updateWithId(String table, IContentValues values, String id)
			throws Exception;

	/**
	 * Delete rows in the database.
	 * 
	 * @param table
	 *            the table to delete from
	 * @param where
	 *            the optional WHERE clause to apply when deleting. Passing null
	 *            will delete all rows.
	 * @param whereArgs
	 *            You may include ?s in the where clause, which will be replaced
	 *            by the values from whereArgs. The values will be bound as
	 *            Strings.
	 * @throws Exception
	 */
	public void delete(String table, String where, String[] whereArgs)
			throws Exception;

	/**
	 * Each call must be matched by endTransaction, ideally in a finally block, so an exception
	 * thrown in between still ends the transaction.
	 */
	public void beginTransaction() throws Exception;

	/**
	 * success reports whether every step since beginTransaction worked; pass false when any step
	 * threw.
	 */
	public void endTransaction(boolean success) throws Exception;

	int getTableIndexOffset();
	
}
